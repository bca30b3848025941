/*
 * Shows the preference screen and wires its entries to actions: import and export copy the
 * database file through a file picker, reset wipes progress, notes and state, and theme or
 * interstitial changes close the screen. Import, reset and those two settings end in restartApp,
 * which hands a restart flag back to the caller and finishes. Clicking import or export stores the
 * chosen direction in mode before the picker opens, and importExport later checks the picker's
 * action against it. Copying uses copyStream with the input and output streams set up by
 * importDatabase or exportDatabase; a copy that fails shows an error instead, with no restart.
 */
package norletro.game.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import norletro.game.com.Libs.FileDialog;
import norletro.game.com.Managers.DBManager;
import norletro.game.com.Managers.SystemManager;

/**
 * PreferencesActivity
 * @category Activity
 */
public class PreferencesActivity extends PreferenceActivity {

	/**
	 * Values for mode; -1 means no picker has been opened yet, so neither branch in importExport
	 * can match.
	 */
	private final int IMPORT	= 0;
	private final int EXPORT	= 1;
	private int mode			= -1;

	/**
	 * Loads the preference tree first, because setOnClickPrefs looks entries up by key and would
	 * get null without it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setOnClickPrefs();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Turns the action bar icon into an up arrow, which onOptionsItemSelected handles as home.
		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case (android.R.id.home) :
				finish();
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}

	@SuppressWarnings("deprecation")
	private void setOnClickPrefs() {
		// Import picks a single file; the picker's result comes back through importExport with the
		// current mode.
		Preference importPref = findPreference("prefImport");
		importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FileDialog fd = new FileDialog(preference.getContext());
				fd.setListener(new FileDialog.ActionListener() {
					@Override
					public void userAction(int action, String data) {
						importExport(action, data);
					}					
				});
				// Set before the picker opens so the callback knows this picker was started for
				// import.
				mode = IMPORT;
				fd.selectFile();
				return true;
			}
		});

		Preference exportPref = findPreference("prefExport");
		exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FileDialog fd = new FileDialog(preference.getContext());
				fd.setListener(new FileDialog.ActionListener() {
					@Override
					public void userAction(int action, String data) {
						importExport(action, data);
					}					
				});
				// Export asks for a directory, not a file, so only ACTION_SELECTED_DIRECTORY can
				// trigger the export branch.
				mode = EXPORT;
				fd.selectDirectory();
				return true;
			}
		});

		Preference resetPref = findPreference("prefReset");
		resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				resetDialog();
				return true;
			}
		});

		// Theme and interstitial changes are accepted by returning true, then the screen closes
		// with the restart flag.
		Preference themePref = findPreference("prefTheme");
		themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				restartApp();
				return true;
			}
		});

		Preference interstitialPref = findPreference("prefInterstitial");
		interstitialPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				restartApp();
				return true;
			}
		});
	}

	/**
	 * Both checks must hold, so a directory chosen while importing, or a file while exporting,
	 * does nothing.
	 */
	private void importExport(int action, String path) {
		if(action == FileDialog.ACTION_SELECTED_DIRECTORY && mode == EXPORT)
			exportDatabase(path);
		if(action == FileDialog.ACTION_SELECTED_FILE && mode == IMPORT)
			importDatabase(path);
	}

	private void importDatabase(String path) {
		// Overwrites the live database file in place with the bytes of the chosen file, once that
		// file is open; the app restarts only when the copy went through.
		final File dbPath = SystemManager.getDatabasePath(getString(R.string.dbFile));
		try {
			File inputFile = new File(path);
			InputStream input = new FileInputStream(inputFile);
			OutputStream output = new FileOutputStream(dbPath);
			copyStream(input, output);
			input.close();
			output.close();
			restartApp();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			SystemManager.showToastMessage(getString(R.string.prefMsgError));
		} catch (IOException e) {
			e.printStackTrace();
			SystemManager.showToastMessage(getString(R.string.prefMsgError));
		}
	}
	
	private void exportDatabase(String path) {
		File dbPath = SystemManager.getDatabasePath(getString(R.string.dbFile));
		try {
			// The file name is appended directly, so the chosen directory path must end in a
			// separator to place the copy inside it.
			File outputFile = new File(path + getString(R.string.dbFile));
			OutputStream output = new FileOutputStream(outputFile);
			InputStream input = new FileInputStream(dbPath);
			copyStream(input, output);
			input.close();
			output.close();
			SystemManager.showToastMessage(getResources().getString(R.string.prefMsgSave));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			SystemManager.showToastMessage(getString(R.string.prefMsgError));
		} catch (IOException e) {
			e.printStackTrace();
			SystemManager.showToastMessage(getString(R.string.prefMsgError));
		}
	}

	/**
	 * Copies in 1024-byte chunks; a 2500-byte file is written as 1024, 1024 and 452 bytes, and the
	 * loop ends when read returns -1. A read or write error goes to the caller, which reports it.
	 */
	private void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		while((length = input.read(buffer)) > 0)
			output.write(buffer, 0, length);
		output.flush();
	}

	/**
	 * Returns RESULT_OK with the extra "restart" set to true, leaving the actual restart to the
	 * activity that started this one.
	 */
	private void restartApp() {
		Intent ret = new Intent();
		ret.putExtra("restart", true);
		setResult(Activity.RESULT_OK, ret);
		finish();
	}

	private void resetDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Only the positive button resets; the negative button and cancelling just dismiss the
		// dialog.
		dialog.setMessage(getResources().getString(R.string.prefMsgReset))
			.setTitle(getResources().getString(R.string.app_name))
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					resetData();					
				}
			}).setCancelable(true).setNegativeButton(getResources().getString(R.string.no),null)
			.show();
	}
	
	/**
	 * Empties one progress and notes table per riddle type, numbered from 0 to nbRiddlesType minus
	 * 1, matching the tables DBHelper creates.
	 */
	private void resetData() {
		for(int i = 0; i < getResources().getInteger(R.integer.nbRiddlesType); i++) {
			DBManager.getDb().execSQL("DELETE FROM progress_" + i + ";");			
			DBManager.getDb().execSQL("DELETE FROM notes_" + i + ";");
		}
		// Clears all state rows, then re-adds the changelog entry with value 0.
		DBManager.getDb().execSQL("DELETE FROM state;");
		DBManager.getDb().execSQL("INSERT INTO state (state_name, state_value) VALUES ('changelog', 0);");
		// Closes the shared handle before restartApp finishes the screen.
		DBManager.getDb().close();
		restartApp();
	}
}
