/*
 * Maps Android API levels from BASE through O to their version numbers, and falls back to "API
 * <level>" for any other level. Some levels share a name, such as both Gingerbread codes giving
 * "2.3".
 */
package com.velledex.platform;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public final class AndroidVersions {

    /**
     * The double-brace initializer is an anonymous HashMap subclass that is filled once when the
     * class loads and never written afterwards.
     */
    private static final Map<Integer, String> VERSION_NAMES = new HashMap<Integer, String>() {{
        put(Build.VERSION_CODES.BASE, "1.0");
        put(Build.VERSION_CODES.BASE_1_1, "1.1");
        put(Build.VERSION_CODES.CUPCAKE, "1.5");
        put(Build.VERSION_CODES.DONUT, "1.6");
        put(Build.VERSION_CODES.ECLAIR, "2.0");
        put(Build.VERSION_CODES.ECLAIR_0_1, "2.0.1");
        put(Build.VERSION_CODES.ECLAIR_MR1, "2.1");
        put(Build.VERSION_CODES.FROYO, "2.2");
        put(Build.VERSION_CODES.GINGERBREAD, "2.3");
        put(Build.VERSION_CODES.GINGERBREAD_MR1, "2.3");
        put(Build.VERSION_CODES.HONEYCOMB, "3.0");
        put(Build.VERSION_CODES.HONEYCOMB_MR1, "3.1");
        put(Build.VERSION_CODES.HONEYCOMB_MR2, "3.2");
        put(Build.VERSION_CODES.ICE_CREAM_SANDWICH, "4.0");
        put(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1, "4.0");
        put(Build.VERSION_CODES.JELLY_BEAN, "4.1");
        put(Build.VERSION_CODES.JELLY_BEAN_MR1, "4.2");
        put(Build.VERSION_CODES.JELLY_BEAN_MR2, "4.3");
        put(Build.VERSION_CODES.KITKAT, "4.4");
        put(Build.VERSION_CODES.KITKAT_WATCH, "4.4W");
        put(Build.VERSION_CODES.LOLLIPOP, "5.0");
        put(Build.VERSION_CODES.LOLLIPOP_MR1, "5.1");
        put(Build.VERSION_CODES.M, "6.0");
        put(Build.VERSION_CODES.N, "7.0");
        put(Build.VERSION_CODES.N_MR1, "7.1");
        put(Build.VERSION_CODES.O, "8.0");
    }};

    public static String versionName(int apiLevel) {
        String name = VERSION_NAMES.get(apiLevel);
        // Example: 26 gives "8.0", and 28, absent from the map, gives "API 28".
        return name != null ? name : "API ".concat(String.valueOf(apiLevel));
    }
}
