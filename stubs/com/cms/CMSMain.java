/*
 * Stand-in for the maker's ad and consent library (com.cms), which no registry serves. No ad is
 * ever available: every show... call answers false and there is no native ad or banner. After
 * startCMS the CMS activity that resumes hears cmsStarted(); until the app reports the player's
 * consent answer it hears onNeedConsent(), and after an answer optionsReady().
 */
package com.cms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.cms.models.ads.CMSAd;
import com.unity3d.services.core.properties.ClientProperties;

public class CMSMain {

    /** The callbacks CMSActivity and CMSFragmentActivity offer to the screens. */
    public interface CMSCallbacks {
        void cmsStarted();
        void optionsReady();
        void onNeedConsent();
    }

    private static final String PREFS = "cms_stand_in";
    private static final String KEY_CONSENT = "consent";

    private static boolean started;
    private static SharedPreferences prefs;
    private static CMSCallbacks resumedActivity;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void startCMS(boolean fromServer, boolean crossPromotion) {
        started = true;
        if (resumedActivity != null) {
            resumedActivity.cmsStarted();
            askOrReport(resumedActivity);
        }
    }

    static void attach(Activity activity) {
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ClientProperties.setApplicationContext(activity.getApplicationContext());
    }

    /** Returns whether the activity has now been told that the library started. */
    static boolean resumed(final CMSCallbacks activity, final boolean startedTold) {
        resumedActivity = activity;
        if (!started) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (resumedActivity != activity) {
                    return;
                }
                if (!startedTold) {
                    activity.cmsStarted();
                }
                askOrReport(activity);
            }
        });
        return true;
    }

    static void paused(CMSCallbacks activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    private static void askOrReport(CMSCallbacks activity) {
        if (prefs != null && prefs.contains(KEY_CONSENT)) {
            activity.optionsReady();
        } else {
            activity.onNeedConsent();
        }
    }

    /** Records the player's answer to the consent question. */
    public static void setConsent(Context context, boolean agreed) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_CONSENT, agreed).apply();
        if (resumedActivity != null) {
            resumedActivity.optionsReady();
        }
    }

    /** Forgets the answer, so consent is asked again. */
    public static void withdrawConsent(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_CONSENT).apply();
        if (resumedActivity != null) {
            resumedActivity.onNeedConsent();
        }
    }

    public static boolean shouldShowWithdraw() {
        return prefs != null && prefs.getBoolean(KEY_CONSENT, false);
    }

    public static boolean shouldRemoveNativeAd() {
        return false;
    }

    public static boolean showInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static boolean showVideoRewardlForActionID(Activity activity, String actionID) {
        return false;
    }

    public static CMSAd getNativeAdForActionID(Context context, String actionID) {
        return null;
    }

    public static void nativeAdUsed(Context context, String adID) {
    }
}
