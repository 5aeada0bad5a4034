/*
 * Shows one category's puzzles as a three-column grid, with full-width native-ad rows placed at
 * fixed positions, and forwards the CMS ad, consent and loading callbacks. onCreate calls init,
 * which sizes grid cells, registers this activity as a static puzzle listener, builds the two
 * dialogs and calls loadContent. loadContent starts a timer that waits for native ads or a timeout
 * and then calls handleXMLParsing, which runs ParsePuzzlesTask. The task fills the shared
 * UIApplication.listOfPuzzles and listOfItems in the background, then builds mData,
 * nativePositions and itemRealPositions on the main thread and attaches the adapter. Those three
 * lists are shared with the ad helpers and the span lookup, so all of them index the same mData
 * rows.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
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

import com.cms.CMSFragmentActivity;
import com.cms.CMSMain;
import com.cms.models.ads.CMSAd;
import com.drmanager.helpers.DRManager;
import com.renrimex.adapters.AdapterWithNative;
import com.renrimex.adapters.CustomRecyclerAdapter;
import com.renrimex.adapters.GridSpacingItemDecoration;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;
import com.renrimex.parsers.PuzzlesParser;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;
import java.util.ArrayList;

public class PuzzlesActivity extends CMSFragmentActivity implements LevelSetupActivity.IPuzzleStateChanged, PuzzleGame.IOnPuzzleUnlocked {
    RecyclerView rvContent;
    /**
     * Current background parse. The loading dialog's cancel listener uses it to stop the parse
     * before the activity finishes.
     */
    ParsePuzzlesTask mParseXMLTask;
    /**
     * True between onResume and onStop. onPreExecute only shows the loading dialog while this is
     * set.
     */
    boolean isInActivity;
    /**
     * Built once in init. Retry calls loadContent again; Cancel, or cancelling the dialog,
     * finishes the activity.
     */
    AlertDialog errorDialog;
    ProgressDialog loading;
    String currentPuzzleCategory;
    TextView txtWithdrawConsent;
    TextView txtPrivacyPolicy;

    /**
     * Rows the adapter shows: Item puzzle rows mixed with NativeAdItem or EmptyItem rows. Every
     * index in nativePositions and itemRealPositions refers to this list.
     */
    ArrayList<Object> mData = new ArrayList<>();
    /**
     * Parallel to mData. Each puzzle row holds its ordinal among puzzle rows, and each ad row
     * holds -1. For example, with an ad at 3 it reads 0, 1, 2, -1, 3, 4.
     */
    ArrayList<Integer> itemRealPositions = new ArrayList<>();
    CustomRecyclerAdapter customRecyclerAdapter;

    /**
     * Set once a parse has been started for the current load. Both the tick and the finish
     * callbacks check it, so a single load parses only once.
     */
    boolean fillingListOnCreateStarted;
    /**
     * Raised when the user cancels loading. doInBackground reads it to return -5, and it is reset
     * in onCancelled or on that early return.
     */
    boolean fillingListTaskCancelled;
    boolean isMasterAppFilled;

    //region native ads related fields
    ArrayList<Integer> nativePositions = new ArrayList<>();
    /**
     * Waits for native ads before the list is parsed. Each load cancels and replaces the previous
     * timer.
     */
    CountDownTimer checkForNativeAdsTimer;
    ArrayList<CMSAd> localListOfNativeAds;
    ArrayList<CMSAd> originalListOfNativeAds;
    /**
     * Reset to false by every loadContent call. onResume rebuilds the adapter only when it is
     * true.
     */
    boolean alreadyFilledWithNativeAds;
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passes a time equal to the bonusTime integer resource multiplied by
        // Constants.TICK_IN_MILLISEC, along with the launcher icon, the notification texts and the
        // reward-ready sound.
        DRManager.getInstance().initDRManager(this, -1, getResources().getInteger(R.integer.bonusTime) * Constants.TICK_IN_MILLISEC,
                R.drawable.ic_launcher, getString(R.string.notificationTitle), getString(R.string.notificationMessage),
                getString(R.string.notificationMessage), R.raw.reward_ready);

        // Has to run after setContentView, because init looks up views by id.
        init();
    }

    public void init() {
        // Only a screen outside the 6–10 inch range whose height is between 901 and 1280 gets 90.
        // Every other case keeps 85.
        int factorForCellSize = 85;
        if (UIApplication.screenInches >= 6 && UIApplication.screenInches < 10) {
            factorForCellSize = 85;
        } else if (UIApplication.screenInches >= 10 || UIApplication.screenInches < 6) {
            if (UIApplication.screenHeight <= 900) {
                factorForCellSize = 85;
            } else if (UIApplication.screenHeight > 900 && UIApplication.screenHeight <= 1280) {
                factorForCellSize = 90;
            } else {
                factorForCellSize = 85;
            }
        }

        // Cells are square, with a side equal to that percentage of the screen width, using
        // integer division. For example, 720 * 90 / 100 gives a 648 x 648 target.
        UIApplication.targetSize = new ImageSize(UIApplication.screenWidth * factorForCellSize / 100, UIApplication.screenWidth * factorForCellSize / 100);

        // Static hooks, so other screens can report unlock and state changes back here. onDestroy
        // clears them only if they still point at this instance.
        PuzzleGame.onPuzzleUnlockedListener = this;
        LevelSetupActivity.puzzleStateChanged = this;

        rvContent = (RecyclerView) findViewById(R.id.rvContent);


        Intent intent = getIntent();
        // Category from the launching intent. It filters the bundled assets in master mode and is
        // always passed to the XML parser.
        currentPuzzleCategory = intent.getStringExtra("selectedCategory");

        // Outside master mode, this starts the CMS and the loading manager and sets up the privacy
        // and withdraw links. In master mode both links are simply hidden.
        if (!UIApplication.MASTER_APP_MODE) {
            CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"), getString(R.string.crossPromotion).equalsIgnoreCase("YES"));

            LoadingManagerNEW.getInstance().onCreate(this);

            txtWithdrawConsent = (TextView) findViewById(R.id.txtWithdrawConsent);
            txtWithdrawConsent.setPaintFlags(txtWithdrawConsent.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
            txtWithdrawConsent.setTextColor(ContextCompat.getColor(this, R.color.privacyPolicyTextColorHome));
            // Withdraw stays hidden until optionsReady decides whether the CMS wants it shown.
            txtWithdrawConsent.setVisibility(View.GONE);

            txtPrivacyPolicy = (TextView) findViewById(R.id.txtPrivacyPolicy);
            txtPrivacyPolicy.setPaintFlags(txtPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtPrivacyPolicy.setTextColor(ContextCompat.getColor(this, R.color.privacyPolicyTextColorHome));
            txtPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = getString(R.string.privacyPolicyUrl);
                    // Opens the privacy URL only if the resource is non-empty. Any exception from
                    // startActivity, such as no app able to view the link, is swallowed.
                    if (url != null && url.length() > 0) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } catch (Exception e) {

                        }
                    }
                }
            });
        } else {
            findViewById(R.id.txtPrivacyPolicy).setVisibility(View.GONE);
            findViewById(R.id.txtWithdrawConsent).setVisibility(View.GONE);
        }

        // Slide mode hides the view with the puzzle id.
        if (UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) {
            findViewById(R.id.puzzle).setVisibility(View.GONE);
        }


        errorDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.noInternetError))
                .setPositiveButton(getString(R.string.dialogRetry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadContent();
                    }
                }).setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();

        // Touching outside cannot dismiss the dialog, so only its buttons or Back can close it.
        errorDialog.setCanceledOnTouchOutside(false);

        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.txtLoading));

        loading.setCanceledOnTouchOutside(false);

        // Cancelling the loading dialog sets the cancel flag before cancelling the task. If
        // doInBackground has not started its work yet, it returns -5 instead of parsing.
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mParseXMLTask != null && !mParseXMLTask.isCancelled()) {
                    fillingListTaskCancelled = true;
                    mParseXMLTask.cancel(true);
                }
                finish();
            }
        });

        loadContent();
    }

    /**
     * Clears both flags so this call can start a fresh parse. Retry from the error dialog also
     * comes through here.
     */
    void loadContent() {
        alreadyFilledWithNativeAds = false;
        fillingListOnCreateStarted = false;

        // Nothing is scheduled if the loading dialog was never built.
        if (loading != null) {
            if (!isFinishing() && !loading.isShowing()) {
                loading.show();
            }

            if (checkForNativeAdsTimer != null) {
                checkForNativeAdsTimer.cancel();
            }

            checkForNativeAdsTimer = null;

            // Waits 8000 ms when home natives are enabled, or 2000 ms in master mode, and 0 when
            // they are disabled. Ticks are every 100 ms.
            long checkTime = 0;
            if (getResources().getBoolean(R.bool.nativesHome)) {
                checkTime = 8000;
                if (UIApplication.MASTER_APP_MODE) {
                    checkTime = 2000;
                }
            }

            checkForNativeAdsTimer = new CountDownTimer(checkTime, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Parsing starts early once the ad rows in mData match nativePositions in
                    // number. On a first load both are empty, so 0 equals 0 and nativeAdAdded
                    // already reports true.
                    if (nativeAdAdded()) {
                        cancel();
                        if (!fillingListOnCreateStarted) {
                            handleXMLParsing();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    if (!fillingListOnCreateStarted) {
                        handleXMLParsing();
                    }
                }
            }.start();

        }
    }

    void handleXMLParsing() {
        // Set before the task is created, so a later tick or onFinish of the same timer cannot
        // start a second parse.
        fillingListOnCreateStarted = true;

        mParseXMLTask = new ParsePuzzlesTask(getApplicationContext());

        // From Honeycomb on, the task runs on the shared thread pool so it runs in parallel with
        // other AsyncTasks. Older versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mParseXMLTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mParseXMLTask.execute();
        }
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), actionID);
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        super.bannerUnavaibleForActionID(actionID);
        // The holder view is hidden only if it exists in the current layout.
        if (findViewById(R.id.rlAdViewHolder) != null) {
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
        }
    }

    @Override
    public void optionsReady() {
        super.optionsReady();

        // txtWithdrawConsent is only looked up outside master mode, and the same check guards its
        // use here.
        if (!UIApplication.MASTER_APP_MODE) {
            if (CMSMain.shouldShowWithdraw()) {
                txtWithdrawConsent.setVisibility(View.VISIBLE);

                txtWithdrawConsent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Consent withdrawal is handed to the loading manager, with this activity
                        // passed in both of its roles.
                        LoadingManagerNEW.getInstance().withdrawConsent(PuzzlesActivity.this, PuzzlesActivity.this);
                    }
                });
            } else {
                txtWithdrawConsent.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);

        // Interstitial readiness is forwarded so the loading manager can continue its own flow.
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

        // The YES/NO string resource decides whether the loading manager shows loading again after
        // a CMS restart.
        LoadingManagerNEW.getInstance().cmsStarted(this, getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));
    }

    @Override
    public void nativeDidClick(String actionID) {
        super.nativeDidClick(actionID);

        // After a click, every ad row becomes an EmptyItem. The row keeps its full-width slot, so
        // puzzle positions do not move.
        removeNativeAds();
    }

    @Override
    public void videoRewardedForActionID(String actionID) {
        super.videoRewardedForActionID(actionID);

        // A watched rewarded video grants Constants.WATCH_VIDEO_REWARD_HINTS hints.
        Utils.addRewardHints(this, true, Constants.WATCH_VIDEO_REWARD_HINTS);
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        // Only the cms_native action counts, and only when category natives are enabled. Because
        // removeNativeAds leaves no NativeAdItem rows, a new ad after a removal fails the count
        // and gets refreshed.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_native)) && getResources().getBoolean(R.bool.nativesCategory)) {
            if (!nativeAdAdded()) {
                refreshNativeAds();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isInActivity = true;

        // When this flag is set, the saved ad list is cleared and a new adapter with the same
        // settings is attached over the current mData.
        if (alreadyFilledWithNativeAds) {
            if (originalListOfNativeAds != null && originalListOfNativeAds.size() > 0) {
                originalListOfNativeAds.clear();
            }

            AdapterWithNative.NativeAdSettings nativeAdSettings = new AdapterWithNative.NativeAdSettings();
            nativeAdSettings.setBgdColor(ContextCompat.getColor(this, R.color.nativesCategoryBgdColor));
            nativeAdSettings.setCtaBgdColor(ContextCompat.getColor(this, R.color.nativesCategoryCtaBgdColor));
            nativeAdSettings.setCtaStrokeColor(ContextCompat.getColor(this, R.color.nativesCategoryCtaStrokeColor));
            nativeAdSettings.setCtaTextColor(ContextCompat.getColor(this, R.color.nativesCategoryCtaTextColor));
            nativeAdSettings.setTitleColor(ContextCompat.getColor(this, R.color.nativesCategoryTitleColor));
            nativeAdSettings.setRadius(getResources().getBoolean(R.bool.nativesCategoryCtaRadius));
            nativeAdSettings.setStroke(getResources().getBoolean(R.bool.nativesCategoryCtaStroke));
            customRecyclerAdapter = new CustomRecyclerAdapter(this, mData, nativeAdSettings, true, false, false);
            rvContent.setAdapter(customRecyclerAdapter);
            customRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNeedConsent() {
        LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
    }

    @Override
    public void onPause() {
        super.onPause();

        LoadingManagerNEW.getInstance().onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        isInActivity = false;

        // The CMS decides whether ads are cleared when the screen is left. The check is skipped
        // when the activity is finishing.
        if (!isFinishing() && CMSMain.shouldRemoveNativeAd()) {
            removeNativeAds();
        }
    }

    @Override
    public void onBackPressed() {
        // Master mode tries the back interstitial, and standalone mode tries the exit
        // interstitial. If none is shown, the activity finishes at once; otherwise
        // takeoverADhiddenForActionID finishes it after the ad closes.
        if (UIApplication.MASTER_APP_MODE) {
            if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back))) {
                finish();
            }
        } else {
            if (!CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit))) {
                finish();
            }
        }
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);

        // Only the back or exit actions close the screen. Other takeover ads leave it open.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit)) || actionID.equalsIgnoreCase(getString(R.string.cms_back))) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static listeners are cleared only while they still point at this activity.
        if (PuzzleGame.onPuzzleUnlockedListener == this) {
            PuzzleGame.onPuzzleUnlockedListener = null;
        }
        if (LevelSetupActivity.puzzleStateChanged == this) {
            LevelSetupActivity.puzzleStateChanged = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish and only in master mode.
        if (UIApplication.MASTER_APP_MODE) {
            Utils.exitActivityAnimation(this);
        }
    }

    @Override
    public void onPuzzleStateChanged(int changedItemIndex) {
        // Finds the row whose indexInOriginList matches and refreshes only the first match, at
        // its position in mData, which counts the ad rows before it.
        if (UIApplication.listOfItems != null && UIApplication.listOfItems.size() > 0) {
            for (int i = 0; i < UIApplication.listOfItems.size(); i++) {
                if (UIApplication.listOfItems.get(i).indexInOriginList == changedItemIndex) {
                    if (customRecyclerAdapter != null) {
                        customRecyclerAdapter.notifyItemChanged(mData.indexOf(UIApplication.listOfItems.get(i)));
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onPuzzleUnlocked(int unlockedPuzzleOriginIndex) {
        if (customRecyclerAdapter != null){
            // The argument is an origin index; its row is found as on a state change, since ad
            // rows before it shift its adapter position.
            onPuzzleStateChanged(unlockedPuzzleOriginIndex);
        }
    }

    //load assets
    public void parseFromInternalMemory() {
        // The shared puzzle list is emptied first, so every parse rebuilds it from scratch.
        if (UIApplication.listOfPuzzles != null && UIApplication.listOfPuzzles.size() > 0) {
            UIApplication.listOfPuzzles.clear();
        }

        AssetManager assetManager = getResources().getAssets();
        ArrayList<PuzzleListItem> tempList = new ArrayList<>();

        int i = 0;
        try {
            // Lists the file names in the internal_puzzles asset folder. A null or empty listing
            // adds nothing.
            String[] fileList = assetManager.list("internal_puzzles");

            if (fileList != null && fileList.length > 0) {
                for (int j = 0; j < fileList.length; j++) {
                    Log.d("", fileList[j]);

                    // Keeps files without "icon" in the name that contain the category:
                    // currentPuzzleCategory in master mode, or the category string resource
                    // otherwise. If the intent extra is missing in master mode, contains(null)
                    // throws and the catch below stops the scan.
                    if (((UIApplication.MASTER_APP_MODE && !fileList[j].contains("icon") && fileList[j].contains(currentPuzzleCategory))
                            || (!UIApplication.MASTER_APP_MODE && !fileList[j].contains("icon") && fileList[j].contains(getString(R.string.category))))) {
                        // Builds the icon name by dropping the last four characters and appending
                        // "icon.jpg", so "cat_01.jpg" becomes "cat_01icon.jpg". If that asset is
                        // absent, removing the last 8 characters gives "cat_01.jpg" back, and the
                        // puzzle image serves as its own icon.
                        String iconName = fileList[j].substring(0, fileList[j].length() - 4).concat("icon.jpg");
                        if (!Utils.fileExistsInAssetFolder(this, "internal_puzzles/" + iconName)) {
                            iconName = iconName.substring(0, iconName.length() - 8).concat(".jpg");
                        }
                        // i counts only the files that were kept, so bundled puzzles get indices
                        // 0, 1, 2 in listing order.
                        tempList.add(new PuzzleListItem(i, fileList[j], Utils.resolvePuzzleURL(iconName), Utils.resolvePuzzleURL(fileList[j])));
                        i++;
                    }
                }

                if (UIApplication.listOfPuzzles == null) {
                    UIApplication.listOfPuzzles = new ArrayList<>();
                }
                // The bundled items are inserted at the front. If anything above throws, tempList
                // is never added and the shared list stays empty.
                UIApplication.listOfPuzzles.addAll(0, tempList);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Result is the parser's puzzle count, with -5 meaning the parse was cancelled before it
     * started.
     */
    public class ParsePuzzlesTask extends AsyncTask<Void, Void, Integer> {//return nr of puzzles
        Context context;

        public ParsePuzzlesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog is shown only while the activity is visible, not finishing and
            // not cancelled.
            if (!isFinishing() && isInActivity && !fillingListTaskCancelled) {
                if (loading != null && !loading.isShowing()) {
                    loading.show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the flag so that a later load is not treated as cancelled.
            fillingListTaskCancelled = false;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int nrOfParsedPuzzles = 0;
            try {
                // Checked before any work. The flag is reset and -5 is returned, and onPostExecute
                // finishes the activity on that value.
                if (fillingListTaskCancelled) {
                    fillingListTaskCancelled = false;
                    return -5;
                }

                parseFromInternalMemory();

                //parse xml
                PuzzlesParser parser = new PuzzlesParser();
                // The parser gets the application context and the category. listOfItems is rebuilt
                // only when this count is positive.
                nrOfParsedPuzzles = parser.parseXML(context, currentPuzzleCategory);


                if (nrOfParsedPuzzles > 0) {
                    UIApplication.listOfItems = new ArrayList<>();

                    int i = 0;

                    // One Item is created per entry in listOfPuzzles, bundled and parsed alike, so
                    // the loop uses the list size rather than the parser count. If anything
                    // throws, the count reached so far is returned, which is 0 if parseXML did not
                    // finish.
                    for (i = 0; i < UIApplication.listOfPuzzles.size(); i++) {
                        Item item = new Item(Constants.TYPE_PUZZLE, i);

                        UIApplication.listOfItems.add(item);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            return nrOfParsedPuzzles;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A positive result with items builds the grid; any other non -5 result shows the
            // error dialog.
            if (result > 0) {
                if (UIApplication.listOfItems != null && UIApplication.listOfItems.size() > 0) {
                    nativePositions.clear();
                    mData.clear();

                    itemRealPositions.clear();

                    mData.addAll(UIApplication.listOfItems);

                    // An ad always goes at 3, then j = i + 3 is added each time i is a multiple of
                    // 16. With 40 items, j stays below 39 and the positions are 3, 19 and 35.
                    nativePositions.add(3);

                    for (int i = 1, j = 4; j < UIApplication.listOfItems.size() - 1; i++, j++) {
                        if (i % 16 == 0) {
                            nativePositions.add(j);
                        }
                    }

                    // Positions are inserted in ascending order into the growing list, so each one
                    // already counts the earlier ads. After the ad at 3, the puzzles at 4–18 fill
                    // exactly five rows of three before the ad at 19. Positions at or beyond the
                    // list size are skipped.
                    for (int i = 0; i < nativePositions.size(); i++) {
                        if (nativePositions.get(i) < mData.size()) {
                            mData.add(nativePositions.get(i), new AdapterWithNative.NativeAdItem());
                        }
                    }

                    // Walks the finished mData once so that itemRealPositions has one entry per
                    // row.
                    int realIndex = 0;
                    for (int i = 0; i < mData.size(); i++) {
                        if (mData.get(i) instanceof Item) {
                            itemRealPositions.add(realIndex);
                            realIndex++;
                        } else {
                            itemRealPositions.add(-1);
                        }
                    }

                    int spanCount = 3; // 3 columns
                    int spacing = UIApplication.gridCellSpacing;
                    boolean includeEdge = false;


                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
                    // Ad rows, including cleared EmptyItem rows, span all 3 columns, and puzzle
                    // rows take one.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (mData.get(position) instanceof AdapterWithNative.NativeAdItem || mData.get(position) instanceof AdapterWithNative.EmptyItem) {
                                return 3;
                            }
                            return 1;
                        }
                    });

                    rvContent.setLayoutManager(gridLayoutManager);

                    AdapterWithNative.NativeAdSettings nativeAdSettings = new AdapterWithNative.NativeAdSettings();
                    nativeAdSettings.setBgdColor(ContextCompat.getColor(PuzzlesActivity.this, R.color.nativesCategoryBgdColor));
                    nativeAdSettings.setCtaBgdColor(ContextCompat.getColor(PuzzlesActivity.this, R.color.nativesCategoryCtaBgdColor));
                    nativeAdSettings.setCtaStrokeColor(ContextCompat.getColor(PuzzlesActivity.this, R.color.nativesCategoryCtaStrokeColor));
                    nativeAdSettings.setCtaTextColor(ContextCompat.getColor(PuzzlesActivity.this, R.color.nativesCategoryCtaTextColor));
                    nativeAdSettings.setTitleColor(ContextCompat.getColor(PuzzlesActivity.this, R.color.nativesCategoryTitleColor));
                    nativeAdSettings.setRadius(getResources().getBoolean(R.bool.nativesCategoryCtaRadius));
                    nativeAdSettings.setStroke(getResources().getBoolean(R.bool.nativesCategoryCtaStroke));
                    // The adapter reads mData directly, so later set calls only need a notify.
                    customRecyclerAdapter = new CustomRecyclerAdapter(PuzzlesActivity.this, mData, nativeAdSettings, true, false, false);
                    rvContent.setAdapter(customRecyclerAdapter);
                    rvContent.setHasFixedSize(true);

                    // The spacing decoration gets itemRealPositions and mData along with the 3
                    // columns and the spacing, with no edge spacing.
                    rvContent.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge, 0, itemRealPositions, mData));

                    // Both dialogs are closed once the grid is attached.
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }

                    if (errorDialog != null && errorDialog.isShowing()) {
                        errorDialog.dismiss();
                    }
                } else {
                    showErrorDialog();
                }
            } else if (result == -5) {
                // A cancelled parse ends the screen, unless it is already finishing.
                if (!isFinishing()) {
                    finish();
                }
            } else {
                showErrorDialog();
            }


            // About 200 ms later the loading dialog is dismissed on every path, including the
            // error branches that left it showing.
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
        }

        void showErrorDialog() {
            // The error dialog is shown only if it is not already visible and the activity is not
            // finishing.
            if (errorDialog != null && !errorDialog.isShowing() && !isFinishing()) {
                errorDialog.show();
            }
        }
    }


    //region native ads
    private boolean nativeAdAdded() {
        // Counts only NativeAdItem rows, so EmptyItem rows left by removeNativeAds do not count
        // toward the target.
        int adsNumber = 0;

        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) instanceof AdapterWithNative.NativeAdItem) {
                adsNumber = adsNumber + 1;
            }
        }

        // Reports whether every planned ad position currently holds an ad row.
        if (adsNumber == nativePositions.size()) {
            return true;
        }

        return false;
    }

    /**
     * After 250 ms, on a Handler bound to the calling thread's looper, each planned position gets
     * a fresh NativeAdItem. set replaces rather than inserts, so row indices and itemRealPositions
     * stay valid.
     */
    private void refreshNativeAds() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < nativePositions.size(); i++) {
                    // A position is skipped when it is past the end of mData.
                    if (mData.size() > nativePositions.get(i)) {
                        mData.set(nativePositions.get(i), new AdapterWithNative.NativeAdItem());
                    }
                }

                if (customRecyclerAdapter != null) {
                    customRecyclerAdapter.notifyDataSetChanged();
                }
            }
        }, 250);


    }

    /**
     * Clears ads in place by putting an EmptyItem at each in-range position, which keeps the list
     * length and row indices unchanged.
     */
    private void removeNativeAds() {
        for (int i = 0; i < nativePositions.size(); i++) {
            if (mData.size() > nativePositions.get(i)) {
                mData.set(nativePositions.get(i), new AdapterWithNative.EmptyItem());
            }
        }

        if (customRecyclerAdapter != null) {
            try {
                // Any exception from the adapter notify is swallowed.
                customRecyclerAdapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
        }
    }

    //endregion
}
