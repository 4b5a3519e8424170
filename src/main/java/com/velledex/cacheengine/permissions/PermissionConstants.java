/*
 * An enum with no instances, used only to hold a constant.
 */
package com.velledex.cacheengine.permissions;

public enum PermissionConstants {
    ;
    public static final int DEFAULT_VALUE = 1;
    private static final int[] VALUES = {DEFAULT_VALUE};
}
