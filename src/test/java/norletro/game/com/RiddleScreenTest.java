/*
 * Plays through the riddle lists and the riddle screen the way a player would, on the riddles the
 * app ships: type counts, sort modes, a riddle's fields, answering, swiping, hints and solutions,
 * reading aloud, outside apps, sharing and notes. Each test starts the app afresh through
 * AppTestBase and moves by clicks, menu actions and Back. It then checks view text, drawable
 * resource ids, toasts, dialog HTML, started intents and database rows. The two numbers given to
 * openRiddle are the type's row and the riddle's row as listed.
 */
package norletro.game.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import norletro.game.com.Managers.DBManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The lists and the riddle screen. */
public class RiddleScreenTest extends AppTestBase {

    /**
     * The result appears as a toast for empty or wrong answers, or as a dialog for a right one.
     */
    private void answer(String text) {
        ((EditText) activity.findViewById(R.id.answer)).setText(text);
        click(R.id.validButton);
    }

    private int rows() {
        return ((ListView) activity.findViewById(R.id.riddlesList)).getAdapter().getCount();
    }

    private static int drawableId(android.graphics.drawable.Drawable drawable) {
        // The resource id Robolectric records for a drawable made from a resource, so icons and
        // backgrounds are compared by id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void playListsTheTypesWithTheirCounts() throws Exception {
        start();
        click(R.id.titleButtonPlay);
        // Three types ship; row 1 shows its name and solved/total, which is 0 of 3 on a fresh
        // start.
        assertEquals(3, ((ListView) activity.findViewById(R.id.typesList)).getAdapter().getCount());
        View row = row(R.id.typesList, 1);
        assertEquals("Mathématiques", ((android.widget.TextView) row.findViewById(R.id.riddleTypesRowLabel)).getText().toString());
        assertEquals("0/3", ((android.widget.TextView) row.findViewById(R.id.riddleTypesRowCount)).getText().toString());
    }

    @Test
    public void sortMenuCyclesAllUnsolvedSolvedAndTheListFollows() throws Exception {
        start();
        openRiddle(0, 1);
        // Solving riddle 1 of type 0 gives its row the star drawable once Back returns to the
        // list; unsolved rows keep a plain colour background.
        answer("Un peigne");
        closeDialogs();
        back();
        assertEquals(R.drawable.star, drawableId(row(R.id.riddlesList, 1).findViewById(R.id.rowRiddleProgress).getBackground()));
        assertTrue(row(R.id.riddlesList, 0).findViewById(R.id.rowRiddleProgress).getBackground() instanceof android.graphics.drawable.ColorDrawable);
        MenuItem sort = shadowOf(activity).getOptionsMenu().findItem(R.id.menuSort);
        // The list opens in the half-star mode, which shows every riddle.
        assertEquals(R.drawable.ic_menu_starmid, drawableId(sort.getIcon()));
        // With one of three solved: the first tap shows the 2 unsolved under the empty star, the
        // second the 1 solved under the full star, and the third all 3 again under the half star.
        int[] expectedRows = {2, 1, 3};
        int[] expectedIcons = {R.drawable.ic_menu_starempty, R.drawable.ic_menu_starfull, R.drawable.ic_menu_starmid};
        for (int i = 0; i < 3; i++) {
            menu(R.id.menuSort);
            assertEquals(expectedRows[i], rows());
            assertEquals(expectedIcons[i], drawableId(sort.getIcon()));
        }
        // the list opens again in the saved mode, and Back from a riddle returns to its row
        menu(R.id.menuSort);
        back();
        clickRow(R.id.typesList, 0);
        assertEquals(R.drawable.ic_menu_starempty, drawableId(shadowOf(activity).getOptionsMenu().findItem(R.id.menuSort).getIcon()));
        assertEquals(2, rows());
        // In the solved-only mode, opening row 0 and coming back keeps the list filtered to that
        // one row.
        menu(R.id.menuSort);
        clickRow(R.id.riddlesList, 0);
        back();
        assertEquals(1, rows());
    }

