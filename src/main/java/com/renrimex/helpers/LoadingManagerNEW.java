/*
 * A single lazily created instance holds one progress dialog and one consent dialog. onCreate
 * shows the progress dialog. cmsStarted, the two interstitial callbacks and onPause close it
 * through dismissLoading, which also drops the reference so the next onCreate starts fresh.
 * showConsent builds an alert with a link that opens the privacy URL and passes the agree or
 * disagree choice to CMSMain.setConsent. withdrawConsent asks for confirmation before calling
 * CMSMain.withdrawConsent.
 */
package com.renrimex.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cms.CMSMain;
import com.renrimex.R;

/**
 * The loading screen shown while the ad library starts, and the consent dialog it asks for.
 */
public class LoadingManagerNEW {

    private static LoadingManagerNEW instance;

    private ProgressDialog loading;
    private AlertDialog consentDialog;

    public static LoadingManagerNEW getInstance() {
        if (instance == null) {
            instance = new LoadingManagerNEW();
        }
        return instance;
    }

    /** Shows the loading screen while the ad library starts. */
    public void onCreate(Activity activity) {
        // Closes any earlier dialog first, so a second onCreate does not leave one showing with no
        // reference to it.
        dismissLoading();
        loading = new ProgressDialog(activity);
        loading.setMessage(activity.getString(R.string.txtLoading));
        // The back key cannot close it, so it goes away only through dismissLoading.
        loading.setCancelable(false);
        loading.show();
    }

    /**
     * The library started: the start interstitial is asked for, and the loading screen stays only
     * while it may still come.
     */
    public void cmsStarted(Activity activity, boolean showLoading, String actionID) {
        // With showLoading true and CMSMain reporting the interstitial shown, the dialog stays up
        // until an interstitial callback below closes it; otherwise it closes now, and with
        // showLoading false CMSMain is never asked.
        if (!showLoading || !CMSMain.showInterstitialForActionID(activity, actionID)) {
            dismissLoading();
        }
    }

    public void startInterstitialAvaiableForActionID(Activity activity) {
        dismissLoading();
    }

    public void startInterstitialUnavaiableForActionID(Activity activity) {
        dismissLoading();
    }

    public void onPause(Activity activity) {
        // Only a pause of the dialog's owner activity closes it; pausing another activity leaves
        // it up.
        if (loading != null && loading.getOwnerActivity() == activity) {
            dismissLoading();
        }
    }

    private void dismissLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        // Cleared even when the dialog was not showing, so later calls see null and do nothing.
        loading = null;
    }

    /** Asks for consent once: agree or disagree goes to the ad library. */
    public void showConsent(final Activity activity, final String privacyUrl) {
        // A consent dialog already on screen is kept, so repeated calls never stack a second one.
        if (consentDialog != null && consentDialog.isShowing()) {
            return;
        }
        TextView link = new TextView(activity);
        link.setText(R.string.consentPrivacyLink);
        link.setTextColor(0xFF1565C0);
        // This gives 20 dip of padding left and right, half that on top and none below.
        int padding = Utils.convertDipToPixels(20, activity);
        link.setPadding(padding, padding / 2, padding, 0);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure to open the URL, such as no app to handle it, is ignored and the
                // dialog stays.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)));
                } catch (Exception e) {
                }
            }
        });
        LinearLayout content = new LinearLayout(activity);
        content.addView(link);
        // Not cancelable, so the player must choose; either button closes the dialog and reports
        // the choice through answer.
        consentDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.consentTitle)
                .setMessage(R.string.consentMessage)
                .setView(content)
                .setCancelable(false)
                .setPositiveButton(R.string.consentAgree, answer(activity, true))
                .setNegativeButton(R.string.consentDisagree, answer(activity, false))
                .create();
        consentDialog.show();
    }

    private DialogInterface.OnClickListener answer(final Context context, final boolean agreed) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The application context, not the activity, is what CMSMain receives.
                CMSMain.setConsent(context.getApplicationContext(), agreed);
            }
        };
    }

    /** Asks whether to withdraw the consent given; if so it is forgotten and asked again. */
    public void withdrawConsent(Activity activity, final Context context) {
        // Cancel has no listener, so it only closes the dialog and the consent stays as it was.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.withdrawConsentMessage)
                .setPositiveButton(R.string.withdrawConsentYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CMSMain.withdrawConsent(context.getApplicationContext());
                    }
                })
                .setNegativeButton(R.string.dialogCancel, null)
                .show();
    }
}
