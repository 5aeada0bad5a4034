package com.renrimex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.renrimex.customComponents.PuzzleView;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.Puzzle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.renrimex.JigsawGame.drag;
import static com.renrimex.JigsawGame.groups;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jigsaw play screen on a 4 x 4 puzzle: cut, scatter, drag and join, hints, save and resume, solved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JigsawPlayTest {

    int cell;

    @Before
    public void setUp() throws Exception {
        JigsawGame.prepare();
        // Same formula as PuzzleGenerator.cut for dimension 4, and it must change with it. A 720
        // px screen gives 88.
        cell = UIApplication.screenWidth * 588 / 720 * 6 / 10 / 4;
    }

    /** 16 shaped pieces scattered on the first draw; joining every pair opens the solved screen with the time. */
    @Test
    public void newGameIsScatteredAndJoiningEveryPairOpensSolvedScreen() throws Exception {
        PlayPuzzleActivity activity = JigsawGame.start(100).get();
        List<Piece> pieces = new ArrayList<>(PuzzleView.puzzle.getPieces());
        assertEquals(16, pieces.size());
        assertSame(activity.pv, ((android.view.ViewGroup) activity.findViewById(R.id.rlPuzzleViewHolder)).getChildAt(0));

        JigsawGame.drawFrame(activity);
        int inSolvedPlace = 0;
        for (int i = 0; i < 16; i++) {
            Piece piece = pieces.get(i);
            // Margins are equal on both sides, so the bitmap's middle is the cell's middle.
            int half = piece.getWidth() / 2;
            // shaped: the bitmap's corners are see-through, the middle of its cell is picture
            assertEquals(0, Color.alpha(piece.display.getPixel(0, 0)));
            assertEquals(255, Color.alpha(piece.display.getPixel(half, half)));
            assertTrue(piece.getX() >= 0 && piece.getX() + piece.getWidth() <= activity.pv.getWidth());
            // Counts pieces still at their solved spot (col * cell, row * cell). At least one must
            // have moved.
            if (piece.getX() == i % 4 * cell && piece.getY() == i / 4 * cell) {
                inSolvedPlace++;
            }
        }
        assertTrue("scattered", inSolvedPlace < 16);
        // Scattering keeps every piece in its own group.
        assertEquals(16, groups());

        // Runs the clock past 2 s so the time check below has a value to compare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        for (Piece piece : pieces) {
            // Joining each piece to its right and bottom neighbours links all 16 into one group.
            if (piece.getRight() != null) piece.getRight().snap(piece);
            if (piece.getBottom() != null) piece.getBottom().snap(piece);
        }
        assertEquals(1, groups());
        String shown = PlayPuzzleActivity.chronometer.getText().toString();
        assertTrue(shown, JigsawGame.seconds(activity) >= 2);
        TestScreens.settle(2500);
        Intent solved = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
        // The solved screen gets exactly the text the clock showed when the last pair joined.
        assertEquals(shown, solved.getStringExtra("elapsedChrono"));
        assertTrue(activity.isFinishing());
    }

    /** A hint joins one pair, costs one hint (kept and shown) and 2 s per row of the puzzle. */
    @Test
    public void hintJoinsAPairAndCostsAHintAndTime() throws Exception {
        PlayPuzzleActivity activity = JigsawGame.start(100).get();
        long before = JigsawGame.seconds(activity);

        activity.findViewById(R.id.llHints).performClick();

        assertEquals(15, groups());
        assertEquals(2, UIApplication.numOfHints);
        assertEquals(2, UIApplication.prefs.getInt("numOfHints", -1));
        assertEquals("2", ((TextView) activity.findViewById(R.id.txtNumOfHints)).getText().toString());
        // 4 rows × 2 s = 8 s added to the clock.
        assertEquals(before + 2 * 4, JigsawGame.seconds(activity));
    }

    /** Leaving saves the board; Resume cuts the same shapes and puts every piece back in its place and group. */
    @Test
    public void leavingAndResumingBringsBackTheSameLayout() throws Exception {
        ActivityController<PlayPuzzleActivity> first = JigsawGame.start(100);
        JigsawGame.drawFrame(first.get());
        // A hint joins one pair, so group membership is part of what the save must keep.
        first.get().findViewById(R.id.llHints).performClick();
        Puzzle played = PuzzleView.puzzle;
        String layout = layout();

        first.get().onBackPressed();
        // The first screen is destroyed before resuming, so the resumed board can only come from
        // the save.
        first.pause().stop().destroy();
        JigsawGame.start(101);

        // A different Puzzle object shows the layout was loaded, not reused.
        assertNotSame(played, PuzzleView.puzzle);
        assertEquals(layout, layout());
        assertEquals(15, groups());
    }

    /** Turning the screen rebuilds it on the saved board: same layout, moves and time, the board shown once. */
    @Test
    public void turningTheScreenKeepsTheBoardMovesAndTime() throws Exception {
        ActivityController<PlayPuzzleActivity> game = JigsawGame.start(100);
        JigsawGame.drawFrame(game.get());
        game.get().findViewById(R.id.llHints).performClick();
        // A small drag so the move counter has a value that must survive.
        drag(game.get().pv, PuzzleView.puzzle.getPieces().get(0), 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        String layout = layout();
        int moves = UIApplication.numOfMoves[0];
        long seconds = JigsawGame.seconds(game.get());

        PlayPuzzleActivity activity = JigsawGame.waitForBoard(game.recreate()).get();

        assertFalse(activity.isFinishing());
        assertEquals(layout, layout());
        assertEquals(moves, UIApplication.numOfMoves[0]);
        assertTrue(JigsawGame.seconds(activity) >= seconds);
        android.view.ViewGroup holder = activity.findViewById(R.id.rlPuzzleViewHolder);
        // Exactly one child: the rebuilt screen must not add the board a second time.
        assertEquals(1, holder.getChildCount());
        assertSame(activity.pv, holder.getChildAt(0));
    }

    /** A resume whose save was cut short closes the screen with a message, also after an earlier game. */
    @Test
    public void aResumeThatCannotLoadClosesTheScreen() throws Exception {
        ActivityController<PlayPuzzleActivity> first = JigsawGame.start(100);
        first.get().onBackPressed();
        first.pause().stop().destroy();
        String dir = Utils.getPuzzleDirectoryLocation(first.get(), "1", 4);
        // Empties puzzle.txt, as a save cut off before anything was written.
        new java.io.FileWriter(dir + "/puzzle.txt").close();

        ActivityController<PlayPuzzleActivity> resumed = Robolectric.buildActivity(PlayPuzzleActivity.class,
                new Intent(first.get().getIntent()).putExtra("puzzleGameMode", 101)).setup();
        TestScreens.settle(600);

        assertTrue(resumed.get().isFinishing());
        assertEquals(resumed.get().getString(R.string.fetchingPuzzlesDialogError), ShadowToast.getTextOfLatestToast());
        resumed.pause().stop().destroy();
    }

    /** Through touches: a drop within a quarter cell of the neighbour's side joins, a pixel further does not; joined pieces drag together. */
    @Test
    public void dropsJoinWithinAQuarterCellOnEachSideAndGroupsMoveTogether() throws Exception {
        PlayPuzzleActivity activity = JigsawGame.start(100).get();
        List<Piece> pieces = new ArrayList<>(PuzzleView.puzzle.getPieces()); // not drawn yet: index = row * 4 + col
        // With cell 88, near is 22.
        int near = cell / 4;
        for (Piece piece : pieces) {
            // moveTo moves the whole group; here every piece is still on its own.
            moveTo(piece, 500, 950); // one pile, away from the spots below
        }
        // piece, its neighbour, where the piece belongs beside the neighbour: left, right, top, bottom
        int[][] cases = {{1, 0, cell, 0}, {2, 3, -cell, 0}, {9, 5, 0, cell}, {10, 14, 0, -cell}};
        int moves = UIApplication.numOfMoves[0];
        for (int[] c : cases) {
            Piece piece = pieces.get(c[0]), neighbour = pieces.get(c[1]);
            moveTo(neighbour, 250, 250);
            moveTo(piece, 250, 650);

            // Lands near + 1 off in x and near off in y, just outside the join distance.
            drag(activity.pv, piece, 250 + c[2] + near + 1 - piece.getX(), 250 + c[3] - near - piece.getY());
            assertNotSame(neighbour.getGroup(), piece.getGroup());
            // One pixel back puts x within near, so the pair joins and snaps to the exact spot.
            drag(activity.pv, piece, -1, 0);
            assertSame(neighbour.getGroup(), piece.getGroup());
            assertEquals(250 + c[2], piece.getX());
            assertEquals(250 + c[3], piece.getY());
            // The last pair stays where it is for the group drag below.
            if (c[0] != 10) {
                moveTo(neighbour, 500, 950);
            }
        }
        // Four joins among 16 single pieces leave 12 groups.
        assertEquals(12, groups());

        Piece piece = pieces.get(10), neighbour = pieces.get(14);
        drag(activity.pv, neighbour, 40, 60);
        // 14 was at (250, 250); piece 10 moves with it, one cell above.
        assertEquals(290, neighbour.getX());
        assertEquals(310, neighbour.getY());
        assertEquals(290, piece.getX());
        assertEquals(310 - cell, piece.getY());
        // Eight drags in the loop plus this one. moveTo calls translate directly and counts no
        // moves.
        assertEquals(moves + 9, UIApplication.numOfMoves[0]);
    }

    /** A joined group dragged toward an edge stops when its outermost piece gets there, not the one held. */
    @Test
    public void groupsStopAtTheEdgesByTheirOutermostPieces() throws Exception {
        PlayPuzzleActivity activity = JigsawGame.start(100).get();
        List<Piece> pieces = new ArrayList<>(PuzzleView.puzzle.getPieces());
        for (Piece piece : pieces) {
            moveTo(piece, 500, 950);
        }
        // an L of pieces 0 (top left), 4 below it and 5 right of 4, held by 5
        Piece corner = pieces.get(0), held = pieces.get(5);
        // Snapping 4 to 0 and 5 to 4 places them relative to the corner.
        moveTo(corner, 200, 100);
        pieces.get(4).snap(corner);
        held.snap(pieces.get(4));

        drag(activity.pv, held, 0, -300);
        // The corner, the topmost piece, stops the upward drag even though piece 5, one cell
        // lower, is held.
        assertEquals(-50, corner.getY());
        drag(activity.pv, held, -500, 0);
        assertEquals(-50, corner.getX());
        // The held piece stays one cell right of the corner when the group stops.
        assertEquals(-50 + cell, held.getX());
    }

    private static int firstOfGroup(List<Piece> pieces, Piece piece) {
        // Ends because the piece itself is in the list; groups are compared as objects.
        int i = 0;
        while (pieces.get(i).getGroup() != piece.getGroup()) i++;
        return i;
    }

    private static void moveTo(Piece piece, int x, int y) {
        // translate subtracts, so current minus target puts the group's piece on the target.
        piece.getGroup().translate(piece.getX() - x, piece.getY() - y);
    }

    /** Each piece in drawing order: place, group (as the list place of its first member) and shape. */
    private String layout() {
        List<Piece> pieces = PuzzleView.puzzle.getPieces();
        StringBuilder sb = new StringBuilder();
        for (Piece p : pieces) {
            // m is the margin. Probes sit cell / 8 (0.125 cell) outside each side's middle: inside
            // a tab's 0.24 reach, outside the piece for a blank or flat side.
            int m = (p.getWidth() - cell) / 2, mid = p.getWidth() / 2, out = cell / 8;
            sb.append(p.getX()).append(',').append(p.getY()).append(" g").append(firstOfGroup(pieces, p))
                    .append(p.inMe(p.getX() + mid, p.getY() + m - out) ? " T" : " -")
                    .append(p.inMe(p.getX() + m + cell + out, p.getY() + mid) ? "R" : "-")
                    .append(p.inMe(p.getX() + mid, p.getY() + m + cell + out) ? "B" : "-")
                    .append(p.inMe(p.getX() + m - out, p.getY() + mid) ? "L" : "-").append('\n');
        }
        return sb.toString();
    }
}
