/*
 * Stand-in for the maker's ad and consent library (com.cms), which no registry serves: the native
 * ad type the screens handle. The stand-in never hands one out.
 */
package com.cms.models.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public abstract class CMSAd {

    public abstract String getAdID();

    public abstract String splashHorizontalLink();

    public abstract void prepareNativeAdView(Activity activity, ViewGroup container, View icon, RelativeLayout mediaContainer,
                                             TextView title, TextView callToAction, RelativeLayout adLabelContainer,
                                             RelativeLayout mustIncludeContainer, List<View> clickableViews);
}
