/*
 * Serves as the home screen. In master app mode it starts the CMS ad and consent layer, parses the
 * categories XML on a background task and shows the categories in a three-column grid with
 * full-width ad slots mixed in. Outside master mode it opens PuzzlesActivity with the category
 * from resources and finishes. The parse task's result code picks one of three outcomes: build the
 * grid, show a toast and finish, or offer a retry dialog. The grid, its span lookup, its spacing
 * decoration and the native-ad helpers all share mData and nativePositions, and CMS callbacks swap
 * the ad slots between empty and native items.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.CMSFragmentActivity;
import com.cms.CMSMain;
import com.drmanager.helpers.DRManager;
import com.facebook.ads.AdSettings;
import com.renrimex.adapters.AdapterWithNative;
import com.renrimex.adapters.CustomRecyclerAdapter;
import com.renrimex.adapters.GridSpacingItemDecoration;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;
import com.renrimex.models.PuzzleMode;
import com.renrimex.parsers.CategoriesParser;

import java.util.ArrayList;

/**
 * Opens PuzzlesActivity when the adapter reports a tapped category, and receives ad and consent
 * events from the CMS base activity.
 */
public class MainActivity extends CMSFragmentActivity implements CustomRecyclerAdapter.ICategorySelected{

	/**
	 * Shown when parsing returns zero or a negative code other than -54. Retry starts a fresh
	 * ParseXMLTask, and Cancel finishes the activity.
	 */
	AlertDialog errorDialog;
	/**
	 * The first flag is set only when the user cancels the loading dialog. The second is true
	 * between onResume and onStop.
	 */
	boolean fillingListTaskCancelled,isInActivity;
	/**
	 * Shown in onPreExecute and dismissed 200 ms after onPostExecute. Cancelling it also cancels
	 * the task and closes the activity.
	 */
	ProgressDialog loading;	
	TextView txtPrivacyPolicy,  txtWithdrawConsent;	
	Intent 	intent;

	
	
	/**
	 * Holds the categories with placeholder items inserted at the ad slots. Its indices are the
	 * adapter positions.
	 */
	ArrayList<Object> mData = new ArrayList<>();
	/**
	 * Runs parallel to mData: each Category gets its index among categories only, and each slot
	 * gets -1. For example, [Cat, Cat, Cat, Empty, Cat] gives [0, 1, 2, -1, 3].
	 */
	ArrayList<Integer> itemRealPositions = new ArrayList<>();

