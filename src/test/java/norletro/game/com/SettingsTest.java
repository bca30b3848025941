/*
 * Drives the preferences screen opened from the main menu and checks the effect once the player
 * comes back: hints, solutions, keeping the screen on, the dark theme, export and import of the
 * database through the file picker, reset, and the two ad modes. The settings activity is built by
 * hand from the intent the menu started, and leaveSettings hands its result code and intent back
 * to the main activity as the system would. Settings that end in a restart are followed by
 * restart(), which launches the intent the main activity started while finishing.
 */
package norletro.game.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import norletro.game.com.Libs.MagnifyHelper;
import norletro.game.com.Managers.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: export, import, reset and the ads. */
public class SettingsTest extends AppTestBase {

    /**
     * Kept so that the result can later be delivered for this same intent.
     */
    private Intent settingsIntent;
    private PreferencesActivity settings;

    private void openSettings() {
        // Start dialogs are closed first, so that later lookups of the latest dialog find the
        // settings' own.
        closeDialogs();
        menu(R.id.menuSettings);
        settingsIntent = nextIntent();
        // The settings screen runs as a separate activity; the main one only hears of it through
        // leaveSettings.
        settings = Robolectric.buildActivity(PreferencesActivity.class, settingsIntent).setup().get();
    }

    /** A tap on the settings entry of that key. */
    @SuppressWarnings("deprecation")
    private void tap(String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            // Clicks the row whose Preference has this key; if no row has it, nothing is clicked.
            if (key.equals(((Preference) adapter.getItem(position)).getKey())) {
                list.performItemClick(adapter.getView(position, null, list), position, position);
            }
        }
        idle();
    }

    /** Back from the settings, with the result the settings screen set. */
    private void leaveSettings() {
        if (!settings.isFinishing()) {
            // Some taps finish the settings screen on their own, so Back is only pressed while it
            // is still open.
            settings.onBackPressed();
        }
        // Delivers the result to the main activity as the result for the settings intent.
        shadowOf(activity).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    private static ShadowAlertDialog picker() {
        // The file picker and the confirmation dialogs are AlertDialogs; the shadow exposes their
        // items, title and message.
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
    }

    private static int count(String sql) {
        Cursor c = DBManager.getDb().rawQuery(sql, null);
        // For single-value queries such as COUNT(*): the first column of the first row.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void hintsSolutionsAndScreenOnTakeEffectOnReturn() throws Exception {
        start();
        openSettings();
        tap("prefHints");
        tap("prefSolutions");
        tap("prefWakeLock");
        leaveSettings();
        // These switches take effect without a restart: the main activity is still on its title
        // screen and the keep-screen-on flag is set, and a second tap clears it.
        assertEquals("Énigmes", text(R.id.gameTitleText));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        openSettings();
        tap("prefWakeLock");
        leaveSettings();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        openRiddle(2, 0);
        menu(R.id.menuHint);
        assertTrue(dialogHtml().contains("Répondez en deux mots"));
        menu(R.id.menuSolution);
        assertTrue(dialogHtml().contains("Mon prénom : les autres"));
    }

    @Test
    public void darkThemeRestartsTheAppWithSwappedColours() throws Exception {
        start();
        openSettings();
        tap("prefTheme");
        // Item 1 of the theme list is dark; the settings screen sets RESULT_OK, and the main
        // activity then finishes and restarts.
        picker().clickOnItem(1);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        leaveSettings();
        restart();
        assertEquals("#ffffff", MagnifyHelper.getHexTextColor());
        assertEquals("#000000", MagnifyHelper.getHexBackgroundColor());
        openRiddle(0, 0);
        // 0xFFFFFFFF is opaque white as an int colour.
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.riddleText)).getCurrentTextColor());
    }

    @Test
    public void exportCopiesTheDatabaseIntoTheChosenDirectory() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Sauvegardes");
        // Made before start, so that the picker lists it.
        assertTrue(folder.mkdirs());
        start();
        openRiddle(0, 0);
        ((EditText) activity.findViewById(R.id.answer)).setText("9");
        click(R.id.validButton);
        closeDialogs();
        back();
        back();
        back();
        openSettings();
        tap("prefExport");
        // The picker opens at external storage and, when picking a folder, lists only folders with
        // a trailing separator. The step into the folder shows ".." first, which leads back to the
        // root titled with its path; the folder is then opened again and confirmed with Select.
        assertEquals("Sauvegardes/", picker().getItems()[0].toString());
        picker().clickOnItem(0);
        assertEquals("..", picker().getItems()[0].toString());
        picker().clickOnItem(0);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), picker().getTitle().toString());
        picker().clickOnItem(0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Progression sauvegardée.", ShadowToast.getTextOfLatestToast());
        // The copy bears the app database's name and is opened read-only to check that the solved
        // row came along.
        File copy = new File(folder, "enigmes.db");
        SQLiteDatabase exported = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = exported.rawQuery("SELECT enigme_id FROM progress_0", null);
        assertEquals(1, c.getCount());
        c.close();
        exported.close();

        // a folder gone by the time it is chosen (its card taken out) is not reported as saved
        tap("prefExport");
        picker().clickOnItem(0);
        // The folder is emptied and removed while its listing is open, so Select then gives the
        // error toast instead of the saved one.
        assertTrue(copy.delete() && folder.delete());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(settings.getString(R.string.prefMsgError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importReplacesTheDatabaseAndRestartsWithItsProgress() throws Exception {
        start();
        // Two solved rows are written and the database file is copied to storage; the rows are
        // then deleted, so only the copy still holds them.
        DBManager.getDb().execSQL("INSERT INTO progress_1 (enigme_id, enigme_state) VALUES (2, 1)");
        DBManager.getDb().execSQL("INSERT INTO progress_2 (enigme_id, enigme_state) VALUES (0, 1)");
        File backup = new File(Environment.getExternalStorageDirectory(), "enigmes-sauvegarde.db");
        Files.copy(activity.getDatabasePath("enigmes.db").toPath(), backup.toPath());
        DBManager.getDb().execSQL("DELETE FROM progress_1");
        DBManager.getDb().execSQL("DELETE FROM progress_2");

        openSettings();
        // a file gone by the time it is tapped leaves the database whole and the app running
        File gone = new File(Environment.getExternalStorageDirectory(), "ancienne.db");
        // Row 0 of the picker, since "ancienne.db" sorts before "enigmes-sauvegarde.db"; it is
        // listed when the picker opens and deleted before the tap.
        assertTrue(gone.createNewFile());
        tap("prefImport");
        assertTrue(gone.delete());
        picker().clickOnItem(0);
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.prefMsgError), ShadowToast.getTextOfLatestToast());
        // The app's own database file is still there and not empty.
        assertTrue(activity.getDatabasePath("enigmes.db").length() > 0);

        tap("prefImport");
        assertEquals("enigmes-sauvegarde.db", picker().getItems()[0].toString());
        // Picking the copy finishes the settings screen with a result that restarts the app, which
        // then reads 25% from the two restored rows.
        picker().clickOnItem(0);
        leaveSettings();
        restart();
        assertEquals("25%", text(R.id.progress));
    }

    @Test
    public void resetAsksThenWipesProgressAndNotesAndRestarts() throws Exception {
        start();
        DBManager.getDb().execSQL("INSERT INTO progress_0 (enigme_id, enigme_state) VALUES (0, 1)");
        DBManager.getDb().execSQL("INSERT INTO notes_0 (enigme_id, note) VALUES (0, 'neuf')");
        openSettings();
        tap("prefReset");
        // Reset asks first; the negative button leaves the screen open and the row in place.
        assertEquals(settings.getString(R.string.prefMsgReset), picker().getMessage());
        pressButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(settings.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM progress_0"));

        tap("prefReset");
        pressButton(DialogInterface.BUTTON_POSITIVE);
        leaveSettings();
        // After the confirmed reset and the restart, progress reads 0%, the notes are gone and the
        // "Nouveautés" changelog dialog appears again.
        restart();
        assertEquals("0%", text(R.id.progress));
        assertEquals(0, count("SELECT COUNT(*) FROM notes_0"));
        assertEquals("Nouveautés", shadowOf(alert()).getTitle());
    }

    @Test
    public void bannerSitsInTheRiddleAndHidesWhileTyping() throws Exception {
        start();
        openRiddle(0, 0);
        // In the default mode, the ad container's first child is an AdView.
        View banner = ((LinearLayout) activity.findViewById(R.id.adView)).getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertTrue(shown(banner));
        // Focus on either text field hides the banner, and focus on the button shows it again.
        activity.findViewById(R.id.answer).requestFocus();
        assertFalse(shown(banner));
        activity.findViewById(R.id.validButton).requestFocus();
        assertTrue(shown(banner));
        activity.findViewById(R.id.noteEdit).requestFocus();
        assertFalse(shown(banner));
    }

    private int interstitials() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Counts the shown dialogs that are neither AlertDialog nor ProgressDialog; here those
            // are the interstitials.
            if (!(dialog instanceof android.app.AlertDialog) && !(dialog instanceof android.app.ProgressDialog)) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    @Config(instrumentedPackages = "norletro.game.com.MainActivity")
    public void interstitialModeShowsOneAtMostEveryFourMinutesAndSavesNotesOnFocusLoss() throws Exception {
        start();
        openSettings();
        tap("prefInterstitial");
        leaveSettings();
        restart();
        // MainActivity reads the test's clock, which starts near 0 rather than at today's date
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        click(R.id.titleButtonPlay);
        // The first Play opens one interstitial; Back, Play and a type within the same four
        // minutes add none.
        assertEquals(1, interstitials());
        back();
        click(R.id.titleButtonPlay);
        clickRow(R.id.typesList, 0);
        assertEquals(1, interstitials());
        // 4 min 1 s later, opening a riddle shows the second one, and in this mode the riddle's
        // banner container stays empty.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4).plusSeconds(1));
        clickRow(R.id.riddlesList, 0);
        assertEquals(2, interstitials());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.adView)).getChildCount());

        EditText note = (EditText) activity.findViewById(R.id.noteEdit);
        note.requestFocus();
        note.setText("un piège");
        // Moving the focus off the note field saves the note to notes_0 without leaving the
        // riddle.
        activity.findViewById(R.id.validButton).requestFocus();
        assertEquals(1, count("SELECT COUNT(*) FROM notes_0 WHERE note = 'un piège'"));

        // leaving by "Suivante" or Back with the focus in the note field keeps it on its riddle
        note.requestFocus();
        note.setText("un loup");
        ((EditText) activity.findViewById(R.id.answer)).setText("9");
        click(R.id.validButton);
        // Positive moves on to riddle 1 while the last note stays on riddle 0; the field is looked
        // up again after the move.
        pressButton(DialogInterface.BUTTON_POSITIVE);
        note = (EditText) activity.findViewById(R.id.noteEdit);
        note.requestFocus();
        note.setText("une dent");
        back();
        assertEquals(1, count("SELECT COUNT(*) FROM notes_0 WHERE enigme_id = 0 AND note = 'un loup'"));
        assertEquals(1, count("SELECT COUNT(*) FROM notes_0 WHERE enigme_id = 1 AND note = 'une dent'"));
        // Exactly two notes exist, each on its own riddle, with neither one written over the
        // other.
        assertEquals(2, count("SELECT COUNT(*) FROM notes_0"));
    }
}
