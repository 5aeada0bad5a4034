package com.renrimex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renrimex.customComponents.PuzzleView;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** A 4 x 4 jigsaw game on a bundled puzzle, started as the level screen starts it. */
class JigsawGame {

    /** What the level screen leaves behind for the play screen, and the shared flags reset. */
    static void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sound off so no playback runs during the tests.
        SoundManager.getInstance(app).setSoundState(false);
        // cut() throws without currentPuzzleImage, so the picture is decoded before any play
        // screen starts.
        try (InputStream in = app.getAssets().open("internal_puzzles/animals1.jpg")) {
            UIApplication.currentPuzzleImage = BitmapFactory.decodeStream(in);
        }
        String image = "assets://internal_puzzles/animals1.jpg", icon = "assets://internal_puzzles/animals1icon.jpg";
        UIApplication.PUZZLE_MODE = PuzzleMode.JIGSAW;
        UIApplication.currentSelectedPuzzle = new PuzzleGame(1, "Animals 1", icon, image, PuzzleMode.JIGSAW);
        UIApplication.currentSelectedListItem = new PuzzleListItem(1, "Animals 1", icon, image);
        UIApplication.listOfPuzzles = new ArrayList<>(Arrays.asList(UIApplication.currentSelectedListItem,
                new PuzzleListItem(2, "Animals 2", icon, image)));
        // These statics outlive a single test. Each is reset so hints, locks or pause state from
        // an earlier test cannot carry over.
        UIApplication.numOfHints = 3;
        UIApplication.lockForPuzzleSolvedAnimation = false;
        UIApplication.isRewardVideoStarted = false;
        UIApplication.SHOP_TAB_HINTS = true;
        PlayPuzzleActivity.pausePressedLock = false;
    }

    /** Starts the play screen (mode 100 new, 101 resume) and waits until the board is up and the clock runs. */
    static ActivityController<PlayPuzzleActivity> start(int mode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayPuzzleActivity.class)
                .putExtra("puzzleDimension", 4).putExtra("puzzleID", "1").putExtra("puzzleGameMode", mode);
        return waitForBoard(Robolectric.buildActivity(PlayPuzzleActivity.class, intent).setup());
    }

    /** Waits until the play screen's board is up and the clock runs. */
    static ActivityController<PlayPuzzleActivity> waitForBoard(ActivityController<PlayPuzzleActivity> controller) throws Exception {
        // Polls at most 100 × 100 ms = 10 s for the loading lock to clear, then settles 300 ms
        // more.
        for (int i = 0; i < 100 && controller.get().lockedForLoadingPuzzleAnimation; i++) {
            TestScreens.settle(100);
        }
        TestScreens.settle(300);
        return controller;
    }

    /** Draws the screen once, as its first frame (Robolectric never draws it): the new board is scattered then. */
    static void drawFrame(Activity activity) {
        // The bitmap is sized to the laid-out window; a zero size would make createBitmap throw.
        View screen = activity.getWindow().getDecorView();
        screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** The time the play screen shows, in seconds. */
    static long seconds(Activity activity) {
        return Utils.getElipsedTimeInMilliSec(((TextView) activity.findViewById(R.id.txtTimer)).getText().toString()) / 1000;
    }

    static int groups() {
        // Counts group objects by identity, since PuzzleGroup has no equals, unlike
        // PuzzleGroup.sameGroup, which compares serials.
        HashSet<Object> groups = new HashSet<>();
        for (Piece piece : PuzzleView.puzzle.getPieces()) {
            groups.add(piece.getGroup());
        }
        return groups.size();
    }

    /** Drags the piece by (dx, dy) with the finger on the middle of its cell. */
    static void drag(View view, Piece piece, int dx, int dy) {
        // Pieces are square, so the width also gives the vertical middle.
        float x = piece.getX() + piece.getWidth() / 2f, y = piece.getY() + piece.getWidth() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // A halfway move before the final one; dx / 2 is integer division.
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Obtained events come from a pool and go back to it after dispatch.
        event.recycle();
    }
}
