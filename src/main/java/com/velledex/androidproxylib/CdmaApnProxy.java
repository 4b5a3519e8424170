/*
 * Runs the inherited APN proxy flow against the CDMA carriers provider by replacing both URIs in
 * the constructor.
 */
package com.velledex.androidproxylib;

import android.net.Uri;

public final class CdmaApnProxy extends ApnProxy {
    public CdmaApnProxy() {
        apnUri = Uri.parse("content://cdmaapn/carriers");
        preferApnUri = Uri.parse("content://cdmaapn/carriers/preferapn");
    }
}
