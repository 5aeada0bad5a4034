/*
 * Shows a screen where the user picks jigsaw or slide mode for a puzzle passed in through intent
 * extras. Tapping a mode stores the choice in shared application state and preferences, then opens
 * LevelSetupActivity. onCreate sets the layout, starts DRManager and calls init, which reads the
 * extras, wires the two buttons and loads the puzzle icon in the background so getMaskedBitmap can
 * cut it into two mask-shaped previews. The remaining methods answer ad callbacks from the CMS
 * base class: banners go into rlAdViewHolder, and a native ad, when allowed, changes the three
 * stacked layout weights to make room for itself. removeNativeAds restores those weights and
 * clears nativeAdsAdded.
 */
package com.renrimex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cms.CMSFragmentActivity;
import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.cms.models.ads.CMSAd;
import com.cms.models.ads.CMSAdAdmob;
import com.cms.models.ads.CMSAdFacebook;
import com.drmanager.helpers.DRManager;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.renrimex.helpers.InternetHelper;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.ObjectSerializerHelper;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ChoosePuzzleModeActivity extends CMSFragmentActivity implements View.OnClickListener {

  ImageView btnJigsaw, btnSlide, imgJigsawMask, imgSlideMask;
  RelativeLayout rlNativeAdsPagerHolder, rlEmptyHolder, rlButtonsHolder, rlNativeAdsPagerBackground, rlNativeItemRoot, rlNativeItemHolder;
  /**
   * Guards nativeAvaiableForActionID so a native ad is set up at most once, until removeNativeAds
   * clears the flag again.
   */
  boolean nativeAdsAdded;

  /**
   * Copied from the launching intent in init; puzzleID must parse as an int when a mode button is
   * tapped, or onClick throws NumberFormatException.
   */
  String puzzleID, puzzleIcon, puzzleImage, puzzleName;

  /**
   * Choose the mask drawable in getMaskedBitmap; any value other than JIGSAW_MASK_INDEX selects
   * the slide mask.
   */
  final int SLIDE_MASK_INDEX = 0, JIGSAW_MASK_INDEX = 1;

  /**
   * RGB_565 stores two bytes per pixel and no alpha, so the transparency of the previews comes
   * only from the ARGB_8888 result built in getMaskedBitmap.
   */
  DisplayImageOptions options = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .cacheOnDisk(true)
          .bitmapConfig(Bitmap.Config.RGB_565)
          .build();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_choose_puzzle_mode);

    // The third argument is the bonusTime resource multiplied by TICK_IN_MILLISEC, so a bonusTime
    // of 60 becomes 60 × 1000 = 60000.
    DRManager.getInstance().initDRManager(this, -1,
            getResources().getInteger(R.integer.bonusTime) * Constants.TICK_IN_MILLISEC, R.drawable.ic_launcher, getString(R.string.notificationTitle),
            getString(R.string.notificationMessage), getString(R.string.notificationMessage), R.raw.reward_ready);

    init();
  }

  private void init() {
    puzzleID = getIntent().getStringExtra("puzzleID");
    puzzleIcon = getIntent().getStringExtra("puzzleIcon");
    puzzleImage = getIntent().getStringExtra("puzzleImage");
    puzzleName = getIntent().getStringExtra("puzzleName");

    rlNativeAdsPagerHolder = findViewById(R.id.rlNativeAdsPagerHolder);
    rlButtonsHolder = findViewById(R.id.rlButtonsHolder);
    rlEmptyHolder = findViewById(R.id.rlEmptyHolder);

    rlNativeAdsPagerBackground = findViewById(R.id.rlNativeAdsPagerBackground);
    rlNativeItemRoot = findViewById(R.id.rlNativeItemRoot);
    // The native ad area starts hidden and is shown only by nativeAvaiableForActionID.
    rlNativeItemRoot.setVisibility(View.GONE);

    // The weights set next give the empty area, buttons and ad area a ratio of 1.5 : 2 : 1.5;
    // removeNativeAds later restores exactly these values.
    rlNativeItemHolder = findViewById(R.id.rlNativeItemHolder);

    ((LinearLayout.LayoutParams) rlEmptyHolder.getLayoutParams()).weight = 1.5f;
    ((LinearLayout.LayoutParams) rlButtonsHolder.getLayoutParams()).weight = 2.0f;
    ((LinearLayout.LayoutParams) rlNativeAdsPagerHolder.getLayoutParams()).weight = 1.5f;

    btnJigsaw = findViewById(R.id.btnJigsaw);
    btnSlide = findViewById(R.id.btnSlide);

    imgJigsawMask = findViewById(R.id.imgJigsawMask);
    imgSlideMask = findViewById(R.id.imgSlideMask);

    btnJigsaw.setOnClickListener(this);
    btnSlide.setOnClickListener(this);

    // The icon loads in the background; the failure and cancel callbacks do nothing, so in those
    // cases the two previews keep whatever the layout gave them.
    ImageLoader.getInstance().loadImage(puzzleIcon, options, new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) {
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Only a non-empty bitmap is masked, and each call builds its own new bitmap, so the two
        // previews never share one.
        if (loadedImage != null && loadedImage.getWidth() > 0 && loadedImage.getHeight() > 0) {
          imgJigsawMask.setImageBitmap(getMaskedBitmap(JIGSAW_MASK_INDEX, loadedImage));
          imgSlideMask.setImageBitmap(getMaskedBitmap(SLIDE_MASK_INDEX, loadedImage));
        }
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
      }
    });
  }

  /**
   * Scales a dip size by screen diagonal: up to 6 inches it is unchanged, from 9 inches it is
   * doubled, and in between it is multiplied by 1.5 and rounded. For example, 48 dips gives
   * round(72.0) = 72 on a 7-inch screen and 96 on a 10-inch one.
   */
  private int getDipsBasedScreenResolution(double screenInches, int dips) {
    if (screenInches <= 6) {
      return dips;
    } else {
      return Math.round(screenInches >= 9 ? dips * 2.0f : dips * 1.5f);
    }
  }

  /**
   * Cuts imageBitmap to the shape of a mask drawable sized 48 × 43 dips, adjusted for screen size.
   * The icon and the mask are both scaled to that size before they are combined, so the two line
   * up pixel for pixel.
   */
  private Bitmap getMaskedBitmap(int maskIndex, Bitmap imageBitmap) {
    Bitmap resultBitmap = null, scaledImageBitmap, maskBitmap;
    int puzzleMaskWidth = Utils.convertDipToPixels(getDipsBasedScreenResolution(UIApplication.screenInches, 48), this),
            puzzleMaskHeight = Utils.convertDipToPixels(getDipsBasedScreenResolution(UIApplication.screenInches, 43), this);

    scaledImageBitmap = Bitmap.createScaledBitmap(imageBitmap, puzzleMaskWidth, puzzleMaskHeight, false);

    maskBitmap = BitmapFactory.decodeResource(getResources(), maskIndex == JIGSAW_MASK_INDEX ? R.drawable.puzzle_icon_mask : R.drawable.slide_icon_mask);
    maskBitmap = Bitmap.createScaledBitmap(maskBitmap, puzzleMaskWidth, puzzleMaskHeight, false);

    // The result uses the mask's size and ARGB_8888, so the areas cut away can be fully
    // transparent.
    resultBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);

    Canvas mCanvas = new Canvas(resultBitmap);
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // DST_IN keeps the icon pixels already on the canvas only where the mask is opaque, scaled by
    // the mask's alpha. The icon must therefore be drawn first and the mask second.
    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    mCanvas.drawBitmap(scaledImageBitmap, 0, 0, null);
    mCanvas.drawBitmap(maskBitmap, 0, 0, mPaint);

    mPaint.setXfermode(null);

    scaledImageBitmap.recycle();

    maskBitmap.recycle();

    return resultBitmap;
  }

  @Override
  public void onClick(View v) {
    // A click from any other view leaves PUZZLE_MODE unchanged and still goes on to build the
    // game.
    switch (v.getId()) {
      case R.id.btnJigsaw:
        UIApplication.PUZZLE_MODE = PuzzleMode.JIGSAW;
        break;

      case R.id.btnSlide:
        UIApplication.PUZZLE_MODE = PuzzleMode.SLIDE;
        break;
    }
    // The selected game is kept in memory and also serialized into preferences under
    // KEY_CURRENT_SELECTED_PUZZLE_ITEM; apply writes the change to disk asynchronously.
    UIApplication.currentSelectedPuzzle = new PuzzleGame(Integer.parseInt(puzzleID), puzzleName, puzzleIcon, puzzleImage, UIApplication.PUZZLE_MODE);
    UIApplication.prefs
            .edit()
            .putString(Constants.KEY_CURRENT_SELECTED_PUZZLE_ITEM, ObjectSerializerHelper.objectToString(UIApplication.currentSelectedPuzzle))
            .apply();

    // Only puzzleID travels in the intent; the mode, name and images are passed through the state
    // stored just above.
    Intent intent = new Intent(this, LevelSetupActivity.class);
    intent.putExtra("puzzleID", puzzleID);
    startActivity(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    LoadingManagerNEW.getInstance().onPause(this);
  }

  @Override
  public void onNeedConsent() {
    LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The ad is removed only when the screen is merely hidden rather than closing and the CMS asks
    // for it. This also clears nativeAdsAdded, so a later callback can place a fresh ad.
    if (!isFinishing() && CMSMain.shouldRemoveNativeAd())
      removeNativeAds();
  }

  @Override
  public void bannerAvaiableForActionID(String actionID) {
    Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), actionID);
  }

  @Override
  public void bannerUnavaibleForActionID(String actionID) {
    super.bannerUnavaibleForActionID(actionID);
    // Only the banner action ID hides the holder; other IDs are handled by the base class alone.
    if (actionID.equalsIgnoreCase(getString(R.string.cms_banner)))
      findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
  }


  @Override
  public void nativeAvaiableForActionID(String actionID) {
    // All four checks must pass: a network is available, the ID is the native action,
    // nativesChoice is on, and no ad is placed yet. The flag is set before refreshNativeAds, which
    // clears it again through removeNativeAds when no ad can be shown.
    if (InternetHelper.isNetworkAvailableSimple(this) && actionID.equalsIgnoreCase(getString(R.string.cms_native))
            && getResources().getBoolean(R.bool.nativesChoice) && !nativeAdsAdded) {
      nativeAdsAdded = true;

      // Width is 60% of the screen width on screens of 7 inches or more, and 90% otherwise; for
      // example, 1080 px on a phone gives round(972.0) = 972.
      int gameBoardMaxDimension = Math.round(UIApplication.screenInches >= 7 ? UIApplication.screenWidth * 6 / 10.0f : UIApplication.screenWidth * 9 / 10.0f),
              gameBoardMaxAllowedSize = Math.round(gameBoardMaxDimension * 3 / 4.0f);

      // The ad root gets that width, then the weights become 0.5 for the empty area, 3 for the ad
      // area and 2 for the buttons.
      rlNativeItemRoot.getLayoutParams().width = gameBoardMaxDimension;

      ((LinearLayout.LayoutParams) rlEmptyHolder.getLayoutParams()).weight = 0.5f;
      ((LinearLayout.LayoutParams) rlNativeAdsPagerHolder.getLayoutParams()).weight = 3.0f;
      ((LinearLayout.LayoutParams) rlButtonsHolder.getLayoutParams()).weight = 2.0f;

      rlNativeItemRoot.setVisibility(View.VISIBLE);

      refreshNativeAds();
    }
  }

  /**
   * Rebuilds the native ad view from scratch, removing old content first so repeated calls never
   * stack ads. An ad is shown only when the CMS returns one with a non-null splashHorizontalLink
   * and nativesPause is on; otherwise the layout falls back through removeNativeAds.
   */
  private void refreshNativeAds() {

    rlNativeItemRoot.removeAllViews();

    CMSAd nativeAd = CMSMain.getNativeAdForActionID(this, getString(R.string.cms_native));

    if (nativeAd != null && nativeAd.splashHorizontalLink() != null && getResources().getBoolean(R.bool.nativesPause)) {

      LayoutInflater nativeAdLayoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      if (nativeAdLayoutInflater != null) {
        View nativeItem = nativeAdLayoutInflater.inflate(R.layout.native_ad_item_small, null);

        ViewGroup nativeAdContainer;

        // The wrapper type follows the ad network: the Facebook ad gets NativeAdLayout, the AdMob
        // ad gets UnifiedNativeAdView, and any other ad gets a plain RelativeLayout.
        if (nativeAd instanceof CMSAdFacebook)
          nativeAdContainer = new NativeAdLayout(this);
        else if (nativeAd instanceof CMSAdAdmob)
          nativeAdContainer = new UnifiedNativeAdView(this);
        else
          nativeAdContainer = new RelativeLayout(this);

        nativeAdContainer.addView(nativeItem);

        // Views are looked up through the container after the item is attached, so these ids must
        // exist in native_ad_item_small.
        RelativeLayout mediaContainer = nativeAdContainer.findViewById(R.id.mediaContainer);

        TextView title = nativeAdContainer.findViewById(R.id.nativeTitle);
        TextView actionBtn = nativeAdContainer.findViewById(R.id.nativeCTA);
        RelativeLayout nativeAdLabelContainer = nativeAdContainer.findViewById(R.id.nativeAdLabelContainer);
        RelativeLayout mustIncludeContainer = nativeAdContainer.findViewById(R.id.nativeMustIncludeContainer);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        if (getResources().getBoolean(R.bool.nativesChoiceCtaRadius)) {
          float radius = CMSHelperFunctions.convertDpToPixel(5, this);
          // The eight values are an x and a y radius for each of the four corners, here all 5 dp.
          shape.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        }
        shape.setColor(ContextCompat.getColor(this, R.color.nativesChoiceCtaBgdColor));
        if (getResources().getBoolean(R.bool.nativesChoiceCtaStroke)) {
          // Converted from 3 dp and truncated to whole pixels.
          int strokeWidth = (int) CMSHelperFunctions.convertDpToPixel(3, this);
          int strokeColor = ContextCompat.getColor(this, R.color.nativesChoiceCtaStrokeColor);
          shape.setStroke(strokeWidth, strokeColor);
        }
        actionBtn.setBackground(shape);
        actionBtn.setTextColor(ContextCompat.getColor(this, R.color.nativesChoiceCtaTextColor));
        title.setTextColor(ContextCompat.getColor(this, R.color.nativesChoiceTitleColor));

        nativeAdContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.nativesChoiceBgdColor));

        // Only the title, the button and the media area are registered for clicks on the ad.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(title);
        clickableViews.add(actionBtn);
        clickableViews.add(mediaContainer);

        nativeAd.prepareNativeAdView(this, nativeAdContainer, null, mediaContainer, title, actionBtn, nativeAdLabelContainer, mustIncludeContainer, clickableViews);

        rlNativeItemRoot.addView(nativeAdContainer);

        // The ad is reported as used only after it is attached to the screen.
        CMSMain.nativeAdUsed(this, nativeAd.getAdID());

        nativeAdsAdded = true;
      }
    } else {//native ad not available, splashHorizontalLink null or natives disabled
      removeNativeAds();
    }
  }

  /**
   * Restores the weights set in init and hides the ad area. The ad's child views stay in place
   * until refreshNativeAds clears them on its next run.
   */
  private void removeNativeAds() {
    ((LinearLayout.LayoutParams) rlEmptyHolder.getLayoutParams()).weight = 1.5f;
    ((LinearLayout.LayoutParams) rlButtonsHolder.getLayoutParams()).weight = 2.0f;
    ((LinearLayout.LayoutParams) rlNativeAdsPagerHolder.getLayoutParams()).weight = 1.5f;

    rlNativeItemRoot.setVisibility(View.GONE);

    nativeAdsAdded = false;
  }

  @Override
  public void nativeDidClick(String actionID) {
    super.nativeDidClick(actionID);

    // The ad area collapses after a click, which leaves nativeAdsAdded false.
    removeNativeAds();
  }

  @Override
  public void cmsStarted() {
    super.cmsStarted();

    // Passes true only when showLoadingAfterCMSRestart reads YES, ignoring letter case.
    LoadingManagerNEW.getInstance().cmsStarted(this, getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));
  }

  @Override
  public void startInterstitialAvaiableForActionID(String actionID) {
    super.startInterstitialAvaiableForActionID(actionID);

    LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
  }

  @Override
  public void startInterstitialUnavaiableForActionID(String actionID) {
    super.startInterstitialUnavaiableForActionID(actionID);

    LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
  }

  @Override
  public void takeoverADdisplayedForActionID(String actionID) {
    super.takeoverADdisplayedForActionID(actionID);
  }

  @Override
  public void takeoverADhiddenForActionID(String actionID) {
    super.takeoverADhiddenForActionID(actionID);
  }

  @Override
  public void finish() {
    super.finish();
    // The exit animation runs after super.finish, so it applies every time this screen is closed
    // through finish.
    Utils.exitActivityAnimation(this);
  }
}
