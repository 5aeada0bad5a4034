/*
 * Checks the pause dialog and the shop dialog over a running jigsaw game from JigsawGame, which is
 * set up again before each test. idle advances the main looper's clock, so the game timer read
 * through JigsawGame.seconds can be compared across pause and close, and the daily reward
 * countdown can tick. Hint counts and the reward live in UIApplication statics, prefs and
 * DRManager, which the tests set and read directly.
 */
package com.renrimex;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drmanager.helpers.DRManager;
import com.renrimex.customComponents.PausedGameDialog;
import com.renrimex.customComponents.ShopDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pause dialog and the shop with its daily reward, opened from a running jigsaw game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseShopDialogTest {

    @Before
    public void setUp() throws Exception {
        JigsawGame.prepare();
    }

    /** Pause stops the clock under the dialog; the sound button flips icon and setting; close restarts the clock where it stood. */
    @Test
    public void pauseStopsTheClockAndCloseResumesIt() throws Exception {
        PlayPuzzleActivity activity = JigsawGame.start(100).get();
        // Lets the clock run a second so it is already counting when the pause comes.
        idle(1000);

        activity.findViewById(R.id.btnPause).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PausedGameDialog && dialog.isShowing());
        assertNotNull(((ImageView) dialog.findViewById(R.id.imgBluredBgd)).getDrawable());
        assertNotNull(((ImageView) dialog.findViewById(R.id.imgPuzzlePreview)).getDrawable());
        // The timer is read before and after three idle seconds; the dialog must hold it still.
        long stood = JigsawGame.seconds(activity);
        idle(3000);
        assertEquals(stood, JigsawGame.seconds(activity));

        ImageView sound = dialog.findViewById(R.id.btnSound);
        // getCreatedFromResId tells which drawable the icon was built from; one tap swaps it and
        // stores soundOn as false, the true default making a missing key fail.
        assertEquals(R.drawable.sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertEquals(R.drawable.sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        assertFalse(UIApplication.prefs.getBoolean("soundOn", true));

        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
        // Closing adds none of the paused time back.
        assertEquals(stood, JigsawGame.seconds(activity));
        idle(2100); // the tick follows the frames, a little after the second
        assertEquals(stood + 2, JigsawGame.seconds(activity));
    }

    /** With no hints the hint button opens the shop: the tabs switch the rows and the video row says there is no video. */
    @Test
    public void hintWithNoHintsOpensTheShop() throws Exception {
        // With zero hints the hint button opens the shop instead of using one.
        UIApplication.numOfHints = 0;
        PlayPuzzleActivity activity = JigsawGame.start(100).get();

        activity.findViewById(R.id.llHints).performClick();
        Dialog shop = ShadowDialog.getLatestDialog();
        assertTrue(shop instanceof ShopDialog && shop.isShowing());
        View window = shop.getWindow().getDecorView();
        // The opening tab holds the video row and the purchase rows together.
        assertTrue(TestScreens.texts(window).containsAll(Arrays.asList("5 hints (watch a video)", "Animals 2", "Remove ads", "Restore purchases")));
        idle(100);

        shop.findViewById(R.id.btnPuzzles).performClick();
        assertTrue(TestScreens.texts(window).contains("5 hints (watch a video)"));
        // The Puzzles tab keeps the video row but drops Remove ads, and its tab icon turns to the
        // selected drawable.
        assertFalse(TestScreens.texts(window).contains("Remove ads"));
        assertEquals(R.drawable.puzzles_tab_sel, shadowOf(((ImageView) shop.findViewById(R.id.btnPuzzles)).getDrawable()).getCreatedFromResId());
        shop.findViewById(R.id.btnHints).performClick();
        assertTrue(TestScreens.texts(window).contains("Remove ads"));

        // findViewById returns the first row with this id, here the video row; with no video
        // loaded it toasts and the video flag stays false.
        shop.findViewById(R.id.rlInAppItemRoot).performClick();
        assertEquals(activity.getString(R.string.rewardVideoUnavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(UIApplication.isRewardVideoStarted);
    }

    /** A ready reward adds bonusHints once (shown on the play screen after the shop closes), then the footer counts down and cannot collect again. */
    @Test
    public void dailyRewardAddsHintsOnceThenCountsDown() throws Exception {
        UIApplication.numOfHints = 0;
        PlayPuzzleActivity activity = JigsawGame.start(100).get();
        activity.findViewById(R.id.llHints).performClick();
        Dialog shop = ShadowDialog.getLatestDialog();
        View footer = shop.findViewById(R.id.rlFooter);
        // Read from resources so the test follows whatever amount the app grants.
        int bonus = activity.getResources().getInteger(R.integer.bonusHints);

        // performClick is true only when a click listener ran; the hints then go from 0 to bonus
        // and are stored, the -1 default making a missing key fail.
        assertTrue(footer.performClick());
        assertEquals(bonus, UIApplication.numOfHints);
        assertEquals(bonus, UIApplication.prefs.getInt("numOfHints", -1));
        assertFalse(DRManager.getInstance().isDailyRewardAvailable(activity));
        idle(1100);
        TextView timer = shop.findViewById(R.id.txtDailyRewardTimer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // A second after collecting, the countdown shows 23:59:5x, the start of a 24-hour wait;
        // the actual text is the failure message.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("23:59:5\\d"));

        // A second tap during the countdown adds nothing.
        footer.performClick();
        assertEquals(bonus, UIApplication.numOfHints);

        shop.findViewById(R.id.btnClose).performClick();
        assertEquals(String.valueOf(bonus), ((TextView) activity.findViewById(R.id.txtNumOfHints)).getText().toString());
    }

    /**
     * Advances the main looper's clock by millis, running every task due within that time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
