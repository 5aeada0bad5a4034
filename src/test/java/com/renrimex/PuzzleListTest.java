/*
 * Covers the home screen, a category's puzzle list and the hand-off to the mode choice, with the
 * puzzle feed served by a local HTTP server that the JVM's proxy properties route requests to.
 * setUp clears two static singletons by reflection and starts the server; tearDown stops it and
 * clears the properties. Cells are found by walking the view tree for an id, puzzles through
 * UIApplication.listOfPuzzles, and dialogs through Robolectric's record of shown dialogs. One test
 * stops and restarts the server to drive the retry dialog and then the cached copy of a category.
 */
package com.renrimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cms.CMSMain;
import com.renrimex.helpers.LoadingManagerNEW;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, the puzzle list of a category and the way from a puzzle to the mode choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PuzzleListTest {

    /**
     * Replaced when a test restarts the server, so tearDown stops whichever one is current.
     */
    HttpServer feed;

    @Before
    public void setUp() throws Exception {
        // Singletons outlive a test: forget a screen left resumed and a dialog left showing.
        setStatic(CMSMain.class, "resumedActivity", null);
        setStatic(LoadingManagerNEW.class, "instance", null);
        feed = server.StandInServer.start(0);
        // HttpURLConnection sends plain http requests through these proxy properties, so the
        // feed's http URLs reach the local server on its actual port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        feed.stop(0);
        // Clearing the properties keeps later tests from being sent to a stopped proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Category tap: bundled puzzle first, then the feed's; puzzle tap: mode choice with its extras. */
    @Test
    public void categoryTapShowsPuzzlesAndPuzzleTapOpensModeChoice() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestScreens.settle(1000);
        categoryCell(home.findViewById(R.id.rvContent), "Animals").performClick();

        Intent toList = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzlesActivity.class.getName(), toList.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(PuzzlesActivity.class, toList).setup().get();
        TestScreens.settle(2000);

        List<String> names = new ArrayList<>();
        // The bundled puzzle comes first, named by its file name, then the two feed entries in
        // feed order.
        for (int i = 0; i < UIApplication.listOfPuzzles.size(); i++) {
            names.add(UIApplication.listOfPuzzles.get(i).name);
        }
        assertEquals(Arrays.asList("animals1.jpg", "Animals Feed 1", "Animals Feed 2"), names);
        List<View> cells = viewsWithId(list.findViewById(R.id.rvContent), R.id.rlPuzzleItemRoot);
        assertEquals(3, cells.size());

        // The second cell is the first feed puzzle; its extras carry name, ID string, icon and
        // image URL as the list holds them.
        cells.get(1).performClick();
        Intent toMode = shadowOf(list).getNextStartedActivity();
        assertEquals(ChoosePuzzleModeActivity.class.getName(), toMode.getComponent().getClassName());
        assertEquals("Animals Feed 1", toMode.getStringExtra("puzzleName"));
        assertEquals("1", toMode.getStringExtra("puzzleID"));
        assertEquals("http://puzzlefeed.example/images/animals_feed1_icon.png", toMode.getStringExtra("puzzleIcon"));
        assertEquals("http://puzzlefeed.example/images/animals_feed1.png", toMode.getStringExtra("puzzleImage"));
    }

    /** The privacy-policy link opens the policy in a browser. */
    @Test
    public void privacyPolicyLinkOpensBrowser() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.txtPrivacyPolicy).performClick();

        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected URI is parsed from the same string resource the link uses.
        assertEquals(Uri.parse(home.getString(R.string.privacyPolicyUrl)), browser.getData());
    }

    /** Feed down, nothing cached: the retry dialog; Retry with the feed back: the list; later the cache. */
    @Test
    public void feedFailureRetryThenCache() throws Exception {
        // The server stops before the list starts and flowers has no cached copy, so loading
        // fails.
        feed.stop(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzlesActivity.class)
                .putExtra("selectedCategory", "flowers");
        PuzzlesActivity list = Robolectric.buildActivity(PuzzlesActivity.class, intent).setup().get();
        TestScreens.settle(1500);

        AlertDialog error = list.errorDialog;
        assertTrue(error.isShowing());
        assertEquals(list.getString(R.string.noInternetError), shadowOf(error).getMessage().toString());

        // A new server gets a new port, so the proxy port must follow it before Retry is tapped.
        feed = server.StandInServer.start(0);
        System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestScreens.settle(2000);

        assertFalse(error.isShowing());
        assertEquals(3, viewsWithId(list.findViewById(R.id.rvContent), R.id.rlPuzzleItemRoot).size());
        // Three cells after the retry, the third being the feed's second flowers puzzle.
        assertEquals("Flowers Feed 2", UIApplication.listOfPuzzles.get(2).name);

        // Feed down again, but now cached: the list comes from the cache, with no dialog.
        feed.stop(0);
        // Same intent with the server down again: the earlier successful load must have left a
        // copy to show.
        PuzzlesActivity again = Robolectric.buildActivity(PuzzlesActivity.class, intent).setup().get();
        TestScreens.settle(1500);
        assertEquals(3, viewsWithId(again.findViewById(R.id.rvContent), R.id.rlPuzzleItemRoot).size());
        assertFalse(again.errorDialog.isShowing());
    }

    /** The fourth cached puzzle sits after an ad row; a state change or unlock refreshes its own cell. */
    @Test
    public void changesAfterAdRowRefreshThatPuzzle() throws Exception {
        StringBuilder xml = new StringBuilder("<category>");
        for (int i = 1; i <= 4; i++) {
            xml.append("<puzzle icon=\"assets://internal_puzzles/cities1icon.jpg\" image=\"assets://internal_puzzles/cities1.jpg\" name=\"Bird ").append(i).append("\"/>");
        }
        // Four puzzles cached in prefs under the category's key, all using a bundled asset, so
        // nothing depends on the feed.
        UIApplication.editor.putString("birds_puzzle_xml", xml.append("</category>").toString()).apply();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzlesActivity.class)
                .putExtra("selectedCategory", "birds");
        PuzzlesActivity list = Robolectric.buildActivity(PuzzlesActivity.class, intent).setup().get();
        TestScreens.settle(1500);
        // viewsWithId skips the ad row, so index 3 is the fourth puzzle cell even though its
        // adapter position is later.
        View fourth = viewsWithId(list.findViewById(R.id.rvContent), R.id.rlPuzzleItemRoot).get(3);
        assertEquals(View.GONE, fourth.findViewById(R.id.rlPuzzleStatusHolder).getVisibility());

        // Started at 4x4, as the level setup screen saves it before it reports the change.
        UIApplication.currentSelectedListItem = UIApplication.listOfPuzzles.get(3);
        UIApplication.currentSelectedListItem.saveListItemState(4, 1, 6);
        // The index given is the puzzle's place in listOfPuzzles; the refresh must reach the cell
        // shifted past the ad row.
        list.onPuzzleStateChanged(3);
        TestScreens.settle(300);
        assertEquals(View.VISIBLE, fourth.findViewById(R.id.rlPuzzleStatusHolder).getVisibility());
        assertEquals("4x4", ((TextView) fourth.findViewById(R.id.txtLastPlayedDimension)).getText().toString());

        // initialPuzzleState 5 shows the lock on refresh, and 4 with onPuzzleUnlocked hides it.
        UIApplication.listOfPuzzles.get(3).initialPuzzleState = 5;
        list.onPuzzleStateChanged(3);
        TestScreens.settle(300);
        assertEquals(View.VISIBLE, fourth.findViewById(R.id.imgLocked).getVisibility());
        UIApplication.listOfPuzzles.get(3).initialPuzzleState = 4;
        list.onPuzzleUnlocked(3);
        TestScreens.settle(300);
        assertEquals(View.GONE, fourth.findViewById(R.id.imgLocked).getVisibility());
    }

    /** Consent is asked once; after Agree it stays away and the withdraw link shows and asks again. */
    @Test
    public void consentAskedOnceThenWithdrawLinkShows() throws Exception {
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        TestScreens.settle(1000);

        List<AlertDialog> asked = consentDialogs(home);
        assertEquals(1, asked.size());
        View withdraw = home.findViewById(R.id.txtWithdrawConsent);
        assertEquals(View.GONE, withdraw.getVisibility());

        // Agree, then a pause and resume: consent must not be asked again, and getShownDialogs
        // still counts the first dialog, so the total stays 1.
        asked.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.pause().resume();
        TestScreens.settle(500);

        assertEquals(1, consentDialogs(home).size());
        assertEquals(View.VISIBLE, withdraw.getVisibility());

        // Withdraw opens a confirmation; confirming it brings the consent dialog back, a second
        // one in the record.
        withdraw.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestScreens.settle(300);
        assertEquals(2, consentDialogs(home).size());
    }

    /**
     * getShownDialogs keeps every dialog shown, closed ones included; this keeps the AlertDialogs
     * titled with the consent title.
     */
    private static List<AlertDialog> consentDialogs(Activity activity) {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && activity.getString(R.string.consentTitle)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    /** The category cell whose title is text. */
    private static View categoryCell(View grid, String text) {
        // Matches on the title text; with no match it throws an AssertionError naming the
        // category.
        for (View cell : viewsWithId(grid, R.id.rlCategoryItemRoot)) {
            if (text.equals(((TextView) cell.findViewById(R.id.txtCategoryTitle)).getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError("no category " + text);
    }

    /** Every view under root with the id. */
    private static List<View> viewsWithId(View root, int id) {
        // Depth-first, root before children; only views attached to the tree count, so a
        // RecyclerView's unbound rows are never seen.
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(viewsWithId(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on this class itself; a null target sets the
        // static, and a renamed field throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
