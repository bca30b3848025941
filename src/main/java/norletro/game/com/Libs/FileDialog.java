/*
 * A file picker on the external storage: a dialog lists the folders (and, when picking a file,
 * the files) of one directory, a folder opens in a new list, ".." goes back up, and the listener
 * gets the chosen file's path or the chosen directory's path ending in a separator.
 */
package norletro.game.com.Libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import norletro.game.com.R;

/**
 * FileDialog
 * @category Helper
 */
public class FileDialog {

	public static final int ACTION_SELECTED_FILE = 0;
	public static final int ACTION_SELECTED_DIRECTORY = 1;

	public interface ActionListener {
		void userAction(int action, String data);
	}

	private static final String PARENT_DIRECTORY = "..";

	private Context context;
	private ActionListener listener;
	private boolean directoryMode;

	public FileDialog(Context context) {
		this.context = context;
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public void selectFile() {
		directoryMode = false;
		showDirectory(Environment.getExternalStorageDirectory());
	}

	public void selectDirectory() {
		directoryMode = true;
		showDirectory(Environment.getExternalStorageDirectory());
	}

	private void showDirectory(final File directory) {
		final ArrayList<File> entries = new ArrayList<File>();
		ArrayList<String> names = new ArrayList<String>();

		// Back up, but never above the external storage directory
		if(!directory.equals(Environment.getExternalStorageDirectory())) {
			entries.add(directory.getParentFile());
			names.add(PARENT_DIRECTORY);
		}

		File[] files = directory.listFiles();
		if(files == null)
			files = new File[0];
		Arrays.sort(files);
		for(File file : files)
			if(file.isDirectory()) {
				entries.add(file);
				names.add(file.getName() + File.separator);
			}
		if(!directoryMode)
			for(File file : files)
				if(file.isFile()) {
					entries.add(file);
					names.add(file.getName());
				}

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(directory.getPath())
			.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File chosen = entries.get(which);
					if(chosen.isDirectory())
						showDirectory(chosen);
					else
						listener.userAction(ACTION_SELECTED_FILE, chosen.getPath());
				}
			})
			.setNegativeButton(android.R.string.cancel, null);
		if(directoryMode)
			builder.setPositiveButton(R.string.fileDialogSelect, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.userAction(ACTION_SELECTED_DIRECTORY, directory.getPath() + File.separator);
				}
			});
		builder.show();
	}
}
