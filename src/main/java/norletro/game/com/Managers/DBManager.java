package norletro.game.com.Managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import norletro.game.com.Libs.DBHelper;
import norletro.game.com.R;

/**
 * Static holder for the single database connection; init must run before getDb returns anything
 * but null.
 */
public class DBManager
{
	// A reference on the database access
	private static DBHelper dbHelper;
	private static SQLiteDatabase db;
	
	/**
	 * Initialize the data base access
	 * @param context Context in which the data base is created ( Activity )
	 */
	public static void init( Context context )
	{
		dbHelper = new DBHelper( context );
		
		try
		{
			db = dbHelper.getWritableDatabase();
		}
		catch( SQLiteException e )
		{
			/* If there is a problem when creating the database */
			/* Then show an error message */
			String message = context.getResources().getString( R.string.databaseError );
			SystemManager.showToastMessage( message );
		}
	}
	
	public static SQLiteDatabase getDb()
	{
		// Callers get null, not a closed handle, when opening failed or the database was closed.
		return ( db != null && db.isOpen() ? db : null );
	}
}
