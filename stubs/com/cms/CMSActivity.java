/*
 * Stand-in for the maker's ad and consent library (com.cms), which no registry serves: a plain
 * base activity with the callbacks the screens override. No ad is ever available; it only tells
 * the screen that the library started and asks for or reports the player's consent.
 */
package com.cms;

import android.app.Activity;
import android.os.Bundle;

public class CMSActivity extends Activity implements CMSMain.CMSCallbacks {

    private boolean startedTold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMSMain.attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startedTold = CMSMain.resumed(this, startedTold);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CMSMain.paused(this);
    }

    public void cmsStarted() {}

    public void optionsReady() {}

    public void onNeedConsent() {}

    public void bannerAvaiableForActionID(String actionID) {}

    public void bannerUnavaibleForActionID(String actionID) {}

    public void nativeAvaiableForActionID(String actionID) {}

    public void nativeDidClick(String actionID) {}

    public void startInterstitialAvaiableForActionID(String actionID) {}

    public void startInterstitialUnavaiableForActionID(String actionID) {}

    public void takeoverADdisplayedForActionID(String actionID) {}

    public void takeoverADhiddenForActionID(String actionID) {}

    public void videoRewardedForActionID(String actionID) {}
}
