/*
 * Takes path and id from the launching intent once, then on each resume rebuilds macro from the
 * file when a path is given, otherwise from MacroDB by id. The list shows one text row per action,
 * produced by each action's toString. The Edit button pushes MacroEditorActivity onto the parent
 * ActivityStack with the same source the preview was opened from.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroConst;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a saved macro (from a file by EXTRA_MACRO_PATH, or from app memory by EXTRA_MACRO_ID) and
 * opens it in the editor. Runs inside ActivityStack.
 */
public class PreviewMacroActivity extends Activity {

	private String path;
	/**
	 * -1 when the intent carries no id; it is read only when path is null.
	 */
	private long id;
	private Macro macro;

	private TextView textViewPreviewMacroName, textViewPreviewMacroLog;
	private ListView listViewPreviewMacro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_macro);
		path = getIntent().getStringExtra(MacroConst.EXTRA_MACRO_PATH);
		id = getIntent().getLongExtra(MacroConst.EXTRA_MACRO_ID, -1);

		textViewPreviewMacroName = (TextView) findViewById(R.id.textViewPreviewMacroName);
		textViewPreviewMacroLog = (TextView) findViewById(R.id.textViewPreviewMacroLog);
		listViewPreviewMacro = (ListView) findViewById(R.id.listViewPreviewMacro);
		Button buttonPreviewMacroEdit = (Button) findViewById(R.id.buttonPreviewMacroEdit);
		buttonPreviewMacroEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// macro is null only when the MacroDB lookup found nothing, so Edit does nothing
				// in that case.
				if (macro != null) {
					// The editor gets the same path or id, and the name so a save keeps it.
					Intent intent = new Intent();
					if (path != null) {
						intent.putExtra(MacroConst.EXTRA_MACRO_PATH, path);
					} else {
						intent.putExtra(MacroConst.EXTRA_MACRO_ID, id);
					}
					intent.putExtra(MacroConst.EXTRA_MACRO_NAME, macro.getName());
					intent.setClass(getParent(), MacroEditorActivity.class);
					((ActivityStack)getParent()).push("MacroEditorActivity", intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loaded on every resume, so the changes saved in the editor show on return.
		String log = null;
		if (path != null) {
			macro = new Macro(path);
			macro.preloadFromFile();
			macro.loadFromFile(false);
			// Read after both load steps, so it holds whatever the macro recorded while loading; a
			// null log hides the log view.
			log = macro.getLog();
		} else {
			macro = MacroDB.getInstance(getApplicationContext()).fetchMacroById(id);
			// On a failed lookup the list is empty and the error is shown in the log view, but the
			// name view keeps the text from the previous resume.
			if (macro == null) log = getString(R.string.quickshortcuts_macro_error_db);
		}

		List<String> rows = new ArrayList<String>();
		if (macro != null) {
			textViewPreviewMacroName.setText(macro.getName());
			for (MacroAction a : macro.getActions()) {
				rows.add(a.toString());
			}
		}
		textViewPreviewMacroLog.setText(log);
		textViewPreviewMacroLog.setVisibility((log != null) ? View.VISIBLE : View.GONE);
		listViewPreviewMacro.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
