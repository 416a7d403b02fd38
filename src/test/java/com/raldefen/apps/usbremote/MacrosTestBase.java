package com.raldefen.apps.usbremote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldefen.apps.usbremote.macro.MacroDataManager;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The Macros tab's screens: macro files, its list, and the dialogs a person answers. */
public abstract class MacrosTestBase extends AppTestBase {

	@Before
	public void emptyMacroFolder() {
		delete(new File(MacroDataManager.PATH_MACROS));
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	protected void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Writes a macro file under /USBRemote/Macros/, one line each. */
	protected static File file(String name, String... lines) throws IOException {
		File f = new File(MacroDataManager.PATH_MACROS + name);
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(String.join("\r\n", lines) + "\r\n");
		}
		return f;
	}

	protected static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath())).replace("\r\n", "\n");
	}

	/** The top screen of the Macros tab, once its list has loaded. */
	protected <T extends Activity> T top() {
		T a = tab("Macros");
		if (a instanceof MacrosActivity) {
			TextView info = a.findViewById(R.id.textViewMacrosInfoMsg);
			waitFor(() -> !info.getText().toString().startsWith(a.getString(R.string.loading)));
		}
		return a;
	}

	/** The texts of the rows of a list. */
	protected static List<String> rows(ListView list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
		int n = rows(list).indexOf(text);
		View row = list.getAdapter().getView(n, null, list);
		list.performItemClick(row, n, n);
		idle();
		return row;
	}

	/** Taps the macro's row in the Macros list, then a button of its toolbar. */
	protected void toolbar(String macro, int button) {
		row(macro).findViewById(button).performClick();
		idle();
	}

	/** The letters, digits and spaces typed by the keyboard reports (upper case with Shift). */
	protected static String typed(List<String> reports) {
		String s = "";
		for (String r : reports) {
			if (r.startsWith("HID keyboard") && !r.contains("keys=00")) {
				int key = Integer.parseInt(r.substring(r.indexOf("keys=") + 5, r.indexOf("keys=") + 7), 16);
				char c = key == 0x2c ? ' ' : key >= 0x1e && key <= 0x27 ? "1234567890".charAt(key - 0x1e) : (char) ('a' + key - 4);
				s += r.contains("mod=02") ? Character.toUpperCase(c) : c;
			}
		}
		return s;
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	/** The dialog on top. */
	protected static AlertDialog shown() {
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--) {
			if (ds.get(i).isShowing()) {
				return (AlertDialog) ds.get(i);
			}
		}
		return null;
	}

	/** Presses the list item or the button with this text in the dialog on top. */
	protected void press(Object text) {
		String s = text instanceof Integer ? app.getString((Integer) text) : (String) text;
		View decor = shown().getWindow().getDecorView();
		ListView lv = list(decor);
		for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
			if (s.equals(texts(lv.getAdapter().getView(i, null, lv)))) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				idle();
				return;
			}
		}
		find(decor, s).performClick();
		idle();
	}

	private static ListView list(View v) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView f = list(((ViewGroup) v).getChildAt(i));
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Types into the text fields of the dialog on top, in order. */
	protected static void type(String... texts) {
		List<EditText> fields = new ArrayList<>();
		fields(shown().getWindow().getDecorView(), fields);
		for (int i = 0; i < texts.length; i++) {
			fields.get(i).setText(texts[i]);
		}
	}

	private static void fields(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			fields(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
