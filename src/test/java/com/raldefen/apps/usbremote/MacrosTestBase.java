package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldefen.apps.usbremote.macro.MacroDataManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The Macros tab's screens: macro files, its list and its rows. */
public abstract class MacrosTestBase extends AppTestBase {

	/** Writes a macro file under /USBRemote/Macros/, one line each. */
	protected static File file(String name, String... lines) throws IOException {
		// write returns the path it wrote to.
		return new File(write(MacroDataManager.PATH_MACROS + name, lines));
	}

	/** The file's text with its CRLF line ends read as LF. */
	protected static String readWithLfLineEnds(File f) throws IOException {
		// Files are written with CRLF line ends, so expected texts can use plain \n.
		return read(f.getPath()).replace("\r\n", "\n");
	}

	/** The name of the app memory's row. */
	protected String appMemory() {
		return app.getString(R.string.macro_location_app_memory);
	}

	/** The top screen of the Macros tab, once its list has loaded. */
	protected <T extends Activity> T top() {
		T a = tab("Macros");
		// Only the list screen has the info line. A sub-screen on top is returned as it is.
		if (a instanceof MacrosActivity) {
			TextView info = a.findViewById(R.id.textViewMacrosInfoMsg);
			// The info line starts with the loading text until the folder has been read.
			waitFor(() -> !info.getText().toString().startsWith(a.getString(R.string.loading)));
		}
		return a;
	}

	/** The texts of the rows of a list. */
	private static List<String> rows(ListView list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each call builds a fresh row view rather than reading the list's own views.
			l.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return l;
	}

	/** The rows of the list on the top screen of the Macros tab. */
	protected List<String> rows() {
		return rows(list(top().getWindow().getDecorView()));
	}

	/** Taps the row with this text in the list on the top screen; returns the row. */
	protected View row(String text) {
		ListView list = list(top().getWindow().getDecorView());
		// The text must be in the list. Otherwise indexOf gives -1 and getView fails.
		int n = rows(list).indexOf(text);
		View row = list.getAdapter().getView(n, null, list);
		// The position doubles as the item id.
		list.performItemClick(row, n, n);
		idle();
		return row;
	}

	/** Taps the macro's row in the Macros list, then a button of its toolbar. */
	protected void toolbar(String macro, int button) {
		// The button is clicked on the row view built for the tap that selected the macro.
		row(macro).findViewById(button).performClick();
		idle();
	}
}
