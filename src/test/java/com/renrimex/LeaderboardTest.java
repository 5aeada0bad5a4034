/*
 * Runs LeaderboardActivity for the 3 x 3 slide size against a local HTTP server that setUp starts
 * and tearDown stops. Plain-HTTP traffic from the app reaches that server through the
 * http.proxyHost and http.proxyPort properties, while get() calls it directly to play another
 * player. Each test opens a fresh activity, waits with TestScreens.settle, and then reads rows
 * either from the pinned rlLocalUserHolder or from rvContent. The tests cover the first-visit name
 * dialog, ranking after another player submits, renaming, cancelling, a queued failed score, and a
 * server that cannot be reached.
 */
package com.renrimex;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The slide leaderboard of the 3 x 3 size against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LeaderboardTest {

    private HttpServer standIn;

    @Before
    public void setUp() throws Exception {
        // The port is never fixed: it is read back from getAddress() both here and in get().
        standIn = server.StandInServer.start(0);
        // The http.proxyHost and http.proxyPort properties send every http: URLConnection in this
        // JVM to the server, whatever host the app names, so the app needs no test-specific
        // address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.getAddress().getPort()));
        UIApplication.PUZZLE_MODE = PuzzleMode.SLIDE;
        UIApplication.currentChosenDimension = 3;
        // The saved 95000 ms is the time the rows later show as 01:35.
        UIApplication.currentSelectedPuzzle = new PuzzleGame(0, "animals1.jpg",
                "assets://internal_puzzles/animals1icon.jpg", "assets://internal_puzzles/animals1.jpg", PuzzleMode.SLIDE);
        // Solved the 3 x 3 slide puzzle in 1:35.
        UIApplication.currentSelectedPuzzle.savePuzzleState(0, 7, 95000, PuzzleMode.SLIDE);
    }

    @After
    public void tearDown() {
        // standIn is null after withTheServerDownTheScreenSaysSoAndCloses, which has already
        // stopped the server itself.
        if (standIn != null) {
            standIn.stop(0);
        }
        // Clearing the properties keeps later tests in the same JVM from routing HTTP to a port
        // that is now closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void firstVisitAsksForANameThenPinsThePlayersRow() throws Exception {
        LeaderboardActivity board = open();
        // The cast fails unless the newest dialog is the name dialog, which is shown when no name
        // is stored.
        ChangeNameDialog dialog = (ChangeNameDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With the field still empty, OK must only raise a toast and leave the dialog open.
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edtUserName)).setText("Ana");
        dialog.findViewById(R.id.btnOk).performClick();
        TestScreens.settle(1500);
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, board.rlLocalUserHolder.getVisibility());
        // The same row appears twice: pinned above the list and as the first list entry.
        assertEquals(Arrays.asList("1", "Ana", "01:35"), shown(board.rlLocalUserHolder));
        assertEquals(Arrays.asList("1", "Ana", "01:35"), row(board, 0));

        // Bea is faster (1:00); on the next visit Ana is not asked again and ranks second.
        String bea = get("register?userid=0&faceid=&name=Bea&identity=x").split("\t")[1];
        get("submit?userid=" + bea + "&identity=com.renrimex.slide&discipline=30&score=99999940&save=0&withrank=0");
        // The second open builds a new activity, so Ana's name must now come from stored state.
        LeaderboardActivity again = open();
        // Every dialog shown so far is checked, so an old dialog that is still showing would also
        // fail the test.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ChangeNameDialog && shown.isShowing());
        }
        assertEquals(Arrays.asList("2", "Ana", "01:35"), shown(again.rlLocalUserHolder));
        assertEquals(Arrays.asList("1", "Bea", "01:00"), row(again, 0));
        assertEquals(Arrays.asList("2", "Ana", "01:35"), row(again, 1));

        // Renaming loads the board again: the pinned row is replaced, not added a second time.
        again.btnChangeName.performClick();
        ChangeNameDialog rename = (ChangeNameDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtUserName)).setText("Ann");
        rename.findViewById(R.id.btnOk).performClick();
        TestScreens.settle(1500);
        // A single child proves the reload replaced the pinned row instead of adding a second one.
        assertEquals(1, again.rlLocalUserHolder.getChildCount());
        assertEquals(Arrays.asList("2", "Ann", "01:35"), shown(again.rlLocalUserHolder));
    }

    @Test
    public void cancellingTheNameClosesTheScreen() throws Exception {
        LeaderboardActivity board = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(board.isFinishing());
    }

    @Test
    public void aQueuedFailedScoreIsSentWithTheNextCall() throws Exception {
        // An earlier visit registered Ana (user 7); her 4 x 4 score then failed to go out.
        RuntimeEnvironment.getApplication().getSharedPreferences("wbgcpref", Context.MODE_PRIVATE).edit()
                .putString("wbgcprefUserid", "7").putString("wbgcprefUserName", "Ana")
                .putString("wbgcprefScoreFail", "[{\"disciplineID\":\"40\",\"score\":\"99999880\",\"save\":false}]")
                .commit();
        // Both stores are seeded: wbgcpref holds the user id, the name and the queued score, and
        // registerUser is written through the app's own editor.
        UIApplication.editor.putString("registerUser", "Ana").commit();

        open();
        // The scores query, made after open(), proves the queued score reached the server for user
        // 7.
        assertTrue(get("scores?userid=7&identity=com.renrimex.slide&discipline=40&period=alltime")
                .contains("\nROW\t1\t7\t99999880\t"));
        // "[]" shows that the queue was emptied once the score was sent.
        assertEquals("[]", RuntimeEnvironment.getApplication().getSharedPreferences("wbgcpref", Context.MODE_PRIVATE)
                .getString("wbgcprefScoreFail", null));
    }

    @Test
    public void withTheServerDownTheScreenSaysSoAndCloses() throws Exception {
        // Stopping the server before open makes the app's first call fail to connect.
        standIn.stop(0);
        standIn = null;
        LeaderboardActivity board = open();
        assertEquals("Could not connect to the leaderboard.", ShadowToast.getTextOfLatestToast());
        assertTrue(board.isFinishing());
    }

    private static LeaderboardActivity open() throws Exception {
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        TestScreens.settle(1500);
        return board;
    }

    /** The index-th row shown in the list. */
    private static List<String> row(LeaderboardActivity board, int index) {
        List<View> rows = new ArrayList<>();
        // Rows are collected depth-first in child order, so an index counts rows as the list lays
        // them out.
        collectRows(board.findViewById(R.id.rvContent), rows);
        return shown(rows.get(index));
    }

    private static void collectRows(View view, List<View> rows) {
        // Recursion stops at a matched row, so nested views inside a row are never counted as
        // rows.
        if (view.getId() == R.id.rlLeaderBordItemRoot) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRows(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    /** Rank, name and best time of a leaderboard row. */
    private static List<String> shown(View row) {
        return Arrays.asList(text(row, R.id.txtUserPosition), text(row, R.id.txtUserName), text(row, R.id.txtUserBestTime));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Calls the stand-in directly, as another player's phone would. */
    private String get(String operation) throws Exception {
        URL url = new URL("http://127.0.0.1:" + standIn.getAddress().getPort() + "/wbgc/" + operation);
        // Proxy.NO_PROXY makes this request ignore the proxy properties set in setUp and go
        // straight to the server's port.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
