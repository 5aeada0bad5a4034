/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: the native ad
 * container, a plain view group.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.RelativeLayout;

public class UnifiedNativeAdView extends RelativeLayout {

    /**
     * Only this constructor; the SDK's view can also be inflated from XML.
     */
    public UnifiedNativeAdView(Context context) {
        super(context);
    }
}