    @Test
    public void riddleShowsItsTextImageCopyrightAndNumericField() throws Exception {
        start();
        openRiddle(1, 2);
        assertEquals("L'intrus", text(R.id.riddleTitle));
        // The dashes before the list items stay in the shown text; the read-aloud test expects
        // them dropped from the spoken text.
        assertEquals("Quel nombre est l'intrus dans cette liste ?\n\n- 2\n- 3\n- 5\n- 9\n- 11", text(R.id.riddleText));
        assertFalse(shown(activity.findViewById(R.id.riddleImage)));
        assertFalse(shown(activity.findViewById(R.id.copyrightText)));
        assertFalse(shown(activity.findViewById(R.id.starRiddle)));
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) activity.findViewById(R.id.answer)).getInputType());

        back();
        clickRow(R.id.riddlesList, 1);
        ImageView image = (ImageView) activity.findViewById(R.id.riddleImage);
        assertTrue(shown(image));
        // The image is compared through the resource id it was made from, that of the raw resource
        // "carre".
        assertEquals(activity.getResources().getIdentifier("carre", "raw", "norletro.game.com"), drawableId(image.getDrawable()));

        back();
        back();
        clickRow(R.id.typesList, 2);
        clickRow(R.id.riddlesList, 1);
        assertTrue(shown(activity.findViewById(R.id.copyrightText)));
        assertTrue(text(R.id.copyrightText).contains("Wikipédia"));
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) activity.findViewById(R.id.answer)).getInputType());
    }

    @Test
    public void answeringRefusesEmptyAndWrongThenSavesTheRightOne() throws Exception {
        start();
        openRiddle(0, 0);
        answer("");
        // An empty answer and a wrong one each give a toast and open no dialog.
        assertEquals("Tapez une réponse.", ShadowToast.getTextOfLatestToast());
        answer("8");
        assertEquals("Mauvaise réponse, essayez encore !", ShadowToast.getTextOfLatestToast());

        // Enter in the answer field validates too
        EditText field = (EditText) activity.findViewById(R.id.answer);
        field.setText("9");
        // Both a down and an up event are sent, as a real key press would; idle then lets the
        // validation run.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        // A right answer opens a web view dialog titled "Bravo !" with the solution, and writes
        // one row with state 1 into progress_0.
        assertEquals("Bravo !", shadowOf(alert()).getTitle());
        assertTrue(dialogHtml().contains("9 moutons ont survécu"));
        android.database.Cursor saved = DBManager.getDb().rawQuery("SELECT enigme_id FROM progress_0 WHERE enigme_state = 1", null);
        assertEquals(1, saved.getCount());
        saved.close();

        // In the success dialog, neutral stays on the riddle, positive moves to the next riddle
        // and negative returns to the list with the solved riddle's row selected.
        pressButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Les moutons", text(R.id.riddleTitle));
        answer("9");
        pressButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Les dents", text(R.id.riddleTitle));
        answer("peigne");
        pressButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, ((ListView) activity.findViewById(R.id.riddlesList)).getSelectedItemPosition());
        back();
        assertEquals("2/3", ((android.widget.TextView) row(R.id.typesList, 0).findViewById(R.id.riddleTypesRowCount)).getText().toString());
        back();
        // The title screen's overall figure reads 25% with these two solved.
        assertEquals("25%", text(R.id.progress));
    }

    /** A finger across the riddle text; the screen is 320 pixels wide and the threshold 188. */
    private void swipe(float fromX, float toX) {
        // A press, a move to the midpoint and a release, spread over 100 ms, across the vertical
        // middle of the riddle text.
        View scroll = activity.findViewById(R.id.scrollView);
        View text = activity.findViewById(R.id.riddleText);
        float y = text.getTop() + text.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    @Test
    public void swipingChangesRiddleAndWrapsAtBothEnds() throws Exception {
        start();
        openRiddle(0, 0);
        // Right to left across 290 px goes to the next riddle. Two left-to-right swipes from
        // riddle 1 go back to riddle 0 and then wrap to the last, "Mouillé"; right to left from
        // there wraps to the first. A 100 px move is below the 188 threshold and changes nothing.
        swipe(300, 10);
        assertEquals("Les dents", text(R.id.riddleTitle));
        swipe(10, 300);
        swipe(10, 300);
        assertEquals("Mouillé", text(R.id.riddleTitle));
        swipe(300, 10);
        assertEquals("Les moutons", text(R.id.riddleTitle));
        swipe(100, 200);
        assertEquals("Les moutons", text(R.id.riddleTitle));
    }

    @Test
    public void hintAndSolutionAreRefusedUntilSolvedOrAllowed() throws Exception {
        start();
        // Hints and solutions are off by default, so both menus show the helpSolutions text. Once
        // this riddle is solved, its solution opens and the hint dialog says there is no hint.
        openRiddle(2, 1);
        menu(R.id.menuHint);
        // Tags are stripped before comparing, so the dialog holds nothing but that string inside
        // its markup.
        assertEquals(activity.getString(R.string.helpSolutions), dialogHtml().replaceAll("<[^>]*>", ""));
        menu(R.id.menuSolution);
        assertTrue(dialogHtml().contains(activity.getString(R.string.helpSolutions)));
        answer("un timbre");
        menu(R.id.menuHint);
        assertTrue(dialogHtml().contains(activity.getString(R.string.noHint)));
        menu(R.id.menuSolution);
        assertTrue(dialogHtml().contains("Un timbre : collé au coin"));
    }

    @Test
    @Config(shadows = ShadowSpeakingTextToSpeech.class)
    public void readAloudChecksTheVoicesSpeaksThePlainTextAndStopsOnTheSecondTap() throws Exception {
        start();
        openRiddle(1, 2);
        // The first tap only starts a voice-data check; a FAIL result makes the activity start the
        // install-data intent instead of speaking.
        menu(R.id.menuReadAloud);
        Intent check = nextIntent();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        Intent install = nextIntent();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());

        menu(R.id.menuReadAloud);
        // A PASS result creates the engine. Its init callback is fired by hand with SUCCESS, and
        // then the text is spoken with the list dashes turned into blank-line breaks.
        shadowOf(activity).receiveResult(nextIntent(), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Quel nombre est l'intrus dans cette liste ?\n\n2\n\n3\n\n5\n\n9\n\n11", engine.getLastSpokenText());
        assertFalse(engine.isStopped());
        // A second tap while it is speaking stops the engine.
        menu(R.id.menuReadAloud);
        assertTrue(engine.isStopped());
    }

    @Test
    public void calculatorOpensAndAProblemIsMailedWithTheRiddleTitle() throws Exception {
        start();
        openRiddle(1, 0);
        menu(R.id.menuCalculator);
        Intent calculator = nextIntent();
        assertEquals(Intent.ACTION_MAIN, calculator.getAction());
        // The calculator is requested through the selector's category.
        assertTrue(calculator.getSelector().hasCategory(Intent.CATEGORY_APP_CALCULATOR));
        menu(R.id.menuSignalProblem);
        Intent mail = nextIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail subject is a fixed prefix followed by the current riddle's title.
        assertEquals("Problème sur l'énigme : Nombre premier", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareCarriesTheAppTitleAndPlainText() throws Exception {
        start();
        openRiddle(1, 2);
        // The share intent is read by reflection from the framework's chooser model for the share
        // history file.
        Object model = org.robolectric.util.ReflectionHelpers.callStaticMethod(
                Class.forName("android.widget.ActivityChooserModel"), "get",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Context.class, activity),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "share_history.xml"));
        Intent share = org.robolectric.util.ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the app title, the riddle title and the riddle text joined by " -
        // ", and it has no "<", so the HTML was removed.
        assertTrue(text, text.startsWith("Énigmes - L'intrus - Quel nombre est l'intrus dans cette liste ?"));
        assertFalse(text, text.contains("<"));
    }

    @Test
    public void noteIsSavedOnLeavingAndShownAgain() throws Exception {
        start();
        openRiddle(2, 0);
        ((EditText) activity.findViewById(R.id.noteEdit)).setText("C'est « mon » quelque chose");
        // Back saves the typed note, and reopening the same row shows it again.
        back();
        clickRow(R.id.riddlesList, 0);
        assertEquals("C'est « mon » quelque chose", text(R.id.noteEdit));
        ((EditText) activity.findViewById(R.id.noteEdit)).setText("prénom ?");
        back();
        // The second note replaced the first one on riddle 0, while riddle 1 has its own empty
        // note.
        clickRow(R.id.riddlesList, 1);
        assertEquals("", text(R.id.noteEdit));
        back();
        clickRow(R.id.riddlesList, 0);
        assertEquals("prénom ?", text(R.id.noteEdit));

        // a swipe and "Suivante" keep the note of the riddle left
        ((EditText) activity.findViewById(R.id.noteEdit)).setText("lettre");
        // Swiping saves "lettre" on riddle 0 and opens riddle 1, which gets "colle". Solving
        // riddle 1 and pressing positive lands back on riddle 0, so each riddle shows its own
        // note.
        swipe(300, 10);
        ((EditText) activity.findViewById(R.id.noteEdit)).setText("colle");
        answer("timbre");
        pressButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("lettre", text(R.id.noteEdit));
        swipe(300, 10);
        assertEquals("colle", text(R.id.noteEdit));
    }
}
