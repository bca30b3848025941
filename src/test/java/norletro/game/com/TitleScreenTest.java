/*
 * Drives the title screen through the shared test base: each test launches the app with start(),
 * then uses clicks, menu items and back presses, and checks the dialogs, texts and intents that
 * result. Dialogs are read through Robolectric's ShadowDialog, so tests call ShadowDialog.reset()
 * whenever only the dialogs opened afterwards should count. The first test also queries the SQLite
 * database directly through DBManager.getDb(), both to check the tables created at start and to
 * plant progress before a second launch.
 */
package norletro.game.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import norletro.game.com.Managers.DBManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The title screen: start, changelog, links, help, prompts and quitting. */
public class TitleScreenTest extends AppTestBase {

    @Test
    public void startCreatesTheDatabaseLoadsBehindTheDialogAndShowsTheChangelogOnce() throws Exception {
        start();
        Set<String> tables = new HashSet<String>();
        // Reads every table name from sqlite_master into a set, so the checks below test only that
        // each table exists, not what it holds.
        Cursor c = DBManager.getDb().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        // A missing table fails with its own name as the assertion message.
        for (String table : new String[] {"state", "progress_0", "notes_0", "progress_2", "notes_2"}) {
            assertTrue(table, tables.contains(table));
        }
        // The first dialog shown at start is the loading ProgressDialog, which must already be
        // dismissed when start returns; the changelog alert is the one still open.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(loading.isShowing());
        assertEquals("Nouveautés", shadowOf(alert()).getTitle());
        assertTrue(dialogHtml().contains("<u>1.0</u>"));

        // A riddle solved since: the next start shows it once loading ends, and no changelog
        DBManager.getDb().execSQL("INSERT INTO progress_0 (enigme_id, enigme_state) VALUES (0, 1)");
        // Resetting means the loop below sees only the second launch's dialogs, and each of them
        // must be a loading dialog, so the changelog is not shown again.
        ShadowDialog.reset();
        start();
        // A single solved row in progress_0 moves the overall progress from 0% to 13%.
        assertEquals("13%", text(R.id.progress));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof ProgressDialog);
        }
    }

    @Test
    public void changelogButtonShowsTheVersion() throws Exception {
        start();
        closeDialogs();
        click(R.id.titleButtonChangelog);
        assertTrue(alert().isShowing());
        assertTrue(dialogHtml().contains("<p><b><u>1.0</u></b></p><ul><li>"));
    }

    @Test
    public void linkButtonsOpenTheBrowserAndTheMail() throws Exception {
        start();
        click(R.id.titleButtonFacebook);
        Intent facebook = nextIntent();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(activity.getString(R.string.facebookLink), facebook.getDataString());
        click(R.id.titleButtonTwitter);
        assertEquals(activity.getString(R.string.twitterLink), nextIntent().getDataString());
        click(R.id.titleButtonMail);
        Intent mail = nextIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:enigmes@example.com", mail.getDataString());
        assertEquals("Proposition d'énigme", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.submitRiddleContent), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpMenuShowsTheHelp() throws Exception {
        start();
        closeDialogs();
        menu(R.id.menuHelp);
        assertTrue(dialogHtml().contains(activity.getString(R.string.help)));
    }

    @Test
    public void seventhTitleAsksForTheAdModeThenTheRatingAndTheFirstRiddleShowsTheSlideTip() throws Exception {
        start();
        // The launch counts as display 1, and each back returns to the title, giving displays 2 to
        // 7. The askpub preference is still true before each one, so the ad-mode question appears
        // only after the seventh display.
        for (int display = 2; display <= 7; display++) {
            closeDialogs();
            assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("askpub", true));
            click(R.id.titleButtonPlay);
            back();
        }
        assertEquals("Publicité", shadowOf(alert()).getTitle());
        pressButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PreferencesActivity.class.getName(), nextIntent().getComponent().getClassName());

        // The next return to the title asks for a rating, and its positive button opens the store
        // page for the app's package.
        click(R.id.titleButtonPlay);
        back();
        assertEquals(activity.getString(R.string.rateMsg), shadowOf(alert()).getMessage());
        pressButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=norletro.game.com", nextIntent().getDataString());
        // Once both prompts are answered, a further return to the title shows no dialog at all.
        ShadowDialog.reset();
        click(R.id.titleButtonPlay);
        back();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The first riddle of type 0 shows the slide tip, and a riddle opened afterwards shows
        // none.
        openRiddleKeepingDialogs(0, 0);
        assertEquals(activity.getString(R.string.slideTips), shadowOf(alert()).getMessage());
        back();
        ShadowDialog.reset();
        clickRow(R.id.riddlesList, 1);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backLeadsToTheQuitQuestionWhoseYesFinishes() throws Exception {
        start();
        openRiddle(1, 2);
        back();
        // Going back from a riddle leaves the list's selection on the riddle just left, position
        // 2.
        assertEquals(2, ((android.widget.ListView) activity.findViewById(R.id.riddlesList)).getSelectedItemPosition());
        back();
        assertTrue(activity.findViewById(R.id.typesList) != null);
        // The action bar's home item leads from the type list back to the title.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals("Énigmes", text(R.id.gameTitleText));
        closeDialogs();
        back();
        assertEquals(activity.getString(R.string.quit), shadowOf(alert()).getMessage());
        // The negative answer keeps the activity open; only the positive answer to a second quit
        // question finishes it.
        pressButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        back();
        pressButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
