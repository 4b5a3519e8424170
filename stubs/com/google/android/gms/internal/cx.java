// Stand-in (not the real library): the analytics delegate type that com.google.firebase.analytics.Analytics
// holds. The Google internal class is not served by any registry; Analytics only stores it.
package com.google.android.gms.internal;

public class cx {
}
