/*
 * Stand-in for the maker's ad and consent library (com.cms), which no registry serves: the two
 * helper functions the app calls.
 */
package com.cms.helpers;

import android.content.Context;

public class CMSHelperFunctions {

    /** True when the app was installed by the Play Store app. */
    public static boolean checkFromGooglePlay(Context context) {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
