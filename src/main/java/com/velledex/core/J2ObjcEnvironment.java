/*
 * Reports whether the system property environment.j2objc equals "true", reading it once and
 * caching the answer statically.
 */
package com.velledex.core;

public final class J2ObjcEnvironment {

    private static Boolean j2objcEnabled;

    public static boolean isJ2objc() {
        if (j2objcEnabled == null) {
            String property = System.getProperty("environment.j2objc");
            j2objcEnabled = property != null && property.equals("true");
        }
        return j2objcEnabled;
    }

}
