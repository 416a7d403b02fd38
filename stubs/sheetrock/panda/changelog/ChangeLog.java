// Replacement for the ChangeLog library, written from the app's calls.
package sheetrock.panda.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Compares the manifest's versionName with the one kept in the default preferences and shows the
 * app's raw resource "changelog" in a dialog.
 */
public class ChangeLog {

	private static final String VERSION_KEY = "changelog_version";

	private final Context context;
	private final String lastVersion;
	private final String thisVersion;

	public ChangeLog(Context context) {
		this.context = context;
		lastVersion = PreferenceManager.getDefaultSharedPreferences(context).getString(VERSION_KEY, "");
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		thisVersion = version;
	}

	/**
	 * True when the recorded version differs from this one.
	 */
	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	/**
	 * True when no version was ever recorded.
	 */
	public boolean firstRunEver() {
		return lastVersion.length() == 0;
	}

	public void updateVersionInPreferences() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(VERSION_KEY, thisVersion);
		editor.commit();
	}

	/**
	 * The log holds a single version, so the changes since the recorded one are the whole log.
	 */
	public AlertDialog getLogDialog() {
		// The library shows only the entries newer than the recorded version here; this stub
		// always returns the full log.
		return getFullLogDialog();
	}

	/**
	 * Showing the dialog records the current version.
	 */
	public AlertDialog getFullLogDialog() {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("Change log")
				.setMessage(readLog())
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				updateVersionInPreferences();
			}
		});
		return dialog;
	}

	private String readLog() {
		int id = context.getResources().getIdentifier("changelog", "raw", context.getPackageName());
		try {
			InputStream in = context.getResources().openRawResource(id);
			try {
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				return scanner.hasNext() ? scanner.next() : "";
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}
}
