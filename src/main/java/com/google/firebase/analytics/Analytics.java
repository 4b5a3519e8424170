/*
 * Holds one required delegate and rejects null at construction. The nested Options, Result and
 * Listener classes have no members.
 */
package com.google.firebase.analytics;

import com.google.android.gms.internal.cx;

public final class Analytics {
    public static class Options {
    }

    public static class Result {
    }

    public static class Listener {
    }

    private final cx delegate;

    public Analytics(cx delegate) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(delegate);
        this.delegate = delegate;
    }
}
