/*
 * Mixes native ad rows into a RecyclerView whose data is a plain list of objects. Positions
 * holding a NativeAdItem get view type 100 and an empty RelativeLayout holder, which is filled on
 * every bind with a freshly fetched ad styled by NativeAdSettings. All other positions are typed
 * through getItem and created and bound by the subclass through createViewHolder and bind. The
 * data list is the caller's own and is read directly, so changes to it need the usual notify
 * calls.
 */
package com.renrimex.adapters;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.cms.models.ads.CMSAd;
import com.cms.models.ads.CMSAdAdmob;
import com.cms.models.ads.CMSAdFacebook;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.renrimex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose data may hold native ad rows. It shows those rows itself; every other row
 * is made and bound by the subclass. A row with no ad to show, and an EmptyItem, stays empty.
 */
public abstract class AdapterWithNative extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Subclass view types must differ from 100, or their holders would be taken for ad rows in
     * onBindViewHolder.
     */
    static final int TYPE_NATIVE_AD = 100;

    protected Activity mActivity;
    protected ArrayList<Object> mData;
    /**
     * Read on every ad bind, so it must not be null when an ad is shown.
     */
    NativeAdSettings nativeAdSettings;
    /**
     * When false no ad is requested and ad rows stay empty.
     */
    boolean enableAds;

    public AdapterWithNative(Activity activity, ArrayList<Object> data, NativeAdSettings nativeAdSettings, boolean enableAds) {
        this.mActivity = activity;
        this.mData = data;
        this.nativeAdSettings = nativeAdSettings;
        this.enableAds = enableAds;
    }

    public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    public abstract void bind(RecyclerView.ViewHolder holder, int position);

    /** The view type of the row at position. */
    public abstract int getItem(int position);

    @Override
    public int getItemViewType(int position) {
        // Ad rows are recognised by class before the subclass is asked, so getItem is never called
        // for a NativeAdItem position.
        return mData.get(position) instanceof NativeAdItem ? TYPE_NATIVE_AD : getItem(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_NATIVE_AD) {
            // The holder is an empty frame; bindNativeAd fills it.
            return new RecyclerView.ViewHolder(new RelativeLayout(mActivity)) {
            };
        }
        return createViewHolder(LayoutInflater.from(mActivity), parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Goes by the holder's type, not the data, so a recycled ad holder is always rebound as an
        // ad.
        if (holder.getItemViewType() == TYPE_NATIVE_AD) {
            bindNativeAd((RelativeLayout) holder.itemView);
        } else {
            bind(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private void bindNativeAd(RelativeLayout row) {
        // Cleared first because recycled holders still carry the previous ad's views; an
        // unavailable ad thus leaves the row empty instead of stale.
        row.removeAllViews();
        // A new ad is asked for on each bind, so scrolling a row back into view can show a
        // different ad or none.
        CMSAd ad = enableAds ? CMSMain.getNativeAdForActionID(mActivity, mActivity.getString(R.string.cms_native)) : null;
        if (ad == null || ad.splashHorizontalLink() == null) {
            return;
        }
        ViewGroup container;
        // The root view type follows the ad network: NativeAdLayout for Facebook ads,
        // UnifiedNativeAdView for AdMob ads, a plain RelativeLayout otherwise.
        if (ad instanceof CMSAdFacebook) {
            container = new NativeAdLayout(mActivity);
        } else if (ad instanceof CMSAdAdmob) {
            container = new UnifiedNativeAdView(mActivity);
        } else {
            container = new RelativeLayout(mActivity);
        }
        container.addView(LayoutInflater.from(mActivity).inflate(R.layout.native_ad_item_small, null));

        // These ids come from native_ad_item_small; if one is missing the lookup gives null and
        // the styling below fails.
        RelativeLayout mediaContainer = container.findViewById(R.id.mediaContainer);
        TextView title = container.findViewById(R.id.nativeTitle);
        TextView callToAction = container.findViewById(R.id.nativeCTA);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Corner radius 5 dp and stroke 3 dp are converted to pixels for the screen.
        if (nativeAdSettings.radius) {
            shape.setCornerRadius(CMSHelperFunctions.convertDpToPixel(5, mActivity));
        }
        shape.setColor(nativeAdSettings.ctaBgdColor);
        if (nativeAdSettings.stroke) {
            shape.setStroke((int) CMSHelperFunctions.convertDpToPixel(3, mActivity), nativeAdSettings.ctaStrokeColor);
        }
        callToAction.setBackground(shape);
        callToAction.setTextColor(nativeAdSettings.ctaTextColor);
        title.setTextColor(nativeAdSettings.titleColor);
        container.setBackgroundColor(nativeAdSettings.bgdColor);

        // Title, button and media are the views handed to the ad as clickable.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(title);
        clickableViews.add(callToAction);
        clickableViews.add(mediaContainer);
        ad.prepareNativeAdView(mActivity, container, null, mediaContainer, title, callToAction,
                (RelativeLayout) container.findViewById(R.id.nativeAdLabelContainer),
                (RelativeLayout) container.findViewById(R.id.nativeMustIncludeContainer), clickableViews);

        row.addView(container);
        // Reported as used only after the view is attached to the row.
        CMSMain.nativeAdUsed(mActivity, ad.getAdID());
    }

    /** A row kept free for a native ad that is not shown. */
    public static class EmptyItem {
    }

    /** A row that shows a native ad when the ad library has one. */
    public static class NativeAdItem {
    }

    /** How native ad rows are coloured. */
    public static class NativeAdSettings {
        /**
         * ARGB colour ints; unset ones stay 0, which is fully transparent, and unset flags give
         * square corners and no stroke.
         */
        int bgdColor, ctaBgdColor, ctaStrokeColor, ctaTextColor, titleColor;
        boolean radius, stroke;

        public void setBgdColor(int bgdColor) {
            this.bgdColor = bgdColor;
        }

        public void setCtaBgdColor(int ctaBgdColor) {
            this.ctaBgdColor = ctaBgdColor;
        }

        public void setCtaStrokeColor(int ctaStrokeColor) {
            this.ctaStrokeColor = ctaStrokeColor;
        }

        public void setCtaTextColor(int ctaTextColor) {
            this.ctaTextColor = ctaTextColor;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public void setRadius(boolean radius) {
            this.radius = radius;
        }

        public void setStroke(boolean stroke) {
            this.stroke = stroke;
        }
    }
}
