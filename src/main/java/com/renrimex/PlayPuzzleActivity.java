/*
 * Runs the puzzle-play screen. About 300 ms after creation it loads the puzzle into a PuzzleView,
 * either fresh or from a saved directory, depending on the intent's game mode. The static Puzzle
 * and Piece listener slots then call back onPuzzleLoaded, which attaches the view and fades out
 * the loading overlay through MyTimerTask; the chronometer starts only when that fade ends.
 * Pausing, running out of hints and opening the shop save the puzzle and stop the clock, and the
 * dialog-dismiss callbacks rebase the clock from UIApplication.gameElipsedTime. Solving stops the
 * clock, stores the result, fades the board and moves on to PuzzleSolvedActivity, either at once
 * or after a cms_finish interstitial closes.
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
import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.customComponents.PausedGameDialog;
import com.renrimex.customComponents.PuzzleView;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.Puzzle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives puzzle load and solve callbacks, pause and shop dialog dismissals, and DRObserver timer
 * events, in addition to the CMS ad callbacks it overrides.
 */
public class PlayPuzzleActivity extends CMSActivity implements IPuzzleStateChanged, PausedGameDialog.IOnPausedDialogChanges, ShopDialog.IOnShopDialogChanges, DRObserver {

  /**
   * Set to null in onStop when the activity is finishing, so later callbacks check it before use.
   */
  public PuzzleView pv;
  int dim;
  int offset;
  RelativeLayout rlRoot;
  CMSAutoResizeTextView txtNumOfHints;
  TextView txtTimer;
  /**
   * Replaced by the intent extra in onCreate and set to 0 in onRestoreInstanceState; heavyWork
   * loads nothing for any value other than the restart and resume modes.
   */
  private int puzzleGameMode = Constants.RESTART_PUZZLE_MODE;
  /**
   * Overwritten from the intent in onCreate, where a missing extra yields 0, not 3.
   */
  int puzzleDimension = 3;
  /**
   * Becomes true either after the scroll limits are set or when the loading fade ends. Until then,
   * back presses and the clock restarts in the dismiss callbacks do nothing.
   */
  boolean puzzleIsLoaded = false;
  boolean puzzleIsSolved = false;
  String currentSelectedPuzzleID;
  /**
   * Static, so other screens can reach it; onDestroy clears it only while it still holds this
   * activity's view.
   */
  public static Chronometer chronometer;
  /**
   * Static debounce flag. While true it blocks the hint button and a second pause dialog. It is
   * cleared by short timers and by both dialog-dismiss callbacks.
   */
  public static boolean pausePressedLock;
  /**
   * Prevents the dismiss callbacks from rebasing a clock that is already running.
   */
  boolean isChronometerRunning = false;
  /**
   * Blocks reopening the shop for 500 ms after it is opened.
   */
  boolean shopPressedLock = false;
  /**
   * True while the back interstitial is up; it stops handlePauseState from showing the pause
   * dialog on top of that ad.
   */
  boolean isInterstitialShowed = false;

  private ImageView btnPause;
  public static RelativeLayout rlAdViewHolder;
  RelativeLayout rlPuzzleViewHolder;
  LinearLayout llHints;
  public static IPuzzleStateChanged puzzleStateChangedListener; // callback

  /**
   * True from onCreate until the loading fade ends; onBackPressed ignores presses while it is set.
   */
  boolean lockedForLoadingPuzzleAnimation = false;
  RelativeLayout rlLoading;

  ArrayList<Piece> listOfCorrectPositions;
  String elapsedTime = "";
  PausedGameDialog pausedGameDialog;

