/*
 * Stand-in for the Unity Ads SDK's ClientProperties, which no registry here serves: it only hands
 * back the application context, set by the CMS stand-in when a CMS activity is created.
 */
package com.unity3d.services.core.properties;

import android.content.Context;

public class ClientProperties {

    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
