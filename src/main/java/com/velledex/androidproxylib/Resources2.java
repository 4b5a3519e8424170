/*
 * Integer resource IDs for the test screen. MethodTestActivity passes the Id constants to
 * findViewById and the Layout constant to setContentView.
 */
package com.velledex.androidproxylib;

public final class Resources2 {

    /**
     * These must equal the IDs of the views in the inflated layout, otherwise findViewById returns
     * null and the activity's unchecked uses of those views fail.
     */
    public static final class Id {
        public static final int LinearLayout1 = 2131296259;
        public static final int TableLayout1 = 2131296265;
        public static final int btnApk = 2131296328;
        public static final int btnConnMan = 2131296330;
        public static final int btnDisable = 2131296331;
        public static final int btnEnable = 2131296332;
        public static final int btnGlobal = 2131296333;
        public static final int btnHTCOne = 2131296334;
        public static final int btnProperties = 2131296335;
        public static final int btnReassociate = 2131296336;
        public static final int btnSQLite = 2131296337;
        public static final int btnSecure = 2131296338;
        public static final int btnShow = 2131296339;
        public static final int btnWifiConfig2 = 2131296342;
        public static final int btnWifiConfig3 = 2131296343;
        public static final int editAddress = 2131296429;
        public static final int editExclusion = 2131296432;
        public static final int editPort = 2131296435;
        public static final int tableRow1 = 2131296686;
        public static final int tableRow2 = 2131296687;
        public static final int tableRow3 = 2131296688;
        public static final int textMethod = 2131296694;
    }

    /**
     * Inflated in MethodTestActivity.onCreate, and it must contain every Id view that the activity
     * looks up.
     */
    public static final class Layout {
        public static final int activity_method_test = 2131492895;
    }
}