  @Override
  public void onStart() {
    super.onStart();

    // The fade in MyTimerTask leaves the overlay at alpha 0, so both visibility and alpha are
    // restored while the puzzle is still unloaded.
    if (!puzzleIsLoaded) {
      rlLoading.setVisibility(View.VISIBLE);
      rlLoading.setAlpha(1f);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_play_puzzle);

    // Lets the hardware volume keys adjust the music stream that SoundManager plays on.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    pausePressedLock = false;
    lockedForLoadingPuzzleAnimation = true;

    rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
    rlPuzzleViewHolder = (RelativeLayout) findViewById(R.id.rlPuzzleViewHolder);

    // Integer arithmetic runs left to right. For screenWidth 1080: dim = 1080*588/720 = 882, then
    // 882*6/10 = 529; offset = 1080*70/720 = 105, then 105*6/10 = 63.
    dim = UIApplication.screenWidth * 588 / 720 * 6 / 10;
    offset = UIApplication.screenWidth * 70 / 720 * 6 / 10;

    btnPause = (ImageView) findViewById(R.id.btnPause);
    if (btnPause != null) {
      btnPause.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handlePauseState();
        }
      });
    }

    llHints = (LinearLayout) findViewById(R.id.llHints);
    // Hints are ignored once the puzzle is solved or while the pause debounce is active.
    llHints.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!puzzleIsSolved && !pausePressedLock) {
          if (UIApplication.numOfHints > 0) {
            if (pv != null) {
              SoundManager.getInstance(PlayPuzzleActivity.this).playSounds(R.raw.use_hint);

              // using a hint adds a time penalty
              long elipsedTimeInMilliSec = Utils.getElipsedTimeInMilliSec(chronometer.getText().toString());
              chronometer.stop();
              // Rebase the clock so it shows the current elapsed time plus a penalty of
              // puzzleDimension * 2 seconds; for a 4x4 puzzle that adds 8 seconds. The penalty
              // applies before pv.hint() runs, so a solving hint is timed with it; it is taken back
              // below when hint() returns 0.
              chronometer.setBase(SystemClock.elapsedRealtime() - elipsedTimeInMilliSec - puzzleDimension * 2 * 1000);
              chronometer.start();

              // A positive result from hint() consumes one hint. The new count is persisted with
              // apply() and the label is capped at 999.
              if (pv.hint() > 0) {
                UIApplication.editor.putInt("numOfHints", --UIApplication.numOfHints).apply();
                txtNumOfHints.setText(String.valueOf((UIApplication.numOfHints < 999) ? UIApplication.numOfHints : 999));

                // Checked again because onPuzzleSolved can set puzzleIsSolved while hint() runs; a
                // solved puzzle keeps its clock stopped.
                if (!puzzleIsSolved) {
                  chronometer.start();
                } else {
                  chronometer.stop();
                }
              } else {
                // Moving the base later by the same amount removes the penalty. On a 4x4 puzzle,
                // 8000 ms is added back, so the displayed time drops by 8 seconds.
                chronometer.setBase(chronometer.getBase() + puzzleDimension * 2 * 1000);
              }
            }
          } else {
            // With no hints left, a blurred snapshot of the root layout (radius 25) is stored in
            // UIApplication.bluredBgdImage, and the shop dialog is offered; onStop recycles that
            // bitmap when the activity finishes.
            SoundManager.getInstance(PlayPuzzleActivity.this).playSounds(R.raw.no_hints);

            UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
            UIApplication.bluredBgdImage = Utils.blurImage(PlayPuzzleActivity.this, UIApplication.bluredBgdImage, 25);

            final ShopDialog dialog = new ShopDialog(PlayPuzzleActivity.this);
            dialog.setShopDialogChangesListener(PlayPuzzleActivity.this);

            if (pausedGameDialog != null && pausedGameDialog.isShowing()) {
              return;
            }
            // The shop opens only outside the solved animation and outside the 500 ms debounce
            // window.
            if (!UIApplication.lockForPuzzleSolvedAnimation && !dialog.isShowing() && !shopPressedLock) {
              shopPressedLock = true;

              new CountDownTimer(500, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                  shopPressedLock = false;
                }
              }.start();

              if (dialog != null && !dialog.isShowing()) {
                dialog.show();
              }
            }

            // The puzzle is saved and the clock stopped whether or not the shop opened;
            // onShopDialogDismiss restarts the clock from the stored elapsed time.
            if (!puzzleIsSolved) {
              pv.savePuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
            }

            chronometer.stop();
            isChronometerRunning = false;

            // Holds the shared pause lock for 500 ms, which also blocks the hint button and
            // handlePauseState from showing its dialog.
            if (!isFinishing() && !pausePressedLock) {
              pausePressedLock = true;

              new CountDownTimer(500, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                  pausePressedLock = false;
                }
              }.start();
            }
          }
        }
      }
    });

    rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

    rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);

    // Registers this activity in static slots that model code calls back through. onResume
    // registers it again, and onDestroy clears the slots only if they still point here.
    Puzzle.puzzleLoadedEvent = this;
    Piece.puzzleStateChangedListener = this;

    Intent in = getIntent();
    // These extras choose which puzzle, size and start mode heavyWork loads.
    puzzleDimension = in.getIntExtra("puzzleDimension", 0);
    currentSelectedPuzzleID = in.getStringExtra("puzzleID");
    puzzleGameMode = in.getIntExtra("puzzleGameMode", Constants.RESTART_PUZZLE_MODE);


    chronometer = (Chronometer) findViewById(R.id.chronometer);

    txtTimer = (TextView) findViewById(R.id.txtTimer);
    txtTimer.setTextColor(ContextCompat.getColor(this, R.color.timeTextColor));

    // Copies the chronometer's text into txtTimer on every tick, so the visible time follows every
    // rebase.
    chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
      @Override
      public void onChronometerTick(Chronometer chronometer) {
        txtTimer.setText(chronometer.getText());
      }
    });

    // Created here, before any restore, because onRestoreInstanceState calls loadPuzzle on it.
    pv = new PuzzleView(this);

    // heavyWork runs 300 ms later on the main thread through onFinish. Any exception shows an
    // error toast and closes the screen.
    new CountDownTimer(300, 100) {
      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        try {
          heavyWork();
        } catch (Exception e) {
          Toast.makeText(PlayPuzzleActivity.this, getString(R.string.fetchingPuzzlesDialogError), Toast.LENGTH_SHORT).show();
          finish();
        }
      }
    }.start();

    txtNumOfHints = (CMSAutoResizeTextView) findViewById(R.id.txtNumOfHints);
    txtNumOfHints.setTextColor(ContextCompat.getColor(this, R.color.hintTextColor));
    // Counts above 999 are shown as 999.
    txtNumOfHints.setText(String.valueOf((UIApplication.numOfHints < 999) ? UIApplication.numOfHints : 999));

    // A recycled shared puzzle bitmap is reloaded asynchronously and stored on success; a failed
    // load leaves the recycled bitmap in place, and a null bitmap triggers no reload.
    if (UIApplication.currentPuzzleImage != null && UIApplication.currentPuzzleImage.isRecycled()) {
      ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize, new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
          UIApplication.currentPuzzleImage = bitmap;
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
      });
    }
  }

  /**
   * Restart mode zeroes the stored elapsed time and move count for puzzle mode and then builds the
   * puzzle from its dimension and ID. Resume mode loads the saved directory if it exists and
   * otherwise builds a fresh puzzle.
   */
  void heavyWork() {
    File f = new File(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));

    if (puzzleGameMode == Constants.RESTART_PUZZLE_MODE) {
      UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()] = 0;
      UIApplication.numOfMoves[UIApplication.PUZZLE_MODE.getValue()] = 0;

      pv.loadPuzzle(puzzleDimension, currentSelectedPuzzleID);
    } else if (puzzleGameMode == Constants.RESUME_PUZZLE_MODE) {
      if (f != null && f.exists()) {
        pv.loadPuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
      } else {
        pv.loadPuzzle(puzzleDimension, currentSelectedPuzzleID);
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

    // Only the cms_banner action hides the ad holder; other action IDs just reach the superclass.
    if (actionID.equalsIgnoreCase(getString(R.string.cms_banner))) {
      findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
    }
  }

  @Override
  public void nativeAvaiableForActionID(String actionID) {
    if (actionID.equalsIgnoreCase(getString(R.string.cms_native))) {
      // Refreshes the native ad only when the pause dialog is open and has none yet.
      if (pausedGameDialog != null && pausedGameDialog.isShowing() && !pausedGameDialog.isNativeAdAdded()) {
        pausedGameDialog.refreshNativeAds();
      }
    }
  }

  @Override
  public void nativeDidClick(String actionID) {
    super.nativeDidClick(actionID);
    if (pausedGameDialog != null && pausedGameDialog.isShowing()) {
      pausedGameDialog.removeNativeAd();
    }
  }

  @Override
  public void videoRewardedForActionID(String actionID) {
    super.videoRewardedForActionID(actionID);

    // After a rewarded video the hints are granted and the label is refreshed with the 999 cap.
    Utils.addRewardHints(this, true, Constants.WATCH_VIDEO_REWARD_HINTS);

    if (txtNumOfHints != null) {
      txtNumOfHints.setText(String.valueOf((UIApplication.numOfHints < 999) ? UIApplication.numOfHints : 999));
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Clearing this lock on resume lets the shop and back navigation work again.
    UIApplication.lockForPuzzleSolvedAnimation = false;

    DRManager.getInstance().onResume(this);

    // Registered again because another screen may have taken over these static slots while this
    // one was in the background.
    Puzzle.puzzleLoadedEvent = this;
    Piece.puzzleStateChangedListener = this;
  }

  /**
   * Runs only for an unsolved, loaded view with no pause dialog open. It always saves and stops
   * the clock, but it shows the dialog only when the activity is not finishing and no back
   * interstitial is up. The clock restarts only through a dismiss callback.
   */
  void handlePauseState() {
    if (!puzzleIsSolved && pv != null && (pausedGameDialog == null || !pausedGameDialog.isShowing())) {

      if (!puzzleIsSolved) {
        pv.savePuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
      }

      chronometer.stop();
      isChronometerRunning = false;

      if (!isFinishing() && !isInterstitialShowed) {
        UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
        UIApplication.bluredBgdImage = Utils.blurImage(PlayPuzzleActivity.this, UIApplication.bluredBgdImage, 25);

        pausedGameDialog = new PausedGameDialog(PlayPuzzleActivity.this, this);

        if (!pausePressedLock) {
          pausePressedLock = true;

          // 300 ms debounce on the shared pause lock.
          new CountDownTimer(300, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
              pausePressedLock = false;
            }
          }.start();

          if (pausedGameDialog != null && !pausedGameDialog.isShowing()) {
            pausedGameDialog.show();
          }
        }
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Skips the save and the pause dialog while a rewarded video is playing.
    if (!UIApplication.isRewardVideoStarted) {
      handlePauseState();
    }

    LoadingManagerNEW.getInstance().onPause(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    if (pausedGameDialog != null && pausedGameDialog.isShowing()) {
      pausedGameDialog.dismiss();
    }

    DRManager.getInstance().onStop(this);

    // On finishing, the listener receives lastPlayedDimension + 3, the puzzle view frees its
    // resources, and the blurred background bitmap is recycled. onBackPressed may already have
    // sent the same value, so the listener can receive it twice.
    if (isFinishing()) {
      if (puzzleStateChangedListener != null) {
        puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
      }

      if (pv != null) {
        pv.freePuzzleResources();
        pv = null;
      }

      if (UIApplication.bluredBgdImage != null) {
        if (!UIApplication.bluredBgdImage.isRecycled()) {
          UIApplication.bluredBgdImage.recycle();
        }

        UIApplication.bluredBgdImage = null;
      }
    }
  }

  @Override
  public void onTimeTick(long time) {
  }

  @Override
  public void onTimeFinish() {
    DRManager.getInstance().cancelCurrentNotification(this.getApplicationContext());
  }

  @Override
  public void onBackPressed() {
    // Back presses are ignored until the loading fade has finished.
    if (lockedForLoadingPuzzleAnimation) {
      return;
    }

    // While the pause dialog is open, back only closes it.
    if (pausedGameDialog != null && pausedGameDialog.isShowing()) {
      pausedGameDialog.dismiss();
    } else if (puzzleIsLoaded && !UIApplication.lockForPuzzleSolvedAnimation) {
      // Without a cms_back interstitial the screen closes at once. Otherwise it stays open and
      // takeoverADhiddenForActionID finishes it when the ad closes.
      if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back))) {
        if (puzzleStateChangedListener != null) {
          puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
        }

        super.onBackPressed();
      } else {
        isInterstitialShowed = true;

        if (puzzleStateChangedListener != null) {
          puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
        }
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

    // Marks that the back interstitial is on screen, which suppresses the pause dialog in
    // handlePauseState.
    if (actionID.equalsIgnoreCase(getString(R.string.cms_back))) {
      isInterstitialShowed = true;
    }
  }

  @Override
  public void takeoverADhiddenForActionID(String actionID) {
    super.takeoverADhiddenForActionID(actionID);

    if (actionID.equalsIgnoreCase(getString(R.string.cms_back))) { // back
      // When the back ad closes, the screen is finished with the exit animation and the flag is
      // reset. When the finish ad closes, the solved screen opens instead.
      if (pausedGameDialog != null && pausedGameDialog.isShowing()) {
        pausedGameDialog.dismiss();
      }

      if (puzzleStateChangedListener != null) {
        puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
      }

      Utils.exitActivityAnimation(this);
      finish();
      isInterstitialShowed = false;
    } else if (actionID.equalsIgnoreCase(getString(R.string.cms_finish))) {
      goToSolvedActivity();
    }
  }

  @Override
  public void finish() {
    super.finish();
    // The solved path already runs the start animation in goToSolvedActivity, so the exit
    // animation is played only for unsolved exits.
    if (!puzzleIsSolved) {
      Utils.exitActivityAnimation(PlayPuzzleActivity.this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // The shared static slots are cleared only where they still point at this screen.
    if (Puzzle.puzzleLoadedEvent == this) {
      Puzzle.puzzleLoadedEvent = null;
    }
    if (Piece.puzzleStateChangedListener == this) {
      Piece.puzzleStateChangedListener = null;
    }
    // Compared against this activity's own view, so a chronometer registered by a newer instance
    // is not cleared.
    if (chronometer == findViewById(R.id.chronometer)) {
      chronometer = null;
    }
    if (rlAdViewHolder == findViewById(R.id.rlAdViewHolder)) {
      rlAdViewHolder = null;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only the puzzle ID and dimension are kept; onRestoreInstanceState reloads the board from
    // that puzzle's saved directory.
    outState.putString("currentSelectedPuzzleID", currentSelectedPuzzleID);
    outState.putInt("puzzleDimension", puzzleDimension);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    currentSelectedPuzzleID = savedInstanceState.getString("currentSelectedPuzzleID");
    puzzleDimension = savedInstanceState.getInt("puzzleDimension");
    // pv is created in onCreate, which runs before restore, so the saved puzzle directory can be
    // reloaded here. The delayed heavyWork then loads nothing, as for any mode other than 100/101.
    pv.loadPuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
    puzzleGameMode = 0;
  }

  @Override
  public void onPuzzleLoaded() {
    if (pv != null) {
      // Attaches the loaded puzzle view so it fills its holder.
      pv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      rlPuzzleViewHolder.addView(pv);

      int[] location = new int[2];
      btnPause.getLocationOnScreen(location);
      int x = location[0];
      int y = location[1];

      // Scroll limits are set 200 ms later; an exception there shows an error toast and closes the
      // screen.
      new CountDownTimer(200, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
          try {
            PuzzleView.setScrollLimits(rlPuzzleViewHolder);
          } catch (Exception e) {
            Toast.makeText(PlayPuzzleActivity.this, getString(R.string.fetchingPuzzlesDialogError), Toast.LENGTH_SHORT).show();
            finish();
          }
          puzzleIsLoaded = true;
        }
      }.start();
    }

    if (rlLoading != null) {
      // Starts the overlay fade 100 ms later through a java.util.Timer.
      MyTimerTask task = new MyTimerTask();
      new Timer().schedule(task, 100);
    }
  }

  @Override
  public void onPuzzleSolved() {
    // Set before puzzleSolved runs so the hint and pause handlers already see the solved state.
    puzzleIsSolved = true;
    puzzleSolved();
  }

  @Override
  public void onPausedDialogDismiss() {
    pausePressedLock = false;

    if (chronometer != null && (puzzleIsLoaded && !isChronometerRunning)) {
      // Rebases from the stored time: with gameElipsedTime at 42000 ms, the base is set to now
      // minus 42000 and the clock reads 00:42.
      chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
      chronometer.start();
      isChronometerRunning = true;
    }
  }

  @Override
  public void onShopDialogDismiss() {
    pausePressedLock = false;

    if (chronometer != null && (puzzleIsLoaded && !isChronometerRunning)) {
      chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
      chronometer.start();
      isChronometerRunning = true;
    }

    if (txtNumOfHints != null) {
      // Refreshed because the shop may have changed the hint count.
      txtNumOfHints.setText(String.valueOf((UIApplication.numOfHints < 999) ? UIApplication.numOfHints : 999));
    }
  }

  /**
   * Called when the loading fade ends. It starts the clock from the stored elapsed time and
   * releases the back-press lock.
   */
  void startCountingTimeAfterPuzzleLoad() {
    if (chronometer != null) {
      chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()]);
      chronometer.start();
      isChronometerRunning = true;
    }

    puzzleIsLoaded = true;
    lockedForLoadingPuzzleAnimation = false;
  }

  private void goToSolvedActivity() {
    Intent i = new Intent(PlayPuzzleActivity.this, PuzzleSolvedActivity.class);
    // Passes the chronometer text captured in puzzleSolved to the next screen.
    i.putExtra("elapsedChrono", elapsedTime);
    startActivity(i);

    Utils.startActivityAnimation(PlayPuzzleActivity.this);
    finish();

    UIApplication.lockForPuzzleSolvedAnimation = false;
  }

  void puzzleSolved() {
    SoundManager.getInstance(this).playSounds(R.raw.puzzle_solved);

    // The text is read before the clock stops, and the parsed milliseconds are saved with the
    // solved state.
    elapsedTime = chronometer.getText().toString();
    chronometer.stop();
    isChronometerRunning = false;

    UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_SOLVED, Utils.getElipsedTimeInMilliSec(elapsedTime), UIApplication.PUZZLE_MODE);
    // The list item and the listener are updated at once, before the fade begins.
    UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_SOLVED);
    if (puzzleStateChangedListener != null) {
      puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
    }

    // Blocks the shop and back navigation until goToSolvedActivity or onResume clears it.
    UIApplication.lockForPuzzleSolvedAnimation = true;

    // After a 1 s delay the board fades out over 500 ms. Then either the cms_finish interstitial
    // is shown, and its hidden callback opens the solved screen, or the solved screen opens
    // directly.
    pv.animate().setInterpolator(new DecelerateInterpolator()).setStartDelay(1000).setDuration(500).alpha(0).setListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // The listener is removed so later animations on pv do not run the solve transition again.
        pv.animate().setListener(null);

        if (!CMSMain.showInterstitialForActionID(PlayPuzzleActivity.this, getString(R.string.cms_finish))) {
          goToSolvedActivity();
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
  }

  @Override
  public void onNeedConsent() {

  }

  @Override
  public void onResolveNewState(int state) {

  }

  /**
   * Acts as both the timer task that starts the overlay fade and the listener for that fade's end.
   */
  class MyTimerTask extends TimerTask implements Animator.AnimatorListener {
    @Override
    public void run() {
      // Fades the loading overlay to alpha 0 over 1000 ms, with this task as the listener.
      rlLoading.animate().setInterpolator(new AccelerateInterpolator()).setDuration(1000).alpha(0).setListener(MyTimerTask.this);
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      // The clock starts only after the overlay is fully transparent. The overlay is hidden 500 ms
      // after that.
      startCountingTimeAfterPuzzleLoad();

      new CountDownTimer(500, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
          if (rlLoading != null) {
            rlLoading.setVisibility(View.GONE);
          }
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
}
