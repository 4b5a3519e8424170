/*
 * Maps each string through LocalizedTextConfig.get into a new array of the same length and order;
 * a null or empty input is returned as the same reference.
 */
package com.velledex.common.config.utils;

import com.velledex.common.config.LocalizedTextConfig;

public class LocalizedYmlUtils {

    public static String[] getLocalizedStringArray(String[] orig) {
        if (orig == null || orig.length == 0) {
            return orig;
        }

        String[] newStringArr = new String[orig.length];
        for (int i = 0; i < orig.length; i++) {
            newStringArr[i] = LocalizedTextConfig.get(orig[i]);
        }
        return newStringArr;
    }

}
