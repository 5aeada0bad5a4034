/*
 * Shows the result screen after a puzzle is solved: the solved image, the elapsed time passed in
 * the "elapsedChrono" extra, share and save buttons, and continue and leaderboard buttons.
 * onCreate sizes the image from screen metrics cached in UIApplication.targetSize, and starts a
 * background load of a larger bitmap that the share buttons hand to ShareHelper.ShareImageTask. Ad
 * callbacks inherited from CMSActivity drive the banner, interstitial and native ad display. When
 * a native ad arrives, animateNativeEnter shrinks the image and refreshNativeAd fills
 * rlNativeItemRoot; removeNativeAd hides the ad and restores the image size saved in
 * rllpImageSolvedPuzzle. leaderboardPressedLock blocks repeated leaderboard taps until onResume or
 * a two second offline timeout clears it.
 */
package com.renrimex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.CMSActivity;
import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.cms.models.ads.CMSAd;
import com.cms.models.ads.CMSAdAdmob;
import com.cms.models.ads.CMSAdFacebook;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.customComponents.RaterDialog;
import com.renrimex.helpers.InternetHelper;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.ShareHelper;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PuzzleSolvedActivity extends CMSActivity implements View.OnClickListener	
{
	ImageView btnFbShare,btnTwitterShare,btnInstagramShare,btnGooglePlusShare,btnSaveToGallery,btnNativeShare;
	ImageView btnContinue,btnLeaderBoard;
	
	TextView txtPuzzleSolvedTime;
	
	LinearLayout llTimerLeaderboardHolder;
	
	/**
	 * This class only reads this static path, in onActivityResult, where it is scanned into the
	 * media store and shown in a toast.
	 */
	public static File file;
	
	ShareHelper.ShareImageTask mShareImageTask;
	
	/**
	 * Set on the first leaderboard tap so later taps do nothing; it is cleared in onResume, or
	 * after 2000 ms when there is no network.
	 */
	boolean leaderboardPressedLock=false;

	/**
	 * Stays null until the background load in onCreate completes, and stays null if that load
	 * fails or is cancelled; share taps pass whatever it holds at that moment.
	 */
	Bitmap sharableImage;
	
	RelativeLayout rlNativeAdsPagerBackground,rlNativeAdsPagerHolder,rlContinueButtonHolder;
	
	private RelativeLayout rlNativeItemRoot;
	
	private boolean nativeAdAdded=false;
	
	/**
	 * The full-size layout params from onCreate, kept so removeNativeAd can undo the 60% shrink
	 * applied by animateNativeEnter.
	 */
	RelativeLayout.LayoutParams rllpImageSolvedPuzzle;
	
	ImageView imgSolvedPuzzle;
	
	/**
	 * Load size for the sharable bitmap; this is separate from UIApplication.targetSize, which
	 * sizes the on-screen image.
	 */
	ImageSize targetSize;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_puzzle_solved);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The string resource is compared case-insensitively, so "yes" also enables the dialog; it
		// can be shown again after the finish takeover ad hides.
		if(getString(R.string.enableRateDialog).equalsIgnoreCase("YES"))
		{
			showRateDialog();
		}
		
		txtPuzzleSolvedTime=(TextView) findViewById(R.id.txtPuzzleSolvedTime);
		txtPuzzleSolvedTime.setTextColor(ContextCompat.getColor(this,R.color.timeTextColor));
		// The launching intent must carry extras, because getExtras() is dereferenced directly;
		// the time string is shown exactly as it was passed.
		txtPuzzleSolvedTime.setText(getIntent().getExtras().getString("elapsedChrono"));

		btnFbShare=(ImageView) findViewById(R.id.btnFbShare);
		btnFbShare.setOnClickListener(this);

		btnTwitterShare=(ImageView) findViewById(R.id.btnTwitterShare);
		btnTwitterShare.setOnClickListener(this);

		btnInstagramShare=(ImageView) findViewById(R.id.btnInstagramShare);
		btnInstagramShare.setOnClickListener(this);

		btnGooglePlusShare=(ImageView) findViewById(R.id.btnGooglePlusShare);
		btnGooglePlusShare.setOnClickListener(this);

		btnSaveToGallery=(ImageView) findViewById(R.id.btnSaveToGallery);
		btnSaveToGallery.setOnClickListener(this);

		btnNativeShare=(ImageView) findViewById(R.id.btnNativeShare);
		btnNativeShare.setOnClickListener(this);

		btnContinue=(ImageView) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);

		btnLeaderBoard=(ImageView) findViewById(R.id.btnLeaderBoard);
		btnLeaderBoard.setOnClickListener(this);

		llTimerLeaderboardHolder=(LinearLayout) findViewById(R.id.llTimerLeaderboardHolder);
		
		rlNativeAdsPagerBackground=(RelativeLayout) findViewById(R.id.rlNativeAdsPagerBackground);
		rlNativeAdsPagerHolder=(RelativeLayout) findViewById(R.id.rlNativeAdsPagerHolder);
		rlContinueButtonHolder=(RelativeLayout) findViewById(R.id.rlContinueButtonHolder);
		
		rlNativeItemRoot=(RelativeLayout) findViewById(R.id.rlNativeItemRoot);
		rlNativeItemRoot.setVisibility(View.GONE);

		imgSolvedPuzzle=(ImageView) findViewById(R.id.imgSolvedPuzzle);
		
		// Computed once per process and cached in UIApplication, so later screens reuse the same
		// square size. Example: width 1080, 5.5 inches, height 1920 falls into the last branch,
		// giving 1080*85/100 = 918; width 720 with height 1280 gives 720*90/100 = 648.
		if(UIApplication.targetSize==null)
		{
			int wantedDimension=0;
			
			// Screens from 6 inches up to, but not including, 10 inches always get 85% of the
			// width, whatever their height.
			if(UIApplication.screenInches>=6 && UIApplication.screenInches<10)
			{
				wantedDimension=UIApplication.screenWidth*85/100;
			}
			else
			{
				if(UIApplication.screenHeight<=900)
				{
					wantedDimension=UIApplication.screenWidth*85/100;
				}
				else if(UIApplication.screenHeight>900 && UIApplication.screenHeight<=1280)
				{
					wantedDimension=UIApplication.screenWidth*90/100;
				}
				else
				{
					wantedDimension=UIApplication.screenWidth*85/100;
				}
			}
			
			UIApplication.targetSize=new ImageSize(wantedDimension,wantedDimension);
		}

		// The image view is a square of the cached size, centred horizontally and placed 20dp
		// below the top of its parent.
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(UIApplication.targetSize.getWidth(), UIApplication.targetSize.getHeight());
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		rlp.topMargin=Utils.convertDipToPixels(20,getApplicationContext());
		imgSolvedPuzzle.setLayoutParams(rlp);
		
		rllpImageSolvedPuzzle=rlp;
		
		// A null bitmap leaves the view empty. A recycled one can no longer be drawn, so the image
		// is reloaded from its URI at the target size instead.
		if(UIApplication.currentPuzzleImage!=null)
		{
			if(UIApplication.currentPuzzleImage.isRecycled())
			{
				ImageLoader.getInstance().displayImage(UIApplication.currentSelectedPuzzle.image,imgSolvedPuzzle,UIApplication.targetSize);
			}
			else
			{
				imgSolvedPuzzle.setImageBitmap(UIApplication.currentPuzzleImage);
			}
		}

		//load sharable image
		
		//smaller sharable image on narrow screens, 1200x1200 otherwise
		if(UIApplication.screenWidth<=700 && (UIApplication.currentPuzzleImage!=null && UIApplication.currentPuzzleImage.getWidth()!=0))
		{
			targetSize = new ImageSize(800, 800);
		}
		else
		{
			targetSize = new ImageSize(Constants.ORIGINAL_SHARABLE_IMAGE_DIM, Constants.ORIGINAL_SHARABLE_IMAGE_DIM);
		}
	
		// ARGB_8888 keeps full colour depth for the shared file, and EXACTLY has the loader scale
		// the decoded image to the requested size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()															 
														.bitmapConfig(Bitmap.Config.ARGB_8888)
														.imageScaleType(ImageScaleType.EXACTLY)
														.build();
		
		// loadImage has no target view, so the result reaches this screen only through
		// onLoadingComplete, which stores it in sharableImage.
		ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, targetSize, options, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view) 
			{
				// The memory and disk cache lookups have no effect on the result; only
				// onLoadingComplete changes any state.
				List<String> possibleKeys=MemoryCacheUtils.findCacheKeysForImageUri(imageUri,ImageLoader.getInstance().getMemoryCache());
				
				if(!possibleKeys.isEmpty())
				{
					//image already in the memory cache
				}
				else
				{
					//image is not in the memory cache, look it up in the disc cache
					File imageFile=DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
					
					if(imageFile!=null)
					{
						if(imageFile.exists())
						{
							
						}
					}
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
			{

			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
			{
				sharableImage=loadedImage;
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) 
			{
					
			}
		});
		
		ShareHelper.resetShareableImageUri();
	}

	/**
	 * Rearranges the screen for a native ad. The ad container spans 90% of the screen width below
	 * the image, the image shrinks to 60% of its target size, the timer row moves below the image,
	 * and the continue button is pinned to the bottom. The affected views fade in over 500 ms.
	 */
	public void animateNativeEnter()
	{	
		int nativeWidth;

		if(UIApplication.screenInches>=6)
		{
			nativeWidth=UIApplication.screenWidth*6;
		}
		else
		{
			nativeWidth=UIApplication.screenWidth*7;
		}

		nativeWidth=Math.round(nativeWidth/10f);

		final int imageWidthForNative=Math.round(nativeWidth*3/4f)/2;
		
		// Example: a width of 1080 px gives an ad container 972 px wide; its height follows its
		// content.
		RelativeLayout.LayoutParams rllp=new RelativeLayout.LayoutParams(Math.round(UIApplication.screenWidth*9/10f),RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.BELOW,R.id.imgSolvedPuzzle);
		rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		rlNativeItemRoot.setLayoutParams(rllp);
		
		int nativePaddingSide=Utils.convertDipToPixels(2,this);
		int nativePaddingVertical=0;
		rlNativeItemRoot.setPadding(nativePaddingSide, nativePaddingVertical, nativePaddingSide, nativePaddingVertical);
		
		findViewById(R.id.rlContent).animate().alpha(1).setDuration(500);
		
		// Example: a 918 px target becomes round(550.8) = 551 px on each side, with a 5dp top
		// margin instead of 20dp.
		RelativeLayout.LayoutParams rllpSolvedImage=new RelativeLayout.LayoutParams(Math.round(UIApplication.targetSize.getWidth()*0.6f),Math.round(UIApplication.targetSize.getHeight()*0.6f));
		rllpSolvedImage.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		rllpSolvedImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rllpSolvedImage.topMargin=Utils.convertDipToPixels(5,getApplicationContext());
		imgSolvedPuzzle.setLayoutParams(rllpSolvedImage);

		((RelativeLayout.LayoutParams)llTimerLeaderboardHolder.getLayoutParams()).addRule(RelativeLayout.BELOW,R.id.imgSolvedPuzzle);
		((RelativeLayout.LayoutParams)llTimerLeaderboardHolder.getLayoutParams()).topMargin=Utils.convertDipToPixels(5,getApplicationContext());
		
		rlNativeItemRoot.setVisibility(View.VISIBLE);
		imgSolvedPuzzle.setVisibility(View.VISIBLE);
		llTimerLeaderboardHolder.setVisibility(View.VISIBLE);
		
		rlNativeItemRoot.animate().alpha(1).setDuration(500);
		imgSolvedPuzzle.animate().alpha(1).setDuration(500);
		llTimerLeaderboardHolder.animate().alpha(1).setDuration(500);
		
		// Clears any listener left on the image's shared animator, so it is not called when this
		// fade ends.
		imgSolvedPuzzle.animate().setListener(null);
		
		RelativeLayout.LayoutParams rllpContinueButton=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllpContinueButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		rllpContinueButton.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		// Screens strictly larger than 6 inches get a 20dp bottom margin; all others, including
		// exactly 6 inches, get 5dp.
		rllpContinueButton.setMargins(0, 0, 0, Utils.convertDipToPixels(UIApplication.screenInches>6?20:5,getApplicationContext()));
		rlContinueButtonHolder.setLayoutParams(rllpContinueButton);

		((RelativeLayout.LayoutParams)rlNativeAdsPagerHolder.getLayoutParams()).addRule(RelativeLayout.BELOW,R.id.llTimerLeaderboardHolder);
		((RelativeLayout.LayoutParams)rlNativeAdsPagerHolder.getLayoutParams()).addRule(RelativeLayout.ABOVE,R.id.rlContinueButtonHolder);
		((RelativeLayout.LayoutParams)rlNativeAdsPagerHolder.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
	}

	private void showRateDialog()
	{
			// The dialog takes the app preferences plus the localized rating and feedback strings,
			// and it is shown as soon as it is built.
			final RaterDialog mRater = new RaterDialog(this,UIApplication.prefs,24,2,4,
						getString(R.string.ratePopupMessage),
						getString(R.string.ratingError),
						getString(R.string.feedbackSubject),
						getString(R.string.feedbackMail),
						getString(R.string.feedbackPopupMessage),
						getString(R.string.feedbackDialogSubject),
						getString(R.string.feedbackPopupYesButton),
						getString(R.string.feedbackPopupNoButton),
						getString(R.string.writeFeedbackText),
						getString(R.string.feedbackError)
						);

		mRater.show();	
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			// All five share buttons share one file name and pass false for saving. Only the
			// gallery button uses the puzzle's name and passes true.
			case R.id.btnFbShare:
			case R.id.btnTwitterShare:
			case R.id.btnInstagramShare:
			case R.id.btnGooglePlusShare:
			case R.id.btnNativeShare:
				manageImage(this,v.getId(), sharableImage, Constants.SHARED_IMAGE_NAME, false);
				break;
			case R.id.btnSaveToGallery:
				manageImage(this,v.getId(), sharableImage, UIApplication.currentSelectedPuzzle.name, true);
				break;
			case R.id.btnContinue:
			{
				SoundManager.getInstance(this).playSounds(R.raw.click);
				// The overridden finish() already plays the exit animation, so the call on the
				// next line runs it a second time.
				finish();
				Utils.exitActivityAnimation(this);
				break;
			}
			case R.id.btnLeaderBoard:
			{
				// The lock is taken before the network check, so taps made during the 150 ms delay
				// or while the offline toast is showing are ignored.
				if(!leaderboardPressedLock)
				{
					leaderboardPressedLock=true;
					
					SoundManager.getInstance(this).playSounds(R.raw.click);

					if(InternetHelper.isNetworkAvailableSimple(getApplicationContext()))
					{
						View rootView=Utils.getRootViewForActivity(PuzzleSolvedActivity.this);
						
						if(rootView !=null)
						{
							// Snapshots the current screen and blurs it with a radius of 20. The
							// result is stored in a static field on ChangeNameDialog, where later
							// screens can read it without passing it along.
							ChangeNameDialog.bmpBlurredBgdImage=Utils.loadBitmapFromView(rootView);	
							
							if(ChangeNameDialog.bmpBlurredBgdImage!=null)
							{
								ChangeNameDialog.bmpBlurredBgdImage=Utils.blurImage(getApplicationContext(), ChangeNameDialog.bmpBlurredBgdImage,20);
							}
						}
					
						// The 150 ms delay lets the click sound start before LeaderboardActivity
						// opens. The lock stays set until onResume runs on return.
						new CountDownTimer(150,10) 
						{
							@Override
							public void onTick(long millisUntilFinished) 
							{

							}
							
							@Override
							public void onFinish() 
							{
								Intent i=new Intent(PuzzleSolvedActivity.this,LeaderboardActivity.class);
								startActivity(i);
							}
						}.start();
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.noInternetError), Toast.LENGTH_SHORT).show();
						// Offline, the lock is released only after 2000 ms, roughly the length of
						// the short toast.
						new CountDownTimer(2000,1000)
						{
							@Override
							public void onTick(long millisUntilFinished) {}
							
							@Override
							public void onFinish() 
							{
								leaderboardPressedLock=false;
							}
						}.start();
					}
				}
				
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Each call starts a new ShareImageTask and replaces the stored reference; a task that is
	 * still running is not cancelled.
	 */
	public void manageImage(Activity ac,int buttonID,Bitmap b, String name,boolean saveImage)
	{
		mShareImageTask =new ShareHelper.ShareImageTask(ac,buttonID,b, name,saveImage);
		
		// From API 11, execute() runs AsyncTasks one at a time on a single thread, so the thread
		// pool executor is chosen to let this task run in parallel with them.
		if (Build.VERSION.SDK_INT >= 11) 
		{
	        mShareImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    } 
		else 
		{
	        mShareImageTask.execute();
	    }

		return;
	}

	@Override
	public void bannerAvaiableForActionID(String actionID) 
	{
		// Banners are added only when the screen is taller than 480 px; on shorter screens the
		// holder is left as it is.
		if(UIApplication.screenHeight>480)
		{
			Utils.addBannerToLayout(this,(RelativeLayout) findViewById(R.id.rlAdViewHolder), actionID);
		}
		else
		{
			
		}
	}
	
	@Override
	public void bannerUnavaibleForActionID(String actionID) 
	{
		super.bannerUnavaibleForActionID(actionID);

		// Only the main banner action hides the holder; other action IDs just get the superclass
		// handling.
		if(actionID.equalsIgnoreCase(getString(R.string.cms_banner)))
		{
			findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void startInterstitialAvaiableForActionID(String actionID) 
	{
		super.startInterstitialAvaiableForActionID(actionID);

		// Forwards the interstitial state to the shared loading manager, which needs this activity
		// as its context.
		LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
	}
	
	@Override
	public void startInterstitialUnavaiableForActionID(String actionID) 
	{
		super.startInterstitialUnavaiableForActionID(actionID);

		LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
	}

	@Override
	public void cmsStarted() 
	{
		super.cmsStarted();
		// Passes whether the showLoadingAfterCMSRestart resource is "YES" and which action ID
		// marks the app start.
		LoadingManagerNEW.getInstance().cmsStarted(this,getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"),getString(R.string.cms_app_start));
	}
	
	@Override
	public void nativeAvaiableForActionID(String actionId) 
	{
		// An ad is shown only for the native action ID, when the nativesFinish flag is on, and
		// when no ad is already shown. The layout is rearranged first, and refreshNativeAd may
		// then undo it through removeNativeAd.
		if(actionId.equalsIgnoreCase(getString(R.string.cms_native)))
		{
			if(getResources().getBoolean(R.bool.nativesFinish))
			{		
				if(!nativeAdAdded)
				{
					animateNativeEnter();
					refreshNativeAd();
				}
			}
		}
	}
	
	@Override
	public void nativeDidClick(String actionId) 
	{
		super.nativeDidClick(actionId);
		
		// After a click the ad is hidden and nativeAdAdded is cleared, so a later availability
		// callback can show a new ad.
		removeNativeAd();
	}
	
	@Override
	public void onNeedConsent() 
	{
		LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
	}
	
	private void refreshNativeAd()
	{
		// Clears the root first so it never holds more than one ad view.
		rlNativeItemRoot.removeAllViews();

		CMSAd ad=CMSMain.getNativeAdForActionID(this,getString(R.string.cms_native));
		
		// With no ad, no horizontal splash link, or nativesFinish false, the layout goes back to
		// the no-ad state.
		if(ad==null || ad.splashHorizontalLink()==null || !getResources().getBoolean(R.bool.nativesFinish))
		{
			removeNativeAd();
			return;
		}
		
		LayoutInflater inflater=(LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// If the inflater is missing, the root stays empty and visible and nativeAdAdded is not
		// changed.
		if(inflater==null)return;

		View adView=inflater.inflate(R.layout.native_ad_item_small, null);
		ViewGroup v;
		
		//wrap the ad in the container type its network expects
		if(ad instanceof CMSAdFacebook)
		{
			v=new NativeAdLayout(this);
		}
		else if(ad instanceof CMSAdAdmob)
		{
			v=new UnifiedNativeAdView(this);
		}
		else
		{
			v=new RelativeLayout(this);
		}
		
		v.addView(adView);

        final RelativeLayout mediaView  = (RelativeLayout) v.findViewById(R.id.mediaContainer);
        final TextView nativeAdTitle = (TextView) v.findViewById(R.id.nativeTitle);
        final TextView nativeAdCTA = (TextView) v.findViewById(R.id.nativeCTA);
        final RelativeLayout nativeAdLabelContainer=(RelativeLayout) v.findViewById(R.id.nativeAdLabelContainer);
        final RelativeLayout nativeMustIncludeContainer=(RelativeLayout) v.findViewById(R.id.nativeMustIncludeContainer);
		
        final GradientDrawable gd=new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        if(getResources().getBoolean(R.bool.nativesFinishCtaRadius))
        {
        	final float radius=CMSHelperFunctions.convertDpToPixel(5, this);
        	// Eight values set the x and y radius of each of the four corners, all 5dp here.
        	gd.setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
        }
        gd.setColor(ContextCompat.getColor(this,R.color.nativesFinishCtaBgdColor));
        if(getResources().getBoolean(R.bool.nativesFinishCtaStroke))
        {
        	// The 3dp stroke is added only when the nativesFinishCtaStroke flag is set; otherwise
        	// the button has a plain fill.
        	gd.setStroke((int)CMSHelperFunctions.convertDpToPixel(3, this), ContextCompat.getColor(this,R.color.nativesFinishCtaStrokeColor));
        }
        nativeAdCTA.setBackground(gd);

        nativeAdCTA.setTextColor(ContextCompat.getColor(this,R.color.nativesFinishCtaTextColor));
        nativeAdTitle.setTextColor(ContextCompat.getColor(this,R.color.nativesFinishTitleColor));
        v.setBackgroundColor(ContextCompat.getColor(this,R.color.nativesFinishBgdColor));
        
        // The title, call-to-action and media view are passed as the clickable areas of the ad.
        List<View> nativeClickableViews=new ArrayList<View>();
        nativeClickableViews.add(nativeAdTitle);
        nativeClickableViews.add(nativeAdCTA);
        nativeClickableViews.add(mediaView);
        ad.prepareNativeAdView(this, v, null, mediaView, nativeAdTitle, nativeAdCTA, nativeAdLabelContainer,nativeMustIncludeContainer,nativeClickableViews);

        rlNativeItemRoot.addView(v);
        
        // The ad is reported as used only after it has been attached to the screen.
        CMSMain.nativeAdUsed(PuzzleSolvedActivity.this, ad.getAdID());

        nativeAdAdded=true; 
	}
	
	/**
	 * Undoes a native ad: clears the flag, hides the container and gives the image back its
	 * full-size params. Other layout rules set in animateNativeEnter stay in place.
	 */
	private void removeNativeAd()
	{
		nativeAdAdded=false; 
		rlNativeItemRoot.setVisibility(View.GONE);
		imgSolvedPuzzle.setLayoutParams(rllpImageSolvedPuzzle);
	}
	
	@Override
	public void onResume() 
	{
		// Cleared before super.onResume(), so returning from the leaderboard makes the button work
		// again.
		leaderboardPressedLock=false;
		
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();

		LoadingManagerNEW.getInstance().onPause(this);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// A finishing activity keeps its ad, since its views are about to go; otherwise CMSMain
		// decides whether the ad is dropped while the screen is hidden.
		if(!this.isFinishing() && CMSMain.shouldRemoveNativeAd())
		{
			removeNativeAd();
		}	
	}
	
	@Override
	public void takeoverADdisplayedForActionID(String actionID) 
	{
		super.takeoverADdisplayedForActionID(actionID);
	}

	@Override
	public void takeoverADhiddenForActionID(String actionID) 
	{
		super.takeoverADhiddenForActionID(actionID);
		
		// A back interstitial deferred the back press in onBackPressed, so closing that ad
		// completes it by finishing here.
		if(actionID.equalsIgnoreCase(getString(R.string.cms_back)))
		{
			finish();
		}
		else if(actionID.equalsIgnoreCase(getString(R.string.cms_finish)))
		{
			if(getString(R.string.enableRateDialog).equalsIgnoreCase("YES"))
			{
				showRateDialog();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Request 301 handles the result of saving an image. The static file field holds the path
        // that is scanned and shown; it is null after the process was recreated, so nothing is.
        if (requestCode == Constants.START_CROP_INTENT)
        {
            if (resultCode == RESULT_OK && file != null) 
            {
    			// Scanning registers the saved file in the media store so gallery apps can list
    			// it; the callback only logs the scanned path and URI.
    			MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null,new MediaScannerConnection.OnScanCompletedListener() 
    			{
    				@Override
    				public void onScanCompleted(String path, Uri uri) 
    				{
    					Log.i("ExternalStorage", "Scanned " + path + ":");
    					Log.i("ExternalStorage", "-> uri=" + uri);
    				}
    			});

    			if(file!=null)
    			{
    				if(file.getPath()!=null)
    				{
    					Toast.makeText(this, file.getPath()+"\n"+getString(R.string.successfullySavedImage),Toast.LENGTH_SHORT).show();
    				}
    			}
            } 
            else if (resultCode == RESULT_CANCELED) 
            {
                // Result codes other than OK and CANCELED, and OK with a null file, produce no
                // message.
                Toast.makeText(this, getString(R.string.savingImageCancelled),Toast.LENGTH_SHORT).show();
            }
        }
	}
	
	@Override
	public void onBackPressed() 
	{
		// If an interstitial is shown for the back action, the back press is held until
		// takeoverADhiddenForActionID finishes the activity.
		if(!CMSMain.showInterstitialForActionID(PuzzleSolvedActivity.this,getString(R.string.cms_back)))
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish()
	{
		//Call the Superclass finish()
		super.finish();
		//Then override the default exit animation
		Utils.exitActivityAnimation(this);
	}
}