	CustomRecyclerAdapter mAdapter;
	/**
	 * A new instance is created for every run, because an AsyncTask instance can execute only
	 * once.
	 */
	ParseXMLTask mParseXMLTask;
	RecyclerView rvContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		init();
	}
	
	/**
	 * Executes the task in a way that is compatible with old and new versions of the Android operating system.
	 * @param mTask task to execute, ignored when null
	 */
	void handleTaskExecution(AsyncTask<Void, Void, Integer> mTask){
		if (mTask != null) {
               // From Honeycomb on, plain execute() runs tasks one after another, so the thread
               // pool is named here to run this task in parallel with other AsyncTasks.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                       mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
               }else{
                   	   mTask.execute();
               }
       	}
	}
	
	public void init(){

		// Registers these device ids so the ad library serves test ads on them.
		AdSettings.addTestDevice("11b4581a40a425e99db9f048ea4a5102");
	    AdSettings.addTestDevice("ea3435310b262546221f26d9ab416fbd");
		AdSettings.addTestDevice("76df9128831ff8c8b4d00f2f90bf6886");
		AdSettings.addTestDevice("baefa78724a0acb35090d528fc5e78c7");
		AdSettings.addTestDevice("27894c0d3a9c697dd3098d47f55f29c5");
		AdSettings.addTestDevice("71ebce25dbdf2c292bf3f95c55dba6d1");
		AdSettings.addTestDevice("462e8fcf225535ba78b276c85c6996f1");
		AdSettings.addTestDevice("7a18a7444182741f9a62958fcfefb9a6");
		AdSettings.addTestDevice("2837b9490bad6bbe48144b042bfc3374");

		AdSettings.addTestDevice("ff1b804238a9890d41365b3f5786440f");
		AdSettings.addTestDevice("176915b5d196c78be2331bba2de14a54");
		AdSettings.addTestDevice("cb5f3cd797ff5887313100d20203cd6b");
		AdSettings.addTestDevice("9facaa5e253c42d95907627fd25ac486");
		AdSettings.addTestDevice("793fb12933d68f6b8fcc6418c92dc1d6");
		AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");
		AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
		AdSettings.addTestDevice("a9292df367acb4194da872bdd918280c");
		AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");


		
		// The two CMS flags come from string resources and count as on only when they equal "YES",
		// ignoring case.
		if (UIApplication.MASTER_APP_MODE) {
			CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"),getString(R.string.crossPromotion).equalsIgnoreCase("YES"));
			LoadingManagerNEW.getInstance().onCreate(this);
		}

		// In slide mode the puzzle view is removed from the layout.
		if (UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) {
			findViewById(R.id.puzzle).setVisibility(View.GONE);
		}
				
  	  	Utils.darkSoftKey(this);
		
		/*Withdraw consent*/
		txtWithdrawConsent = (TextView)findViewById(R.id.txtWithdrawConsent);
		// OR-ing in the flag keeps the paint flags the view already has.
		txtWithdrawConsent.setPaintFlags(txtWithdrawConsent.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		txtWithdrawConsent.setTextColor(ContextCompat.getColor(this,R.color.privacyPolicyTextColorHome));
		// Stays hidden until optionsReady decides whether withdrawing consent applies.
		txtWithdrawConsent.setVisibility(View.GONE);
		
		/*Privacy Policy*/
		txtPrivacyPolicy = (TextView) findViewById(R.id.txtPrivacyPolicy);
		txtPrivacyPolicy.setPaintFlags(txtPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		txtPrivacyPolicy.setTextColor(ContextCompat.getColor(this,R.color.privacyPolicyTextColorHome));		
		txtPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				String url = getString(R.string.privacyPolicyUrl);				
		        // An empty URL does nothing. Any exception from starting the browser, such as no
		        // app handling the link, is swallowed.
		        if (url != null && url.length()>0) {
		        	try {
		        		  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						  MainActivity.this.startActivity(browserIntent);	
		        	} catch (Exception e) { }		        
		        }
			}
		});

		/* Puzzles List */
		rvContent = (RecyclerView) findViewById(R.id.rvContent);
				
		/* Error message dialog */
		errorDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.noInternetError)).setPositiveButton(getString(R.string.dialogRetry),
				new DialogInterface.OnClickListener() {
					// Retries with a new task object, since the failed one cannot be executed
					// again.
					public void onClick(DialogInterface dialog, int which) {
											
						mParseXMLTask = new ParseXMLTask(getApplicationContext());
						handleTaskExecution(mParseXMLTask);
					}
				})
				.setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();

		// Touching outside does not close the dialog, so the user must choose Retry or Cancel.
		errorDialog.setCanceledOnTouchOutside(false);

		/* Loading dialog */
		loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.txtLoading));
		loading.setCanceledOnTouchOutside(false);
		// With touch-outside disabled, this runs on the back button. It marks and cancels a
		// running parse and then closes the screen.
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mParseXMLTask != null) {
					if (!mParseXMLTask.isCancelled()) {
						fillingListTaskCancelled = true;
						mParseXMLTask.cancel(true);
					}
				}
				finish();
			}
		});
		
		// Converts the bonusTime resource from ticks to milliseconds. For example, 30 ticks with a
		// 1000 ms tick would give 30000 ms.
		int bonusTimeRewardMillis = getResources().getInteger(R.integer.bonusTime) * Constants.TICK_IN_MILLISEC;
		DRManager.getInstance().initDRManager(this, -1, bonusTimeRewardMillis , R.drawable.ic_launcher, getString(R.string.notificationTitle),getString(R.string.notificationMessage), getString(R.string.notificationMessage), R.raw.reward_ready);


		
		// In non-master mode the task is created but never run.
		mParseXMLTask = new ParseXMLTask(getApplicationContext());
		
		if (UIApplication.MASTER_APP_MODE) {
			handleTaskExecution(mParseXMLTask);	
		}else {
			// Forwards straight to the puzzles screen with the category from resources, then
			// finishes so Back does not return here.
			intent = new Intent(this, PuzzlesActivity.class);
			intent.putExtra("selectedCategory", getString(R.string.category));
			startActivity(intent);
			finish();
		}	
	}

	@Override
	public void bannerAvaiableForActionID(String ActionID) {	
		Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder),ActionID);	
	}

	@Override
	public void bannerUnavaibleForActionID(String ActionID) {
		super.bannerUnavaibleForActionID(ActionID);	
		// Hides the banner holder only for the home banner action id. Other ids leave it as it is.
		if (ActionID.equalsIgnoreCase(getString(R.string.cms_banner))) {
			findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
		}	
	}

	@Override
	public void videoRewardedForActionID(String actionID) {
		super.videoRewardedForActionID(actionID);
		// Grants the fixed hint reward for a fully watched video.
		Utils.addRewardHints(this, true, Constants.WATCH_VIDEO_REWARD_HINTS);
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
	public void cmsStarted() {
		super.cmsStarted();
		// Whether loading shows after a CMS restart is read from a "YES" string resource.
		LoadingManagerNEW.getInstance().cmsStarted(this, getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));	
	}

	@Override
	public void nativeDidClick(String actionID) {
		super.nativeDidClick(actionID);
		// A clicked native ad turns every ad slot back into an empty item.
		removeNativeAds();
	}
	
	@Override
	public void nativeAvaiableForActionID(String ActionID) {	
		super.nativeAvaiableForActionID(ActionID);
		if(ActionID.equalsIgnoreCase(getString(R.string.cms_native))) {
			// Refreshes only when home natives are enabled in resources and not every slot already
			// holds a native item.
			if (getResources().getBoolean(R.bool.nativesHome) && !nativeAdAdded()) {	
				refreshNativeAds();
			}
		}
	}


	@Override
	public void onCategorySelected(String category) {
		intent = new Intent(this, PuzzlesActivity.class);
		intent.putExtra("selectedCategory", category);
		startActivity(intent);	
		// Plays the transition animation after starting PuzzlesActivity.
		Utils.startActivityAnimation(this);
	}
	
	@Override
	public void optionsReady() {
		super.optionsReady();
		// The withdraw link and its click handler are set only once the CMS options are known.
		if(CMSMain.shouldShowWithdraw()) {
			txtWithdrawConsent.setVisibility(View.VISIBLE);
			txtWithdrawConsent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LoadingManagerNEW.getInstance().withdrawConsent(MainActivity.this, MainActivity.this);
				}
			});
		} else {
			txtWithdrawConsent.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onStop, so the flag reflects whether the screen is visible.
		isInActivity = true;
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
	public void onStop() {
		super.onStop();
		isInActivity = false;
		// When the screen is only going to the background, not finishing, and the CMS asks for it,
		// the ad slots are emptied.
		if(!isFinishing() && CMSMain.shouldRemoveNativeAd()) {
			removeNativeAds();	
		}
	}
	
	@Override
	public void onBackPressed() {
		// If an exit interstitial is shown, Back is consumed here, and the activity finishes later
		// when the ad is hidden.
		if (!CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit))) {
			super.onBackPressed();
		}
	}

	@Override
	public void takeoverADhiddenForActionID(String actionID) {
		super.takeoverADhiddenForActionID(actionID);
		// Completes the deferred exit once the app-exit ad closes.
		if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit))) {
			finish();
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("puzzle_logic", "onDestroy()");
	}
	
	
	/**
	 * This parser parse xml file and get all categories from it.
	 * 
	 */
	public class ParseXMLTask extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * The application context that the constructors receive. It is used by the parser and for
		 * the error toast.
		 */
		Context context;
		
		public ParseXMLTask(Context context){
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			// Showing is skipped while the activity is finishing, so no dialog opens on a closing
			// window.
			if (!MainActivity.this.isFinishing() && loading != null && !loading.isShowing()) {
				loading.show();
			}			
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			// If the parser throws, the result stays 0, which leads to the retry dialog.
			int errorCode = 0; 
				try {
					errorCode = new CategoriesParser().parseXML(context);
				} catch (Exception e) {
					e.printStackTrace();
				}		
			return errorCode;
		}

		@Override
		protected void onPostExecute(Integer errorCode) {
			// Dismissal is delayed by 200 ms with 100 ms ticks. onTick does nothing, and only
			// onFinish dismisses the dialog.
			new CountDownTimer(200, 100) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
				}
			}.start();

			// Positive codes mean success. If the category list is then null or empty, the grid is
			// left unchanged.
			if (errorCode > 0) {
				
				if (UIApplication.listOfAllCategories!=null&&UIApplication.listOfAllCategories.size()>0) {
					
					nativePositions.clear();
					mData.clear();
					itemRealPositions.clear();
					mData.addAll(UIApplication.listOfAllCategories);
					// Slot 3 is always listed. Counter starts at 1 when i is 4 and adds a slot at
					// every multiple of 16, so for 40 categories the slots are 3, 19 and 35.
					nativePositions.add(3);
					for(int i = 4, counter = 1; i <= UIApplication.listOfAllCategories.size(); i++, counter++){
						if(counter % 16 == 0){
							nativePositions.add(i);
						}
					}
					// Slots are inserted in ascending order, so each index refers to the list
					// after the earlier inserts. With 20 categories, inserting at 3 gives 21
					// items, and 19 < 21 adds a second slot. A slot at or past the current size is
					// not inserted, but it stays in nativePositions.
					for (int i = 0; i < nativePositions.size(); i++) {
						if (nativePositions.get(i)<mData.size()) {
							mData.add(nativePositions.get(i),new AdapterWithNative.EmptyItem());
						}
					}
					
					int realPosition = 0;
					// Builds itemRealPositions from the finished mData, after every slot has been
					// inserted.
					for (int i = 0; i < mData.size(); ++i) {
						if (mData.get(i)instanceof Category) {
							itemRealPositions.add(realPosition);
							++realPosition;
						} else {
							itemRealPositions.add(-1);
						}
					}					
					// The grid has three columns. An ad or empty slot spans the whole row, and a
					// category takes one cell.
					GridLayoutManager mGridLayoutManager= new GridLayoutManager(getApplicationContext(), 3);
					mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
					{
						@Override
						public int getSpanSize(int position)
						{
							if (mData.get(position) instanceof AdapterWithNative.NativeAdItem || mData.get(position) instanceof AdapterWithNative.EmptyItem) {
								return 3;
							}
							return 1;
						}
					});
					
					rvContent.setLayoutManager(mGridLayoutManager);	
					AdapterWithNative.NativeAdSettings settings = new AdapterWithNative.NativeAdSettings();
					settings.setBgdColor(ContextCompat.getColor(MainActivity.this,R.color.nativesHomeBgdColor));
					settings.setCtaBgdColor(ContextCompat.getColor(MainActivity.this,R.color.nativesHomeCtaBgdColor));
					settings.setCtaStrokeColor(ContextCompat.getColor(MainActivity.this,R.color.nativesHomeCtaStrokeColor));
					settings.setCtaTextColor(ContextCompat.getColor(MainActivity.this,R.color.nativesHomeCtaTextColor));
					settings.setTitleColor(ContextCompat.getColor(MainActivity.this,R.color.nativesHomeTitleColor));
					settings.setRadius(getResources().getBoolean(R.bool.nativesHomeCtaRadius));
					settings.setStroke(getResources().getBoolean(R.bool.nativesHomeCtaStroke));	
					// The adapter learns whether the data came from the integrated XML by
					// comparing the result code with PARSE_FROM_INTEGRATED_RESULT.
					mAdapter = new CustomRecyclerAdapter(MainActivity.this, mData, settings, true, errorCode == Constants.PARSE_FROM_INTEGRATED_RESULT, true);	
					rvContent.setAdapter(mAdapter);	
					rvContent.setHasFixedSize(true);			
					// The decoration receives itemRealPositions and mData so it can space cells by
					// category index and skip the full-width slots.
					rvContent.addItemDecoration(new GridSpacingItemDecoration(3, UIApplication.gridCellSpacing, false, 0, itemRealPositions, mData));	
				}
				
			} else if (errorCode == -54) {
				// The parser's -54 code shows a fixed message and closes the screen.
				Toast.makeText(context,"XML nema definisane puzzle, los identity ili struktura XML-a", Toast.LENGTH_LONG).show();
				finish();
			} else if (errorDialog != null && !errorDialog.isShowing()) {
				// Covers zero and every other negative code, and the dialog is not reopened if it
				// is already showing.
				errorDialog.show();
			}
		}
		
	}
	
	
	/**
	 * Lists the mData indices meant for ad slots. It is rebuilt on each successful parse and read
	 * by the native-ad helpers below.
	 */
	ArrayList<Integer> nativePositions = new ArrayList<>();
	
	/**
	 * Returns true when the number of NativeAdItem entries equals the number of slots. Before the
	 * grid is built both are 0, so this returns true and no refresh starts.
	 */
	private boolean nativeAdAdded() {
		int nativeAds = 0;		
		for(int i = 0; i < mData.size(); i++){
			if(mData.get(i) instanceof AdapterWithNative.NativeAdItem){
				nativeAds++;
			}
		}
		if(nativeAds == nativePositions.size()) return true;
		
		
		return false;
	}
	
	/**
	 * After 250 ms on a Handler created on the calling thread, every in-range slot becomes a new
	 * NativeAdItem, and the whole adapter is notified.
	 */
	private void refreshNativeAds() {
		
		Handler h = new Handler();								
		h.postDelayed(new Runnable() {						
			public void run()
			{	
				for(int i = 0; i < nativePositions.size(); i++){
					if(mData.size() > nativePositions.get(i))
					mData.set(nativePositions.get(i), new AdapterWithNative.NativeAdItem());
				}
				if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
			}
		}, 250);
	}
	
	/**
	 * The reverse of refreshNativeAds: every in-range slot becomes an EmptyItem at once, and any
	 * exception from notifying the adapter is ignored.
	 */
	private void removeNativeAds() {
		
		for(int i = 0; i < nativePositions.size(); i++){
			if(mData.size() > nativePositions.get(i))
			mData.set(nativePositions.get(i), new AdapterWithNative.EmptyItem());
		}
		if(mAdapter != null){
			try{
				mAdapter.notifyDataSetChanged();	
			}catch(Exception ex){}			
		}
		
	}
	

}
