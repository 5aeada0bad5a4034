/*
 * Walks the path from the mode choice to the level setup screen. chooseMode builds the mode-choice
 * screen with the extras the puzzle list sends and taps a mode. openSetup replays the intent that
 * tap recorded to build the setup screen. The tests then read the setup screen's size and time
 * labels, its Play or Resume/Restart rows and its schema bitmap. The selection lives in
 * UIApplication statics, which setUp clears, and saved levels go through
 * PuzzleGame.savePuzzleState before the screens open; TestScreens.settle follows each step so
 * posted work can run.
 */
package com.renrimex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cms.CMSMain;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jigsaw or slide choice, then the level setup screen with its size slider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModeChoiceAndLevelSetupTest {

    /**
     * Package-visible so PuzzleSolvedTest can build the same puzzle from ICON and IMAGE and reuse
     * openSetup and assertShows.
     */
    static final String NAME = "Animals 1";
    static final String ICON = "assets://internal_puzzles/animals1icon.jpg";
    static final String IMAGE = "assets://internal_puzzles/animals1.jpg";

    @Before
    public void setUp() {
        CMSMain.setConsent(RuntimeEnvironment.getApplication(), true);
        // These selections are statics that outlive a test; clearing them keeps one test's puzzle
        // out of the next.
        UIApplication.currentSelectedPuzzle = null;
        UIApplication.currentPuzzleImage = null;
        UIApplication.currentSelectedListItem = null;
    }

    /** Opens the mode choice for the bundled puzzle as the puzzle list does and taps a mode. */
    static Activity chooseMode(int modeButton) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ChoosePuzzleModeActivity.class).putExtra("puzzleName", NAME)
                .putExtra("puzzleID", "1").putExtra("puzzleIcon", ICON).putExtra("puzzleImage", IMAGE);
        Activity choose = Robolectric.buildActivity(ChoosePuzzleModeActivity.class, intent).setup().get();
        // Lets the screen's posted work run for a second before the mode button is tapped.
        TestScreens.settle(1000);
        choose.findViewById(modeButton).performClick();
        // Returns the chooser, whose shadow holds the intent the tap started.
        return choose;
    }

    /** The level setup screen the mode choice started, once its pictures have loaded. */
    static Activity openSetup(int modeButton) throws Exception {
        // The recorded intent is replayed to build the setup screen exactly as the tap asked for
        // it.
        Intent next = shadowOf(chooseMode(modeButton)).getNextStartedActivity();
        assertEquals(LevelSetupActivity.class.getName(), next.getComponent().getClassName());
        Activity setup = Robolectric.buildActivity(LevelSetupActivity.class, next).setup().get();
        // Two and a half seconds let the setup screen load its icon and picture before callers
        // read labels and the schema.
        TestScreens.settle(2500);
        return setup;
    }

    static void slideTo(SeekBar bar, int progress) throws Exception {
        // Places progress on the track between the paddings, divided as float: a 340 px bar with
        // 20 px padding each side and max 6 puts progress 3 at 20 + 3 * 300 / 6 = 170.
        float x = bar.getPaddingLeft() + progress * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at one x with no move is a tap, which the SeekBar turns into progress
        // from the touch position; settling then lets the screen redraw.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        TestScreens.settle(500);
    }

    /** Light grid lines crossing the middle of the schema's first row of cells, for an n x n grid. */
    static int gridLines(View schema, int n) {
        Bitmap b = ((BitmapDrawable) ((ImageView) schema).getDrawable()).getBitmap();
        // The scan row is the middle of the first row of cells, e.g. height 400 with n = 4 gives y
        // = 400 / 8 = 50.
        int y = b.getHeight() / (2 * n), runs = 0;
        boolean inLine = false;
        for (int x = 0; x < b.getWidth(); x++) {
            int c = b.getPixel(x, y);
            boolean light = Color.alpha(c) > 128 && Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200;
            // Only a dark-to-light step starts a new run, so a line several pixels wide counts
            // once.
            if (light && !inLine) runs++;
            inLine = light;
        }
        return runs;
    }

    static void assertShows(Activity setup, String size, String time, boolean resumeRestart) {
        // The level info block must hold exactly the size text then the time text, in that order.
        assertEquals(Arrays.asList(size, time), TestScreens.texts(setup.findViewById(R.id.rlLevelInfo)));
        // Resume/Restart and Play are checked as opposites: a saved unfinished game shows the
        // first and hides the second.
        assertEquals(resumeRestart ? View.VISIBLE : View.GONE, setup.findViewById(R.id.llResumeRestart).getVisibility());
        assertEquals(resumeRestart ? View.GONE : View.VISIBLE, setup.findViewById(R.id.rlPlay).getVisibility());
    }

    /** Slide: both mode buttons show the masked icon; setup opens in slide mode with the glow schema; Play starts the slide game. */
    @Test
    public void slideChoiceOpensSlideSetupAndPlayStartsSlideGame() throws Exception {
        Activity choose = chooseMode(R.id.btnSlide);
        // Both mask images, whichever mode was tapped: a clear top-left corner and an opaque
        // centre show the icon was masked.
        for (int id : new int[]{R.id.imgJigsawMask, R.id.imgSlideMask}) {
            Bitmap masked = ((BitmapDrawable) ((ImageView) choose.findViewById(id)).getDrawable()).getBitmap();
            assertEquals(0, Color.alpha(masked.getPixel(0, 0)));
            assertEquals(255, Color.alpha(masked.getPixel(masked.getWidth() / 2, masked.getHeight() / 2)));
        }
        // The tap records the mode and the selected puzzle in UIApplication statics that the setup
        // screen reads.
        assertEquals(PuzzleMode.SLIDE, UIApplication.PUZZLE_MODE);
        assertEquals(NAME, UIApplication.currentSelectedPuzzle.name);
        assertEquals(1, UIApplication.currentSelectedPuzzle.puzzleID);

        Activity setup = Robolectric.buildActivity(LevelSetupActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        TestScreens.settle(2500);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.rlPuzzlePreview).getVisibility());
        // A puzzle with no saved state opens at 4 x 4 with a zero time and Play.
        assertShows(setup, "4 x 4", "00:00", false);
        // Glow tiles: a light edge at both sides and at every seam.
        assertEquals(5, gridLines(setup.findViewById(R.id.imgPuzzleSchema), 4));
        // Slider progress maps to size as progress + 3, so progress 3 gives 6 x 6 and the slide
        // schema then has 6 + 1 = 7 light lines.
        slideTo((SeekBar) setup.findViewById(R.id.seekBar), 3);
        assertShows(setup, "6 x 6", "00:00", false);
        assertEquals(7, gridLines(setup.findViewById(R.id.imgPuzzleSchema), 6));

        setup.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(setup).getNextStartedActivity();
        assertEquals(PlaySlideActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(6, play.getIntExtra("puzzleDimension", 0));
        assertEquals("1", play.getStringExtra("puzzleID"));
        assertEquals(Constants.RESTART_PUZZLE_MODE, play.getIntExtra("puzzleGameMode", 0));
    }

    /** Jigsaw with saved games: the slider shows each size's schema, time and Play or Resume/Restart; Resume starts the jigsaw game. */
    @Test
    public void sliderFollowsSavedStatesAndResumeStartsJigsawGame() throws Exception {
        PuzzleGame saved = new PuzzleGame(1, NAME, ICON, IMAGE, PuzzleMode.JIGSAW);
        // The first argument is the slider index: index 1 is 4 x 4 solved at 125000 ms = 02:05,
        // index 2 is 5 x 5 paused at 65000 ms = 01:05.
        saved.savePuzzleState(1, Constants.PUZZLE_STATE_SOLVED, 125000L, PuzzleMode.JIGSAW);
        saved.savePuzzleState(2, Constants.PUZZLE_STATE_PAUSED, 65000L, PuzzleMode.JIGSAW);

        Activity setup = openSetup(R.id.btnJigsaw);
        assertEquals(PuzzleMode.JIGSAW, UIApplication.PUZZLE_MODE);
        SeekBar bar = setup.findViewById(R.id.seekBar);
        assertEquals(Constants.MAX_DIMENSION - 3, bar.getMax());
        // The last played size, paused at 01:05; the jigsaw schema has the n - 1 inner lines.
        assertShows(setup, "5 x 5", "01:05", true);
        assertEquals(4, gridLines(setup.findViewById(R.id.imgPuzzleSchema), 5));

        slideTo(bar, 1);
        // A solved size shows its time but offers Play, not Resume/Restart.
        assertShows(setup, "4 x 4", "02:05", false);
        assertEquals(3, gridLines(setup.findViewById(R.id.imgPuzzleSchema), 4));
        slideTo(bar, 0);
        assertShows(setup, "3 x 3", "00:00", false);
        slideTo(bar, bar.getMax());
        assertShows(setup, Constants.MAX_DIMENSION + " x " + Constants.MAX_DIMENSION, "00:00", false);
        slideTo(bar, 2);
        assertShows(setup, "5 x 5", "01:05", true);

        // Resume at the paused 5 x 5 starts the jigsaw screen in resume mode rather than restart.
        setup.findViewById(R.id.btnResume).performClick();
        Intent play = shadowOf(setup).getNextStartedActivity();
        assertEquals(PlayPuzzleActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(5, play.getIntExtra("puzzleDimension", 0));
        assertEquals("1", play.getStringExtra("puzzleID"));
        assertEquals(Constants.RESUME_PUZZLE_MODE, play.getIntExtra("puzzleGameMode", 0));
    }

    /** The picture loads but its icon does not: the preview stays hidden, the size, time and Play still show. */
    @Test
    public void aMissingIconStillShowsTheLevel() throws Exception {
        // The setup screen is built without the mode choice, so the statics that choice would fill
        // are set by hand.
        UIApplication.PUZZLE_MODE = PuzzleMode.SLIDE;
        UIApplication.currentSelectedPuzzle = new PuzzleGame(1, NAME, "assets://internal_puzzles/none.jpg", IMAGE, PuzzleMode.SLIDE);
        Activity setup = Robolectric.buildActivity(LevelSetupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LevelSetupActivity.class).putExtra("puzzleID", "1")).setup().get();
        TestScreens.settle(2500);
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.rlPuzzlePreview).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.imgLoading).getVisibility());
        assertShows(setup, "4 x 4", "00:00", false);
    }

    @Test
    public void leaderboardOfflineShowsNoInternetToast() throws Exception {
        Activity setup = openSetup(R.id.btnJigsaw);
        // With no active network reported, the leaderboard tap must toast the error and start
        // nothing.
        shadowOf((ConnectivityManager) setup.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        setup.findViewById(R.id.btnLeaderboard).performClick();
        TestScreens.settle(300);
        assertEquals(setup.getString(R.string.noInternetError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setup).getNextStartedActivity());
    }
}
