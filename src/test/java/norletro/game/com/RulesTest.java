/*
 * Checks RiddleManager's rules without going through the screens: answer matching for each kind of
 * answer, the percentage of a type, note saving, a database upgrade and the light theme's colours.
 * The answer helper sets the current type and riddle before validating, because validAnswer reads
 * that selection. The upgrade test builds an old-version database file itself and then lets
 * DBHelper open it.
 */
package norletro.game.com;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import norletro.game.com.Libs.DBHelper;
import norletro.game.com.Libs.MagnifyHelper;
import norletro.game.com.Managers.RiddleManager;
import norletro.game.com.Types.RiddleType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The game's rules, on the riddles the app ships. */
public class RulesTest extends AppTestBase {

    private static boolean answer(int type, int riddle, String text) {
        // validAnswer takes no riddle, so both setters must run before it.
        RiddleManager.setCurrentType(type);
        RiddleManager.setCurrentRiddleId(riddle);
        return RiddleManager.validAnswer(text);
    }

    @Test
    public void eachAnswerTypeTakesItsRightAnswersAndRefusesWrongOnes() throws Exception {
        start();
        // 0: a number, letters refused
        assertEquals(false, answer(0, 0, "9a"));
        assertEquals(false, answer(0, 0, "8"));
        // "9a" is refused, while "09" is read as the number 9 and accepted.
        assertEquals(true, answer(0, 0, "09"));
        // 1: the word anywhere in the answer, case and accents aside
        assertEquals(true, answer(0, 1, "C'est un PEIGNÉ !"));
        assertEquals(false, answer(0, 1, "un peignoir"));
        // 2: exactly the words, spaces, accents and punctuation aside
        assertEquals(false, answer(2, 0, "prénom"));
        assertEquals(false, answer(2, 0, "mon prénom à moi"));
        // A double space, capitals, an accent and "!" are all ignored, but an extra word makes the
        // answer wrong, and so does a missing one.
        assertEquals(true, answer(2, 0, "Mon  Prénom !"));
        // 3: any one of the words
        assertEquals(false, answer(0, 2, "une éponge"));
        assertEquals(true, answer(0, 2, "un torchon"));
        // 4: any one of the numbers
        assertEquals(false, answer(1, 0, "27"));
        // Two numbers joined by "|" are refused, even though each one alone is accepted.
        assertEquals(false, answer(1, 0, "23|29"));
        assertEquals(true, answer(1, 0, "29"));
        assertEquals(true, answer(1, 0, "23"));
    }

    @Test
    public void percentagesRoundAndATypeWithoutRiddlesIsZero() throws Exception {
        start();
        answer(0, 0, "9");
        // 1 of 3 gives 33%, and 2 of 3, which is 66.7, rounds to 67%.
        assertEquals("33%", RiddleManager.getPercentageProgress(0));
        answer(0, 1, "peigne");
        assertEquals("67%", RiddleManager.getPercentageProgress(0));
        // An empty RiddleType added at index 3 has zero riddles, and its percentage must come out
        // as 0%.
        RiddleManager.getRiddleTypesList().add(new RiddleType());
        assertEquals("0%", RiddleManager.getPercentageProgress(3));
    }

    @Test
    public void anEmptyNoteLeavesTheSavedOne() throws Exception {
        start();
        RiddleManager.setCurrentType(1);
        RiddleManager.setCurrentRiddleId(2);
        RiddleManager.saveNote("l'un d'eux");
        RiddleManager.saveNote("");
        assertEquals("l'un d'eux", RiddleManager.getNote());
    }

    @Test
    public void upgradeKeepsTheRowsAndShowsTheChangelogAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // Makes the tables with DBHelper's own method at the database's real path, sets every
        // state value to 1, adds one solved row and sets version 74, so the next open counts as an
        // upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("enigmes.db"), null);
        new DBHelper(context).createDatabase(old, false);
        old.execSQL("UPDATE state SET state_value = 1");
        old.execSQL("INSERT INTO progress_1 (enigme_id, enigme_state) VALUES (2, 1)");
        old.setVersion(74);
        old.close();

        // Opening through DBHelper runs its upgrade from 74: the solved row must survive, and
        // every changelog state must be back at 0 so that the changelog shows again.
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor progress = db.rawQuery("SELECT enigme_id FROM progress_1", null);
        assertEquals(1, progress.getCount());
        progress.close();
        Cursor changelog = db.rawQuery("SELECT COUNT(*), MAX(state_value) FROM state WHERE state_name = 'changelog'", null);
        changelog.moveToFirst();
        assertEquals(true, changelog.getInt(0) > 0);
        assertEquals(0, changelog.getInt(1));
        changelog.close();
        db.close();
    }

    @Test
    public void lightThemeIsBlackTextOnWhite() {
        // Light theme gives black on white; the dark-theme test in SettingsTest expects the
        // reverse.
        MagnifyHelper.init(RuntimeEnvironment.getApplication(), MagnifyHelper.THEME_LIGHT);
        assertEquals("#000000", MagnifyHelper.getHexTextColor());
        assertEquals("#ffffff", MagnifyHelper.getHexBackgroundColor());
    }
}
