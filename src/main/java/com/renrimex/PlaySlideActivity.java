/*
 * Runs one sliding-puzzle game: it reads the grid size, puzzle ID and mode from the launching
 * intent, waits briefly, then builds a SlidePuzzle view from a copy of the shared puzzle bitmap.
 * Play is timed by a Chronometer whose text is copied into txtTimer. Pause, hint and shop actions
 * stop and restart that clock from UIApplication.gameElipsedTime. Static flags shared with
 * SlidePuzzle and UIApplication keep taps, dialogs and animations from overlapping. SlidePuzzle
 * reports through the IPuzzleStateChanged callbacks: onPuzzleLoaded fades the loading overlay and
 * starts the clock, and onPuzzleSolved saves the result, fades the board and shows an interstitial
 * or PuzzleSolvedActivity.
 */
package com.renrimex;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.CMSActivity;
import com.cms.CMSMain;
import com.cms.customComponents.CMSAutoResizeTextView;
import com.cms.models.ads.CMSAd;
import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.customComponents.PausedGameDialog;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.SlidePuzzle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlaySlideActivity extends CMSActivity implements View.OnClickListener, PausedGameDialog.IOnPausedDialogChanges, ShopDialog.IOnShopDialogChanges, DRObserver, IPuzzleStateChanged {
    public static RelativeLayout rlAdViewHolder;

    /**
     * Reassigned on every onCreate; each tick's text is copied into txtTimer, and useHint and
     * puzzleSolved parse that text back into milliseconds.
     */
    public static Chronometer chronometer;
    public SlidePuzzle slidePuzzle;
    /**
     * Debounce flag, raised for 300 or 500 ms after a pause or no-hint tap. While it is set,
     * useHint does nothing and handlePauseState does not show its dialog. It is cleared in
     * onCreate and in both dialog-dismiss callbacks.
     */
    public static boolean pausePressedLock = false;
    /**
     * Used only while SlidePuzzle.isMoving is true, to end a drag in progress before a hint or
     * pause takes over the board.
     */
    public static IForceSlideMove iForceSlideMoveListener;
    /**
     * Static, and told lastPlayedDimension + 3 whenever the puzzle is solved or the screen is
     * left.
     */
    public static IPuzzleStateChanged puzzleStateChangedListener;
    CMSAutoResizeTextView txtNumOfHints;
    TextView txtTimer;
    LinearLayout llHints;
    /**
     * Always overwritten in onCreate by the intent extra, which falls back to 0, not to this
     * value.
     */
    int puzzleDimension = 3;
    int dim;
    RelativeLayout rlPuzzleViewHolder,rlRoot,rlLoading;
    int offset;
    String currentSelectedPuzzleID;
    /**
     * In restart mode, heavyWork clears the stored time and move count before building the board.
     */
    private int puzzleGameMode = Constants.RESTART_PUZZLE_MODE;
    private ImageView btnPause;
    /**
     * puzzleIsLoaded becomes true only after the loading fade ends. Back presses and the
     * dialog-dismiss clock restarts are ignored until then.
     */
    boolean puzzleIsLoaded = false,puzzleIsSolved = false,isChronometerRunning = false;
    /**
     * isInterstitialShowed is true while the back-action interstitial is up, so a pause during
     * that time saves state without opening the pause dialog.
     */
    boolean shopPressedLock = false,isInterstitialShowed = false;
    /**
     * Clock text captured at the moment of solving and handed to PuzzleSolvedActivity.
     */
    String elapsedTime  = "";
    ArrayList<CMSAd> nativeAds;
    PausedGameDialog pausedGameDialog;
    Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_slide);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Registered before the board is built, so load and solve callbacks reach this instance.
        SlidePuzzle.puzzleStateChangedListener = this;
        pausePressedLock = false;
        rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
        rlPuzzleViewHolder = (RelativeLayout) findViewById(R.id.rlPuzzleViewHolder);
        // Integer arithmetic. For a 720 px wide screen: 720*588/720 = 588, then 588*6/10 = 352
        // (352.8 truncated).
        dim = (UIApplication.screenWidth*588/720) * 6/10;
        btnPause = (ImageView) findViewById(R.id.btnPause);
        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        Intent intent  = getIntent();
        puzzleDimension = intent.getIntExtra("puzzleDimension",0);
        currentSelectedPuzzleID = intent.getStringExtra("puzzleID");
        puzzleGameMode = intent.getIntExtra("puzzleGameMode",Constants.RESTART_PUZZLE_MODE);
        chronometer = (Chronometer)findViewById(R.id.chronometer);
        txtTimer = (TextView)findViewById(R.id.txtTimer);
        txtTimer.setTextColor(ContextCompat.getColor(this,R.color.timeTextColor));
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                txtTimer.setText(cArg.getText());
            }
        });

        txtNumOfHints = (CMSAutoResizeTextView) findViewById(R.id.txtNumOfHints);
        txtNumOfHints.setTextColor(ContextCompat.getColor(this,R.color.hintTextColor));
        // The count shown is capped at 999, so a stored count of 1500 displays as 999.
        txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
        llHints = (LinearLayout)findViewById(R.id.llHints);
        btnPause = (ImageView)findViewById(R.id.btnPause);
        llHints.setOnClickListener(this);
        btnPause.setOnClickListener(this);

        // Only onFinish does work, so this acts as a 300 ms delay on the main thread. Any
        // exception while building the board shows an error toast and closes the screen.
        final CountDownTimer buildTimer = new CountDownTimer(300, 100) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                try {
                    heavyWork();
                }catch (Exception e) {
                    Toast.makeText(PlaySlideActivity.this,getString(R.string.fetchingPuzzlesDialogError),Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        };

        // If the shared puzzle bitmap was recycled elsewhere, it is loaded again. heavyWork copies
        // currentPuzzleImage, so the timer starts only once the reload has ended; a failed reload
        // still leaves the recycled bitmap, and the build then fails with the toast.
        if(UIApplication.currentPuzzleImage != null && UIApplication.currentPuzzleImage.isRecycled())
            ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    buildTimer.start();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    UIApplication.currentPuzzleImage = loadedImage;
                    buildTimer.start();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    buildTimer.start();
                }
            });
        else
            buildTimer.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Until the board has loaded, every start shows the loading overlay fully opaque;
        // onPuzzleLoaded later fades it out.
        if(!puzzleIsLoaded) {
            rlLoading.setVisibility(View.VISIBLE);
            rlLoading.setAlpha(1);
        }
    }

    private void heavyWork() {
        // Zeroing these before SlidePuzzle is constructed makes a restarted game begin at 0 moves
        // and 0 ms. Other modes keep the stored values.
        if(puzzleGameMode == Constants.RESTART_PUZZLE_MODE) {
            UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()] = 0l;
            UIApplication.numOfMoves[UIApplication.PUZZLE_MODE.getValue()] = 0;
        }
        // The copy is mutable, so SlidePuzzle works on its own bitmap and the shared
        // currentPuzzleImage is left as it was.
        slidePuzzle = new SlidePuzzle(this,puzzleGameMode,currentSelectedPuzzleID,puzzleDimension,UIApplication.currentPuzzleImage.copy(UIApplication.currentPuzzleImage.getConfig(),true));
        slidePuzzle.generatePuzzle();
        rlPuzzleViewHolder.addView(slidePuzzle);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPause: {
                handlePauseState();
                break;
            }
            case R.id.llHints: {
                // The hint lock is raised here. It is cleared again by onResume,
                // onShopDialogDismiss and the pause debounce timer.
                if(!SlidePuzzle.lockedForHintAnimation) {
                    SlidePuzzle.lockedForHintAnimation = true;
                    // Ends any drag in progress first, so the hint move does not clash with a tile
                    // the user is holding.
                    if(SlidePuzzle.isMoving && iForceSlideMoveListener != null)
                        iForceSlideMoveListener.onForceUpEvent();
                    useHint();
                }
                break;
            }
        }
    }

    private void useHint(){
        // No hint is used after solving, or while the pause debounce is active.
        if(!puzzleIsSolved && !pausePressedLock) {
            if (UIApplication.numOfHints > 0) {
                if(slidePuzzle != null) {
                    SoundManager.getInstance(this).playSounds(R.raw.use_hint);
                    // Adds a time penalty of 2 s per grid row. With 70000 ms elapsed on a 4x4
                    // grid, the base becomes now - 70000 - 8000, so the clock jumps to 78 s and
                    // keeps running.
                    long elapsedMillis = Utils.getElipsedTimeInMilliSec(chronometer.getText().toString());
                    chronometer.stop();
                    chronometer.setBase(SystemClock.elapsedRealtime() - elapsedMillis - (puzzleDimension * (2000)));
                    chronometer.start();

                    // If this hint move completes the puzzle and onPuzzleSolved runs before it
                    // returns, puzzleIsSolved is true by the check below and the clock is stopped.
                    slidePuzzle.useHint();

                    // The count is decremented first, then persisted asynchronously through the
                    // shared preferences editor.
                    UIApplication.editor.putInt("numOfHints", --UIApplication.numOfHints).apply();
                    txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));

                    //puzzle not solved
                    if (!puzzleIsSolved){
                        chronometer.start();
                    }
                    else {
                        chronometer.stop();
                    }
                }
            }
            else {
                // Out of hints: plays a sound, then snapshots the root layout and blurs it with
                // radius 25 for use as the shop dialog background.
                SoundManager.getInstance(this).playSounds(R.raw.no_hints);
                UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
                UIApplication.bluredBgdImage = Utils.blurImage(this, UIApplication.bluredBgdImage, 25);
                ShopDialog shopDialog = new ShopDialog(this);
                shopDialog.setShopDialogChangesListener(this);
                // If the pause dialog is open, the shop is not shown and the clock and saved state
                // are left untouched.
                if (pausedGameDialog != null && pausedGameDialog.isShowing()) return;

                // shopPressedLock keeps the shop from reopening within 500 ms. The shop is also
                // blocked during the solved animation.
                if (!UIApplication.lockForPuzzleSolvedAnimation && !shopDialog.isShowing() && !shopPressedLock) {
                    shopPressedLock = true;
                    new CountDownTimer(500, 100) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            shopPressedLock = false;
                        }
                    }.start();
                    if (shopDialog != null && !shopDialog.isShowing())
                        shopDialog.show();
                }

                // The board is saved before the clock stops, so onShopDialogDismiss can resume
                // from the stored elapsed time.
                if (!puzzleIsSolved && slidePuzzle != null)
                    slidePuzzle.savePuzzle();

                chronometer.stop();
                isChronometerRunning = false;

                // Raises the shared pause debounce for 500 ms, which also blocks further hints and
                // the pause dialog in that window.
                if (!isFinishing() && !pausePressedLock) {
                    pausePressedLock = true;
                    new CountDownTimer(500, 100) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            pausePressedLock = false;
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), actionID);
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        super.bannerUnavaibleForActionID(actionID);
        // Only the banner action ID hides the ad holder; other IDs change nothing here.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_banner)))
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        if (actionID.equalsIgnoreCase(getString(R.string.cms_native))) {
          // Native ads are refreshed only into a visible pause dialog that does not already hold
          // one.
          if(pausedGameDialog != null && pausedGameDialog.isShowing() && !pausedGameDialog.isNativeAdAdded())
            pausedGameDialog.refreshNativeAds();
        }
    }

    @Override
    public void nativeDidClick(String actionID) {
        super.nativeDidClick(actionID);
        // After a native ad is clicked, it is taken out of the open pause dialog.
        if(pausedGameDialog != null && pausedGameDialog.isShowing())
            pausedGameDialog.removeNativeAd();
    }

    @Override
    public void onNeedConsent() {
        LoadingManagerNEW.getInstance().showConsent(this,getString(R.string.privacyPolicyUrl));
    }

    @Override
    public void videoRewardedForActionID(String actionID) {
        super.videoRewardedForActionID(actionID);
        // After hints are credited for the watched video, the capped count is redrawn.
        Utils.addRewardHints(this,true,Constants.WATCH_VIDEO_REWARD_HINTS);
        if(txtNumOfHints != null)
            txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears both animation locks and points SlidePuzzle's static listener back at this
        // instance, so taps and callbacks work after the activity returns to the front.
        UIApplication.lockForPuzzleSolvedAnimation = false;
        SlidePuzzle.lockedForHintAnimation = false;
        SlidePuzzle.puzzleStateChangedListener = this;
        DRManager.getInstance().onResume(PlaySlideActivity.this);
    }

    void handlePauseState() {
        // Does nothing once solved, before the board exists, or while the pause dialog is already
        // open.
        if(puzzleIsSolved || slidePuzzle == null || (pausedGameDialog != null && pausedGameDialog.isShowing())) return;
            if (!puzzleIsSolved) slidePuzzle.savePuzzle();
            chronometer.stop();
            isChronometerRunning = false;
            // Finishing, or the back interstitial being up, still saves the board and stops the
            // clock, but no dialog is built.
            if (isFinishing() || isInterstitialShowed) return;
            UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
            UIApplication.bluredBgdImage = Utils.blurImage(this, UIApplication.bluredBgdImage, 25);
            pausedGameDialog = new PausedGameDialog(PlaySlideActivity.this, this);

            // The dialog is shown only when the debounce is clear. The 300 ms timer then clears
            // both the pause lock and the hint lock.
            if (!pausePressedLock) {
                pausePressedLock = true;
                new CountDownTimer(300, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        pausePressedLock = false;
                        SlidePuzzle.lockedForHintAnimation = false;
                    }
                }.start();


                if (pausedGameDialog != null && !pausedGameDialog.isShowing())
                    pausedGameDialog.show();

                // A drag in progress is ended so the board does not keep moving under the dialog.
                if (SlidePuzzle.isMoving && iForceSlideMoveListener != null)
                    iForceSlideMoveListener.onForceUpEvent();
            }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pausing is skipped while a rewarded video plays, so the game is not saved and frozen in
        // that case.
        if(!UIApplication.isRewardVideoStarted)
            handlePauseState();
        LoadingManagerNEW.getInstance().onPause(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        DRManager.getInstance().onStop(PlaySlideActivity.this);

        if (pausedGameDialog != null && pausedGameDialog.isShowing())
            pausedGameDialog.dismiss();

        // When the activity is finishing, the listener is told the new state, the blurred
        // background is recycled and cleared, and the puzzle view frees its resources.
        if (isFinishing()) {
            if(puzzleStateChangedListener != null)
                puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);

            if (UIApplication.bluredBgdImage != null) {
                if (!UIApplication.bluredBgdImage.isRecycled())
                    UIApplication.bluredBgdImage.recycle();
                UIApplication.bluredBgdImage = null;
            }
            if(slidePuzzle != null) {
                slidePuzzle.freePuzzleResources();
                slidePuzzle = null;
            }
        }
    }

    @Override
    public void onTimeFinish() {
        DRManager.getInstance().cancelCurrentNotification(getApplicationContext());
    }

    @Override
    public void onResolveNewState(int newState) {

    }

    @Override
    public void onTimeTick(long l) {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open pause dialog. Otherwise it acts only after loading and outside
        // the solved animation. If the back interstitial shows, the actual exit happens in
        // takeoverADhiddenForActionID.
        if (pausedGameDialog != null && pausedGameDialog.isShowing())
            pausedGameDialog.dismiss();
        else if(puzzleIsLoaded && !UIApplication.lockForPuzzleSolvedAnimation){
            boolean adShowed = CMSMain.showInterstitialForActionID(PlaySlideActivity.this, getString(R.string.cms_back));
            if(!adShowed) {
                if(puzzleStateChangedListener != null)
                    puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);
                super.onBackPressed();
            }
            else {
                isInterstitialShowed = true;
                if(puzzleStateChangedListener != null)
                    puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);
            }
        }
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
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
        // Marks the back interstitial as showing so handlePauseState will not open a dialog behind
        // it.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_back)))
            isInterstitialShowed = true;
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);
        // Hiding the back interstitial completes the exit. Hiding the finish interstitial moves on
        // to the solved screen.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_back))) {
            if (pausedGameDialog != null && pausedGameDialog.isShowing())
                pausedGameDialog.dismiss();
            if(puzzleStateChangedListener != null)
                puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);
            Utils.exitActivityAnimation(this);
            finish();
            isInterstitialShowed = false;
        }
        else if (actionID.equalsIgnoreCase(getString(R.string.cms_finish)))
            goToSolvedActivity();
    }

    @Override
    public void finish(){
        super.finish();
        // The exit animation is skipped after solving, since goToSolvedActivity already plays the
        // start animation.
        if(!puzzleIsSolved)
            Utils.exitActivityAnimation(this);
    }

    @Override
    public void onPausedDialogDismiss() {
        // The clock resumes from the stored elapsed time. For example, 45000 ms stored gives base
        // = now - 45000, so the clock shows 45 s and continues.
        pausePressedLock = false;
        if (chronometer != null && puzzleIsLoaded && !isChronometerRunning) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
            chronometer.start();
            isChronometerRunning = true;
        }
    }

    @Override
    public void onShopDialogDismiss() {
        // Shop dismissal also releases the hint lock and redraws the hint count, which may have
        // changed through purchases.
        SlidePuzzle.lockedForHintAnimation = false;
        pausePressedLock = false;
        if (chronometer != null && puzzleIsLoaded && !isChronometerRunning) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
            chronometer.start();
            isChronometerRunning = true;
        }
        if(txtNumOfHints != null)
            txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
    }

    @Override
    public void onPuzzleLoaded() {
        // With a 100 ms delay, the fade starts once the view is in place.
        if (rlLoading != null){
            // A java.util.Timer runs its task on a background thread, and the loading overlay fade
            // is started from there; the task then cancels the timer, ending that thread.
            TimerTask task = new MyTimerTask();
            timer = new Timer();
            timer.schedule(task, 100);
        }

    }

    @Override
    public void onPuzzleSolved() {
        puzzleSolved();
    }

    /**
     * One-shot task: it fades the loading overlay, then starts the clock when the fade ends.
     */
    class MyTimerTask extends TimerTask implements Animator.AnimatorListener {

        @Override
        public void run() {
            // Cancelling its own timer ends the background thread after this single run.
            timer.cancel();
            // Fades the overlay to transparent over 500 ms, with this task as the listener.
            rlLoading.animate().setInterpolator(new AccelerateInterpolator()).setDuration(500).alpha(0).setListener(this);
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The clock starts only after the overlay is gone, so loading time is not counted.
            startCountingTimeAfterPuzzleLoad();
            // The overlay is removed from layout 500 ms after the fade, leaving it invisible but
            // still present until then.
            new CountDownTimer(500, 100) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if(rlLoading != null)
                        rlLoading.setVisibility(View.GONE);

                }
            }.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
    /**
     * The clock starts from the stored elapsed time, which heavyWork zeroed in restart mode.
     */
    void startCountingTimeAfterPuzzleLoad() {
        if (chronometer != null) {

            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
            chronometer.start();
            isChronometerRunning = true;
        }
        // Set even without a chronometer, which unlocks back presses and dialog-driven clock
        // restarts.
        puzzleIsLoaded = true;

    }


    /**
     * Passes the captured clock text to the solved screen, closes this one and releases the
     * solved-animation lock.
     */
    private void goToSolvedActivity() {
        Intent i = new Intent(this, PuzzleSolvedActivity.class);
        i.putExtra("elapsedChrono", elapsedTime);
        startActivity(i);
        Utils.startActivityAnimation(this);
        finish();
        UIApplication.lockForPuzzleSolvedAnimation = false;
    }

    /**
     * Order matters here: the clock text is read before stopping, the solved state is saved from
     * it, the listener is notified, and only then does the board fade.
     */
    void puzzleSolved() {
        puzzleIsSolved = true;
        SoundManager.getInstance(this).playSounds(R.raw.puzzle_solved);
        elapsedTime = chronometer.getText().toString();
        chronometer.stop();
        isChronometerRunning = false;
        // Stores the solved state together with the clock text converted back into milliseconds.
        UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_SOLVED, Utils.getElipsedTimeInMilliSec(elapsedTime),UIApplication.PUZZLE_MODE);
        UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_SOLVED);
        if(puzzleStateChangedListener != null)
            puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);

        // This lock blocks back presses and the shop dialog until goToSolvedActivity clears it or
        // onResume resets it.
        UIApplication.lockForPuzzleSolvedAnimation = true;
        // The board fades out over 500 ms after a 1 s delay.
        slidePuzzle.animate().setInterpolator(new DecelerateInterpolator()).setStartDelay(1000).setDuration(500).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is detached so later animations on this view do not trigger
                        // the solved flow again.
                        slidePuzzle.animate().setListener(null);
                        // If the finish interstitial shows, goToSolvedActivity runs instead when
                        // it is hidden.
                        boolean adShowed = CMSMain.showInterstitialForActionID(PlaySlideActivity.this, getString(R.string.cms_finish));
                        if (!adShowed)
                            goToSolvedActivity();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }


    /**
     * Lets this activity force a pending drag on the board to end, through the static
     * iForceSlideMoveListener.
     */
    public interface IForceSlideMove {
        void onForceUpEvent();
    }

}
