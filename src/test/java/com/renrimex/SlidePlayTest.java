package com.renrimex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;
import com.renrimex.models.SlidePuzzle;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a 3 x 3 slide puzzle: the board seen in pixels, driven by real touch events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlidePlayTest {

    /** Tile i of the picture is painted in COLORS[i]; the gap shows as -1. */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
            Color.CYAN, Color.MAGENTA, 0xFFFF8000, 0xFF8000FF, Color.WHITE};
    /**
     * colorIndex gives this for any near-black pixel; being below 0, it sorts ahead of every tile.
     */
    private static final int GAP = -1;
    /** The picture size the level setup loads for this screen (90% of its 720 px width). */
    private static final int PICTURE = 648;
    /**
     * 648 / 3 = 216 px per cell; drag distances and pixel probes below are in these units.
     */
    private static final int CELL = PICTURE / 3;

    @Before
    public void setUp() {
        UIApplication.PUZZLE_MODE = PuzzleMode.SLIDE;
        // Three hints, so the hint test expects 2 shown and saved after one use.
        UIApplication.numOfHints = 3;
        // Set before each test, so each starts with a fresh picture even though one test recycles
        // it.
        UIApplication.currentPuzzleImage = picture();
        UIApplication.currentSelectedListItem = new PuzzleListItem(0, "animals1.jpg",
                "assets://internal_puzzles/animals1icon.jpg", "assets://internal_puzzles/animals1.jpg");
        UIApplication.currentSelectedPuzzle = new PuzzleGame(0, "animals1.jpg",
                "assets://internal_puzzles/animals1icon.jpg", "assets://internal_puzzles/animals1.jpg", PuzzleMode.SLIDE);
    }

    @Test
    public void draggedTilesSlideIntoTheGapByRowAndColumn() throws Exception {
        PlaySlideActivity game = start(100);
        int[] board = grid(game.slidePuzzle);
        // A new board leaves the gap in cell 8, the home corner.
        assertEquals(GAP, board[8]);
        // Cells 0 to 7 must hold each of tiles 0 to 7 exactly once.
        int[] tiles = Arrays.copyOf(board, 8);
        Arrays.sort(tiles);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, tiles);

        // The bottom row's two tiles slide right together, then the left column slides down.
        drag(game.slidePuzzle, 6, CELL, 0);
        int[] afterRow = grid(game.slidePuzzle);
        assertArrayEquals(new int[] {GAP, board[6], board[7]}, Arrays.copyOfRange(afterRow, 6, 9));
        // The gap is now in cell 6, so pulling cell 0 down moves cells 0 and 3 down one each.
        drag(game.slidePuzzle, 0, 0, CELL);
        int[] afterColumn = grid(game.slidePuzzle);
        assertEquals(GAP, afterColumn[0]);
        assertEquals(board[0], afterColumn[3]);
        assertEquals(board[3], afterColumn[6]);
    }

    @Test
    public void newBoardsCanBeSolvedBySliding() throws Exception {
        // With the gap in its home corner, only boards with an even number of inversions can be solved.
        for (int board = 0; board < 10; board++) {
            int[] cells = grid(start(100).slidePuzzle);
            int inversions = 0;
            // Only cells 0 to 7 are counted; the gap, in cell 8 here, takes no part.
            for (int i = 0; i < 8; i++) {
                for (int j = i + 1; j < 8; j++) {
                    inversions += cells[i] > cells[j] ? 1 : 0;
                }
            }
            assertEquals("board " + Arrays.toString(cells), 0, inversions % 2);
        }
    }

    @Test
    public void dragRules() throws Exception {
        PlaySlideActivity game = start(100);
        SlidePuzzle board = game.slidePuzzle;
        int[] first = grid(board);
        // CELL / 3 is 72 px, under the 108 px half cell.
        drag(board, 7, CELL / 3, 0);                  // less than half a cell: back to its place
        drag(board, 4, 0, CELL);                      // not in the gap's row or column: stays
        assertArrayEquals(first, grid(board));

        drag(board, 6, 3 * CELL, 0);                  // a long pull moves the row one cell only
        assertArrayEquals(new int[] {GAP, first[6], first[7]}, Arrays.copyOfRange(grid(board), 6, 9));
        // The gap is now in cell 6, so pulling cell 8 left slides cells 7 and 8 back.
        drag(board, 8, -2 * CELL, 0);                 // and back left
        assertArrayEquals(first, grid(board));
        // Only cell 5 moves, because cell 2 is not between it and the gap in cell 8.
        drag(board, 5, 0, CELL);                      // down one
        assertArrayEquals(new int[] {first[2], GAP, first[5]}, column(grid(board), 2));
        drag(board, 8, 0, -CELL);                     // and back up
        assertArrayEquals(first, grid(board));
    }

    @Test
    public void hintAnimatesTwoTilesToEachOthersPlace() throws Exception {
        // Tiles 0 and 1 exchanged, 6 and 7 exchanged; the hint puts tile 0 home.
        saveLayout(1, 0, 2, 3, 4, 5, 7, 6, 8);
        PlaySlideActivity game = start(101);
        // Robolectric runs a view animation on Choreographer frames, not by drawing the view.
        // Paused, the frames follow the clock, so the middle of the 300 ms animation can be seen.
        ShadowChoreographer.setPaused(true);
        game.findViewById(R.id.llHints).performClick();
        // 10 frames are 150 ms, half of the 300 ms move.
        frames(10);
        Bitmap middle = draw(game.slidePuzzle);
        // Half way, each tile is half a cell along, so at frameOffset + 10 px the dark board shows
        // through.
        assertEquals(GAP, colorIndex(middle, cellX(0) - CELL / 2 + 10, cellY(0)));
        // The two tiles cross on the border of cells 0 and 1.
        int between = colorIndex(middle, cellX(0) + CELL / 2, cellY(0));
        assertTrue("a moving tile between cells 0 and 1: " + between, between == 0 || between == 1);

        // 22 frames in all (330 ms) take the animation past its end.
        frames(12);
        // One hint sets one pair right; tiles 6 and 7 stay exchanged.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 7, 6, GAP}, grid(game.slidePuzzle));
        assertEquals("2", ((TextView) game.findViewById(R.id.txtNumOfHints)).getText().toString());
        assertEquals(2, UIApplication.prefs.getInt("numOfHints", 0));

        // The hint lock was released at the end, so a second hint finishes the puzzle.
        game.findViewById(R.id.llHints).performClick();
        frames(22);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, GAP}, grid(game.slidePuzzle));
    }

    @Test
    public void pausedLayoutComesBackOnResume() throws Exception {
        PlaySlideActivity game = start(100);
        // The tile in cell 7 moves into the gap in cell 8, leaving the gap in cell 7.
        drag(game.slidePuzzle, 7, CELL, 0);
        int[] played = grid(game.slidePuzzle);
        assertEquals(GAP, played[7]);
        game.findViewById(R.id.btnPause).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        game.onBackPressed();                          // closes the pause dialog
        game.onBackPressed();                          // leaves the game
        assertTrue(game.isFinishing());

        PlaySlideActivity resumed = start(101);
        assertArrayEquals(played, grid(resumed.slidePuzzle));
    }

    @Test
    public void placingTheLastTileOpensTheSolvedScreen() throws Exception {
        // Tile 7 is in cell 8 and the gap in cell 7, so one pull left solves the board.
        saveLayout(0, 1, 2, 3, 4, 5, 6, 8, 7);
        PlaySlideActivity game = start(101);
        drag(game.slidePuzzle, 8, -CELL, 0);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, GAP}, grid(game.slidePuzzle));
        TestScreens.settle(1800);                      // the board fades out first

        Intent solved = shadowOf(game).getNextStartedActivity();
        assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
        // Two-digit minutes and seconds, e.g. "01:05".
        assertTrue(solved.getStringExtra("elapsedChrono").matches("\\d\\d:\\d\\d"));
        assertTrue(game.isFinishing());
        assertEquals(7, UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[0]);
    }

    @Test
    public void aRecycledPictureLoadedAgainSlowlyStillStartsThePuzzle() throws Exception {
        // With the held picture recycled, the board can only be built from a fresh load.
        UIApplication.currentPuzzleImage.recycle();
        ImageLoader.getInstance().pause();             // the reload takes longer than the 300 ms wait
        PlaySlideActivity game = start(100);
        // The loader stays paused through start()'s 1500 ms, so the picture arrives well after the
        // 300 ms wait.
        ImageLoader.getInstance().resume();
        TestScreens.settle(1500);
        assertFalse(game.isFinishing());
        assertNotNull(game.slidePuzzle);
    }

    @Test
    public void hintTappedWithNoHintsLeftBeforeTheBoardIsBuiltOpensTheShop() {
        UIApplication.numOfHints = 0;
        UIApplication.listOfPuzzles = new ArrayList<>(Arrays.asList(UIApplication.currentSelectedListItem,
                UIApplication.currentSelectedListItem));     // the shop shows the second puzzle
        // No settle, so the tap lands before the board has loaded.
        PlaySlideActivity game = Robolectric.buildActivity(PlaySlideActivity.class, intent(100)).setup().get();
        game.findViewById(R.id.llHints).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Starts the game as the level setup does, and lets the board load. */
    private static PlaySlideActivity start(int gameMode) throws Exception {
        // gameMode 101 builds the board from the layout saved by saveLayout or by leaving a game;
        // 100 gives a new board, as these tests rely on.
        PlaySlideActivity game = Robolectric.buildActivity(PlaySlideActivity.class, intent(gameMode)).setup().get();
        // This waits in real time, so the board's background load can finish.
        TestScreens.settle(1500);
        return game;
    }

    private static Intent intent(int gameMode) {
        return new Intent(RuntimeEnvironment.getApplication(), PlaySlideActivity.class)
                .putExtra("puzzleDimension", 3).putExtra("puzzleID", "0").putExtra("puzzleGameMode", gameMode);
    }

    private static int[] column(int[] cells, int column) {
        return new int[] {cells[column], cells[column + 3], cells[column + 6]};
    }

    /** Runs n frames of 15 ms, the frame time Robolectric steps view animations by. */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        }
    }

    /** Saves a layout as a paused game does: cellOfTile[i] is the cell of tile i, tile 8 being the gap. */
    private static void saveLayout(int... cellOfTile) {
        StringBuilder saved = new StringBuilder();
        for (int cell : cellOfTile) {
            // One "cell+x+y|" entry per tile, with x and y the cell's top left in pixels; cell 5
            // gives "5+432+216|".
            saved.append(cell).append('+').append(cell % 3 * CELL).append('+').append(cell / 3 * CELL).append('|');
        }
        // The key joins puzzleID "0" and puzzleDimension 3 from intent(); keep them in step.
        UIApplication.editor.putString("0_3", saved.toString()).commit();
    }

    private static Bitmap picture() {
        // RGB_565 rounds the colors, so colorIndex matches by nearest color, not by equality.
        Bitmap picture = Bitmap.createBitmap(PICTURE, PICTURE, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        for (int i = 0; i < 9; i++) {
            paint.setColor(COLORS[i]);
            canvas.drawRect(i % 3 * CELL, i / 3 * CELL, (i % 3 + 1) * CELL, (i / 3 + 1) * CELL, paint);
        }
        return picture;
    }

    /** Draws the board (as the screen would) and reads which tile shows in each cell. */
    private static int[] grid(SlidePuzzle board) {
        Bitmap shown = draw(board);
        int[] cells = new int[9];
        for (int i = 0; i < 9; i++) {
            cells[i] = colorIndex(shown, cellX(i), cellY(i));
        }
        return cells;
    }

    private static Bitmap draw(SlidePuzzle board) {
        // A board not yet laid out has size 0, and createBitmap throws.
        Bitmap shown = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(shown));
        return shown;
    }

    private static int cellX(int cell) {
        // The board is drawn frameOffset px in; cell 4's centre is frameOffset + 216 + 108.
        return SlidePuzzle.frameOffset + cell % 3 * CELL + CELL / 2;
    }

    private static int cellY(int cell) {
        return SlidePuzzle.frameOffset + cell / 3 * CELL + CELL / 2;
    }

    private static int colorIndex(Bitmap shown, int x, int y) {
        int pixel = shown.getPixel(x, y);
        // Every entry of COLORS has a channel at 255, so a pixel this dark shows no tile.
        if (Color.red(pixel) < 60 && Color.green(pixel) < 60 && Color.blue(pixel) < 60) {
            return GAP;
        }
        int best = 0;
        for (int i = 1; i < COLORS.length; i++) {
            if (distance(pixel, COLORS[i]) < distance(pixel, COLORS[best])) {
                best = i;
            }
        }
        return best;
    }

    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /** A finger put on the middle of a cell, moved by (dx, dy) in four steps and lifted. */
    private static void drag(SlidePuzzle board, int cell, int dx, int dy) {
        draw(board);                                   // the board is on screen before a finger reaches it
        float x = cellX(cell);
        float y = cellY(cell);
        // Moves come every 16 ms and the finger lifts at 80 ms; with dx 216 the finger passes 54,
        // 108, 162 and 216 px.
        long down = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            board.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE,
                    x + dx * step / 4f, y + dy * step / 4f, 0));
        }
        board.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
