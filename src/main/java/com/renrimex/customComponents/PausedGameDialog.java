/*
 * Shows a full-screen pause popup over the game, with a blurred background, a preview of the
 * current puzzle, a sound toggle, a close button and, optionally, a native ad card. onCreate binds
 * the views and then uses a resource flag and network availability to choose between
 * refreshNativeAds, which builds the ad card, and removeNativeAd, which hides it; each also
 * repositions the puzzle preview. The dialog reads and writes shared state on UIApplication: the
 * sound flag, cached bitmaps and screen sizes. The host activity must implement
 * IOnPausedDialogChanges, and dismiss notifies it once the dialog closes.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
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
import com.renrimex.UIApplication;
import com.renrimex.helpers.InternetHelper;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.unity3d.services.core.properties.ClientProperties;

import java.util.ArrayList;
import java.util.List;

public class PausedGameDialog extends CustomPopupDialog {
    Activity activity;
    RelativeLayout rlPauseRoot, rlNativeItemRoot, rlNativeAdsPagerHolder;
    ImageView btnClose, btnSound, imgPuzzlePreview, imgBluredBgd;

    IOnPausedDialogChanges onPausedDialogChangesListener;

    /**
     * True only after an ad view has been attached by refreshNativeAds; removeNativeAd clears it.
     */
    boolean nativeAdAdded = false;

    public boolean isNativeAdAdded() {
        return nativeAdAdded;
    }

    public PausedGameDialog(Context context, Activity act) {
        super(context);
        activity = act;
        // The cast throws ClassCastException if the activity does not implement
        // IOnPausedDialogChanges, so only such activities can open this dialog.
        onPausedDialogChangesListener = (IOnPausedDialogChanges) act;
    }

    //region Native ads
    public void refreshNativeAds() {
        // Clears any earlier ad so repeated refreshes never stack cards; relies on the views bound
        // in onCreate, so call this only after the dialog is created.
        rlNativeItemRoot.removeAllViews();

        CMSAd cmsNative = CMSMain.getNativeAdForActionID(activity, getContext().getString(R.string.cms_native));

        // All three must hold to show an ad: an ad exists for the action id, it has a horizontal
        // link, and the nativesPause resource flag is on; otherwise the card is hidden.
        if (cmsNative != null && cmsNative.splashHorizontalLink() != null && getContext().getResources().getBoolean(R.bool.nativesPause)) {
            rlNativeItemRoot.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Moves the preview from the centre to the top to make room for the ad, with a 40dp
            // top margin on screens over 6 inches and 10dp on smaller ones.
            layoutParams.setMargins(0, Utils.convertDipToPixels(UIApplication.screenInches > 6 ? 40 : 10, getContext()), 0, 0);
            imgPuzzlePreview.setLayoutParams(layoutParams);


            int nativeWidth, nativeHeight;
            // The card is 90% of the screen width, e.g. 1080px gives Math.round(972.0) = 972px;
            // its height follows its content.
            nativeWidth = Math.round(UIApplication.screenWidth * 9 / 10f);
            nativeHeight = Math.round(nativeWidth * 3 / 4.0f);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nativeWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlNativeItemRoot.setLayoutParams(params);


            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Keeps the pager holder above the bottom edge by 90dp on large screens or 50dp
            // otherwise.
            params.setMargins(0, 0, 0, Utils.convertDipToPixels(UIApplication.screenInches > 6 ? 90 : 50, getContext()));
            rlNativeAdsPagerHolder.setLayoutParams(params);

            LayoutInflater inflater = (LayoutInflater) ClientProperties.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {

                View inflaterView = inflater.inflate(R.layout.native_ad_item_small, null);

                ViewGroup containerView;
                // The wrapper type follows the ad network, because each network's
                // prepareNativeAdView expects its own container; other ads get a plain
                // RelativeLayout.
                if (cmsNative instanceof CMSAdFacebook) {
                    containerView = new NativeAdLayout(activity);
                } else if (cmsNative instanceof CMSAdAdmob) {
                    containerView = new UnifiedNativeAdView(activity);
                } else {
                    containerView = new RelativeLayout(activity);
                }

                // The item layout must be added before the lookups below, since findViewById
                // searches inside containerView.
                containerView.addView(inflaterView);

                RelativeLayout mediaViewContainer = containerView.findViewById(R.id.mediaContainer);
                TextView nativeTitle = containerView.findViewById(R.id.nativeTitle);
                TextView nativeCTAButton = containerView.findViewById(R.id.nativeCTA);
                RelativeLayout nativeAdLabelContainer = containerView.findViewById(R.id.nativeAdLabelContainer);
                RelativeLayout mustIncludeContainer = containerView.findViewById(R.id.nativeMustIncludeContainer);

                GradientDrawable ctaDrawable = new GradientDrawable();
                ctaDrawable.setShape(GradientDrawable.RECTANGLE);

                if (getContext().getResources().getBoolean(R.bool.nativesPauseCtaRadius)) {
                    float cornerRadius = CMSHelperFunctions.convertDpToPixel(5, activity);
                    // GradientDrawable takes eight values, an x and y radius for each of the four
                    // corners, so this rounds every corner by 5dp.
                    ctaDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
                }
                ctaDrawable.setColor(ContextCompat.getColor(activity, R.color.nativesPauseCtaBgdColor));

                if (getContext().getResources().getBoolean(R.bool.nativesPauseCtaStroke)) {
                    int strokeWidth = (int) CMSHelperFunctions.convertDpToPixel(3, activity);
                    ctaDrawable.setStroke(strokeWidth, ContextCompat.getColor(activity, R.color.nativesPauseCtaStrokeColor));
                }

                //Set colors
                nativeCTAButton.setBackground(ctaDrawable);
                nativeCTAButton.setTextColor(ContextCompat.getColor(activity, R.color.nativesPauseCtaTextColor));
                nativeTitle.setTextColor(ContextCompat.getColor(activity, R.color.nativesPauseTitleColor));
                containerView.setBackgroundColor(ContextCompat.getColor(activity, R.color.nativesPauseBgdColor));


                // Only the title, the call-to-action and the media area are registered as click
                // targets.
                List<View> clickableViews = new ArrayList<>();

                clickableViews.add(nativeTitle);
                clickableViews.add(nativeCTAButton);
                clickableViews.add(mediaViewContainer);
                //Init native
                cmsNative.prepareNativeAdView(activity, containerView, null, mediaViewContainer, nativeTitle, nativeCTAButton, nativeAdLabelContainer, mustIncludeContainer, clickableViews);

                rlNativeItemRoot.addView(containerView);
                // Reports the ad as used only after it is attached to the dialog.
                CMSMain.nativeAdUsed(activity, cmsNative.getAdID());

                // The flag is set only on this path, so a null inflater leaves its earlier value.
                nativeAdAdded = true;

            }
        } else {
            removeNativeAd();
        }

    }

    public void removeNativeAd() {
        // Hides the card and puts the preview back in the centre, undoing the layout changes made
        // by refreshNativeAds.
        rlNativeItemRoot.setVisibility(View.GONE);
        nativeAdAdded = false;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgPuzzlePreview.setLayoutParams(layoutParams);
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, or they would return
        // null.
        setContentView(R.layout.paused_puzzle_dialog_layout);
        Window window = getWindow();
        // Stretches the dialog window to fill the screen instead of wrapping its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rlNativeAdsPagerHolder = findViewById(R.id.rlNativeAdsPagerHolder);
        rlPauseRoot = findViewById(R.id.rlPauseRoot);
        rlNativeItemRoot = findViewById(R.id.rlNativeItemRoot);
        btnClose = findViewById(R.id.btnClose);
        btnSound = findViewById(R.id.btnSound);
        imgPuzzlePreview = findViewById(R.id.imgPuzzlePreview);
        imgBluredBgd = findViewById(R.id.imgBluredBgd);
        btnSound.setImageResource(UIApplication.soundOn ? R.drawable.sound_on : R.drawable.sound_off);

        rlNativeItemRoot = findViewById(R.id.rlNativeItemRoot);
        rlNativeItemRoot.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.nativesPauseBgdColor));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The preview starts centred; refreshNativeAds may move it up again.
        imgPuzzlePreview.setLayoutParams(layoutParams);

        // Loads an ad only when the flag is on and a network is present; offline, the card is
        // hidden from the start.
        if (getContext().getResources().getBoolean(R.bool.nativesPause) && InternetHelper.isNetworkAvailableSimple(getContext())) {
            refreshNativeAds();
        } else {
            removeNativeAd();
        }

        // A recycled bitmap cannot be drawn, so the blurred background is set only while the
        // cached one is still alive.
        if (UIApplication.bluredBgdImage != null && !UIApplication.bluredBgdImage.isRecycled()) {
            imgBluredBgd.setImageBitmap(UIApplication.bluredBgdImage);
            imgBluredBgd.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (UIApplication.currentPuzzleImage != null) {
            // If the cached puzzle bitmap has been recycled, the image is reloaded from the
            // selected puzzle's source at targetSize; if there is no cached bitmap, the preview
            // stays empty.
            if (UIApplication.currentPuzzleImage.isRecycled()) {
                ImageLoader.getInstance().displayImage(UIApplication.currentSelectedPuzzle.image, imgPuzzlePreview, UIApplication.targetSize);
            } else {
                imgPuzzlePreview.setImageBitmap(UIApplication.currentPuzzleImage);
            }
        }

        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIApplication.soundOn = !UIApplication.soundOn;
                // Saves the new state under the "soundOn" key so the choice outlasts the app
                // session.
                UIApplication.editor.putBoolean("soundOn", UIApplication.soundOn).apply();
                SoundManager.getInstance(getContext()).setSoundState(UIApplication.soundOn);
                // The click plays only after sound is switched on, so muting is silent.
                if (UIApplication.soundOn) {
                    SoundManager.getInstance(getContext()).playSounds(R.raw.click);
                }
                btnSound.setImageResource(UIApplication.soundOn ? R.drawable.sound_on : R.drawable.sound_off);
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // The dialog is closed first and the host is notified afterwards; the null check covers an
        // activity passed in as null.
        super.dismiss();
        if (onPausedDialogChangesListener != null) {
            onPausedDialogChangesListener.onPausedDialogDismiss();
        }
    }

    /**
     * Callback the host activity implements to resume play when the pause dialog closes.
     */
    public interface IOnPausedDialogChanges {
        void onPausedDialogDismiss();
    }


}
