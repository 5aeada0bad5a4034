/*
 * Exercises the solved screen for a jigsaw puzzle whose decoded bundled picture setUp puts in
 * UIApplication statics; solvedScreen opens it with a ready elapsed-time string. Share and save
 * tests register target activities with the shadow package manager, poll for the chooser the
 * screen starts for result and answer crop requests with receiveResult. The rater test counts
 * solved screens and moves raterLastTime in prefs back past a day. The continue test returns to a
 * setup screen built by ModeChoiceAndLevelSetupTest.
 */
package com.renrimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.cms.CMSMain;
import com.renrimex.helpers.ScalingPhotos;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The solved screen: picture and time, sharing, saving to the gallery, rating, continue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleSolvedTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CMSMain.setConsent(app, true);
        UIApplication.PUZZLE_MODE = PuzzleMode.JIGSAW;
        // The selected puzzle and its decoded picture are set as the play flow would leave them;
        // the try block closes the stream.
        UIApplication.currentSelectedPuzzle = new PuzzleGame(1, "Animals 1",
                ModeChoiceAndLevelSetupTest.ICON, ModeChoiceAndLevelSetupTest.IMAGE, PuzzleMode.JIGSAW);
        try (InputStream in = app.getAssets().open("internal_puzzles/animals1.jpg")) {
            UIApplication.currentPuzzleImage = BitmapFactory.decodeStream(in);
        }
    }

    Activity solvedScreen() throws Exception {
        Intent intent = new Intent(app, PuzzleSolvedActivity.class).putExtra("elapsedChrono", "01:05");
        Activity solved = Robolectric.buildActivity(PuzzleSolvedActivity.class, intent).setup().get();
        TestScreens.settle(800);
        return solved;
    }

    void addActivity(String pkg, String action) {
        // Registers an activity named pkg + ".Main" whose filter takes the action, the DEFAULT
        // category and any image type, so image intents for that action resolve to it.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    ShadowActivity.IntentForResult awaitStartedForResult(Activity activity) throws Exception {
        // Polls up to 30 x 100 ms = 3 s, since the chooser is started after the screen's own work
        // settles; on timeout the latest toast goes into the message.
        for (int i = 0; i < 30; i++) {
            TestScreens.settle(100);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started;
        }
        throw new AssertionError("nothing started; toast: " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeShareSendsFramedPictureThroughProvider() throws Exception {
        addActivity("com.example.share", Intent.ACTION_SEND);
        Activity solved = solvedScreen();
        assertTrue(TestScreens.texts(solved.getWindow().getDecorView()).contains("01:05"));
        // The screen shows the very bitmap object held in currentPuzzleImage.
        assertSame(UIApplication.currentPuzzleImage, ((android.graphics.drawable.BitmapDrawable)
                ((ImageView) solved.findViewById(R.id.imgSolvedPuzzle)).getDrawable()).getBitmap());

        solved.findViewById(R.id.btnNativeShare).performClick();
        ShadowActivity.IntentForResult chooser = awaitStartedForResult(solved);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the send intent, whose package is pinned to the one registered share
        // app.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.share", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(solved.getString(R.string.sharedImageMessage)));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.renrimex/cache/sharable_puzzle.png", uri.toString());
        Bitmap png;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            png = BitmapFactory.decodeStream(in);
        }
        // The picture inside a frame.
        assertEquals(png.getWidth(), png.getHeight());
        // The centre of the PNG carries the puzzle image's pixel at (400, 400), while a corner
        // pixel differs from it, taken as the frame.
        assertEquals(UIApplication.currentPuzzleImage.getPixel(400, 400), png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
        assertTrue(png.getPixel(2, 2) != png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
    }

    @Test
    public void networkShareWithoutItsAppToastsNotInstalled() throws Exception {
        Activity solved = solvedScreen();
        // Each row pairs a share button with the toast that its app's absence should give.
        int[][] buttons = {{R.id.btnFbShare, R.string.facebookNotInstalledMessage},
                {R.id.btnTwitterShare, R.string.twitterNotInstalledMessage},
                {R.id.btnInstagramShare, R.string.instagramNotInstalledMessage},
                {R.id.btnGooglePlusShare, R.string.googlePlusNotInstalledMessage}};
        for (int[] button : buttons) {
            solved.findViewById(button[0]).performClick();
            // Waits up to 50 x 100 ms for this button's own toast, since the previous button's
            // toast stays the latest until a new one appears.
            for (int i = 0; i < 50 && !solved.getString(button[1]).equals(ShadowToast.getTextOfLatestToast()); i++) {
                TestScreens.settle(100);
            }
            assertEquals(solved.getString(button[1]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(solved).getNextStartedActivity());
    }

    @Test
    public void saveToGalleryCropsIntoPublicFolderAndToastsResult() throws Exception {
        addActivity("com.example.crop", "com.android.camera.action.CROP");
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        Activity solved = solvedScreen();

        solved.findViewById(R.id.btnSaveToGallery).performClick();
        ShadowActivity.IntentForResult chooser = awaitStartedForResult(solved);
        assertEquals(Constants.START_CROP_INTENT, chooser.requestCode);
        Intent crop = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.crop", crop.getPackage());
        // The crop reads a cached copy through the provider and writes to the public file named
        // from the puzzle name and an underscore.
        assertEquals("content://com.renrimex/cache/saved_puzzle.png", crop.getData().toString());
        String saved = PuzzleSolvedActivity.file.getPath();
        assertTrue(saved.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Animals 1_"));
        assertEquals(Uri.fromFile(PuzzleSolvedActivity.file), crop.getParcelableExtra("output"));

        // receiveResult delivers a result to the request that started this intent; cancel and OK
        // each give their own toast, OK prefixing the path and a newline.
        shadowOf(solved).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(solved.getString(R.string.savingImageCancelled), ShadowToast.getTextOfLatestToast());
        shadowOf(solved).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(saved + "\n" + solved.getString(R.string.successfullySavedImage), ShadowToast.getTextOfLatestToast());

        // The result can come back to a recreated process, where the saved path is gone.
        PuzzleSolvedActivity.file = null;
        shadowOf(solved).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // With no saved path, the OK result must still leave the screen open.
        assertFalse(solved.isFinishing());
    }

    /** The 565 reader gives the asked size filled with the whole picture, whatever size sampling decoded. */
    @Test
    public void readImage565FillsTheAskedSize() {
        // Asked for 500 x 400 regardless of the drawable's own size; equal opposite corners show
        // the frame reaches both far edges.
        Bitmap frame = ScalingPhotos.readImage565(app, R.drawable.frame, 500, 400);
        assertEquals(500, frame.getWidth());
        assertEquals(400, frame.getHeight());
        assertEquals(frame.getPixel(0, 0), frame.getPixel(499, 399));
    }

    /** Continue after the play screen reported the solve: back on level setup, solved at that size. */
    @Test
    public void continueReturnsToLevelSetupShowingSolvedSize() throws Exception {
        Activity setup = ModeChoiceAndLevelSetupTest.openSetup(R.id.btnJigsaw);
        // Play starts the jigsaw screen, which is not built here; the lines below do what it does
        // on solving.
        setup.findViewById(R.id.btnPlay).performClick();
        assertEquals(PlayPuzzleActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // What the play screen does on the last piece before it opens the solved screen.
        UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension,
                Constants.PUZZLE_STATE_SOLVED, 65000L, UIApplication.PUZZLE_MODE);
        // lastPlayedDimension is the slider index and the listener takes the size, so index 1
        // becomes 1 + 3 = 4, the 4 x 4 checked below.
        PlayPuzzleActivity.puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);

        Activity solved = solvedScreen();
        solved.findViewById(R.id.btnContinue).performClick();
        // Continue finishes only the solved screen; the setup screen under it shows the solved
        // size with 01:05 and Play.
        assertTrue(solved.isFinishing());
        assertFalse(setup.isFinishing());
        ModeChoiceAndLevelSetupTest.assertShows(setup, "4 x 4", "01:05", false);
    }

    static RatingBar ratingBar(View view) {
        // Depth-first search for the first RatingBar; the loop runs only for view groups, and null
        // means none.
        if (view instanceof RatingBar) return (RatingBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RatingBar found = ratingBar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The rate dialog a new solved screen shows, or null. */
    AlertDialog rateDialogOfNextSolve() throws Exception {
        // Reset so a dialog from an earlier solved screen is never returned; each call opens one
        // new solved screen, which counts as one solve.
        ShadowAlertDialog.reset();
        solvedScreen();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void dayPasses() {
        // Moves the last ask back 25 h = 90,000,000 ms, one hour past the 24-hour wait.
        UIApplication.prefs.edit().putLong("raterLastTime", System.currentTimeMillis() - 25 * 3600000L).apply();
    }

    void tapStars(AlertDialog dialog, int stars) throws Exception {
        RatingBar bar = ratingBar(dialog.getWindow().getDecorView());
        // Aims at the middle of the chosen star: e.g. 5 stars on a 250 px track with no padding
        // put 4 stars at (4 - 0.5) * 50 = 175.
        float x = bar.getPaddingLeft() + (stars - 0.5f) * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / bar.getNumStars();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        TestScreens.settle(200);
    }

    /** Asks after 2 solves and 24 hours; 4+ stars open the store, fewer offer mail; never again once rated. */
    @Test
    public void raterAsksByItsRulesAndRoutesByStars() throws Exception {
        assertNull(rateDialogOfNextSolve());
        assertNull(rateDialogOfNextSolve()); // second solve, but within 24 hours
        dayPasses();
        // With two solves behind it and a day passed, this solve asks.
        AlertDialog dialog = rateDialogOfNextSolve();
        assertTrue(TestScreens.texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.ratePopupMessage)));
        dialog.cancel();
        dayPasses();
        assertNull(rateDialogOfNextSolve()); // a day, but only one solve since it asked
        // A day is gone and this is the second solve since the ask, so it asks again.
        dialog = rateDialogOfNextSolve();
        tapStars(dialog, 4);
        // Four stars start the store page, read from the application's record of started
        // activities.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.renrimex", store.getDataString());
        dayPasses();
        assertNull(rateDialogOfNextSolve());
        assertNull(rateDialogOfNextSolve());

        // A fresh install rated with 3 stars: the feedback offer, and no mail app to take it.
        UIApplication.prefs.edit().clear().apply();
        // With prefs cleared this first solve does not ask; after a day the second does.
        rateDialogOfNextSolve();
        dayPasses();
        tapStars(rateDialogOfNextSolve(), 3);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(TestScreens.texts(feedback.getWindow().getDecorView()).contains(app.getString(R.string.feedbackPopupMessage)));
        // With activity checking on, starting an intent that nothing resolves throws, so the mail
        // offer ends in the error toast.
        shadowOf(app).checkActivities(true);
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestScreens.settle(100);
        assertEquals(app.getString(R.string.feedbackError), ShadowToast.getTextOfLatestToast());
    }
}
