/*
 * Boots the app the way the launcher does, inside Robolectric, and then acts on it through views,
 * the options menu and dialogs. start builds and sets up the activity, then pumps the main looper
 * until the riddle types are loaded and no progress dialog is showing; it fails after ten seconds.
 * The other helpers read the activity and controller fields that start sets, so each test calls
 * start first. Most actions end with idle, so that work they post runs before the next assertion.
 */
package norletro.game.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import norletro.game.com.Managers.RiddleManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the launcher does and drives it the way a player does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set by each start; restart replaces both with the new activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** MainActivity through the manifest's launcher intent, riddles loaded, start dialogs closed. */
    protected MainActivity start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("norletro.game.com");
        return start(launch);
    }

    @SuppressWarnings("unchecked")
    protected MainActivity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the test runs whichever activity the
        // launcher intent names; the cast expects a MainActivity.
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, intent).setup();
        activity = controller.get();
        // Wall-clock deadline of 10 000 ms. Each pass idles the looper and then sleeps 10 ms,
        // which gives other threads time to post their results to the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while ((RiddleManager.getRiddleTypesList().isEmpty() || loading()) && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        // Fails with "riddles loaded" if the deadline passed first.
        assertTrue("riddles loaded", !RiddleManager.getRiddleTypesList().isEmpty() && !loading());
        return activity;
    }

    private static boolean loading() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a ProgressDialog that is still showing counts; closed ones stay in the
            // shown-dialogs history and are skipped.
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The activity the app restarts into after a setting, an import or a reset. */
    protected MainActivity restart() throws Exception {
        // The current activity must have started another one and be finishing; that started intent
        // is then run as a fresh launch.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        return start(next);
    }

    protected static void idle() {
        // Runs every task that is due on the main looper, such as work posted by click handlers
        // and dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void menu(int id) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected View row(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Builds a new row view from the adapter instead of reading an on-screen child, so it
        // works before any layout.
        return list.getAdapter().getView(position, null, list);
    }

    protected void clickRow(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // populateItems lays out the list's children before the click; the position is passed as
        // both the position and the id.
        shadowOf(list).populateItems();
        list.performItemClick(row(listId, position), position, position);
        idle();
    }

    /** Title, Play, the type, then the riddle at that row of its list. */
    protected void openRiddleKeepingDialogs(int type, int position) {
        click(R.id.titleButtonPlay);
        clickRow(R.id.typesList, type);
        clickRow(R.id.riddlesList, position);
    }

    /** The same, with the slide tip and any other dialog closed. */
    protected void openRiddle(int type, int position) {
        openRiddleKeepingDialogs(type, position);
        closeDialogs();
    }

    protected static AlertDialog alert() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void pressButton(int which) {
        alert().getButton(which).performClick();
        idle();
    }

    protected static void closeDialogs() {
        // Dismisses every dialog Robolectric recorded as shown, then idles so that dismiss
        // callbacks run.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        idle();
    }

    /** The HTML that the latest dialog's web view shows. */
    protected static String dialogHtml() {
        // Works only when the latest dialog's custom view is a WebView, as in the dialogs
        // SystemManager builds; the returned data is the whole page, including the wrapping body.
        WebView webView = (WebView) shadowOf(alert()).getView();
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    protected Intent nextIntent() {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected void back() {
        // Calls onKeyDown directly with a Back down event, so only the activity's own key handling
        // runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    protected static boolean shown(View view) {
        // INVISIBLE and GONE both count as not shown.
        return view.getVisibility() == View.VISIBLE;
    }
}
