/*
 * Stand-in for the Facebook Audience Network SDK, which no registry here serves: the native ad
 * container, a plain view group.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class NativeAdLayout extends RelativeLayout {

    /**
     * Only this constructor; the SDK's layout can also be inflated from XML.
     */
    public NativeAdLayout(Context context) {
        super(context);
    }
}
