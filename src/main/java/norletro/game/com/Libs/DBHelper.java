/*
 * Creates and upgrades the SQLite schema: one state table plus a progress table and a notes table
 * for each riddle type, numbered from 0. A fresh install runs createDatabase with plain CREATE
 * TABLE, while an upgrade reruns it with IF NOT EXISTS so existing tables and their rows stay.
 * Each upgrade then sets the changelog state back to 0.
 */
package norletro.game.com.Libs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import norletro.game.com.R;

/**
 * DBHelper
 * @category Helper
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "enigmes.db";
	private static final int DATABASE_VERSION = 75;
	
	/**
	 * Kept so createDatabase can read nbRiddlesType from resources.
	 */
	Context context;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDatabase(db, false);	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < newVersion) {
			createDatabase(db, true);	
			db.execSQL("UPDATE state SET state_value = 0 WHERE state_name = 'changelog';");
		}
	}
	
	/**
	 * With nbRiddlesType at 3 this creates progress_0 to progress_2 and notes_0 to notes_2;
	 * PreferencesActivity.resetData walks the same numbers.
	 */
	public void createDatabase(SQLiteDatabase db, boolean ifNotExist) {
		String ifNotExistStr = " ";
		if(ifNotExist)
			ifNotExistStr = " IF NOT EXISTS ";
		// The spacing in ifNotExistStr keeps the words apart, giving "CREATE TABLE state" or
		// "CREATE TABLE IF NOT EXISTS state".
		db.execSQL("CREATE TABLE" + ifNotExistStr + "state (id integer primary key autoincrement, state_name text, state_value int);");
		db.execSQL("INSERT INTO state (state_name, state_value) VALUES ('changelog', 0);");
		for(int i = 0; i < context.getResources().getInteger(R.integer.nbRiddlesType); i++) {
			db.execSQL("CREATE TABLE" + ifNotExistStr + "progress_" + i +" (id integer primary key autoincrement, enigme_id integer, enigme_state integer);");
			db.execSQL("CREATE TABLE" + ifNotExistStr + "notes_" + i +" (id integer primary key autoincrement, enigme_id integer, note text);");
		}
	}

}
