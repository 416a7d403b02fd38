/*
 * Lists ParamsManager's values with a toolbar on the tapped row for edit and delete, plus buttons
 * to add, load a profile, save a profile and clear. Add, edit, delete and a profile load change
 * ParamsManager, call persist, then reloadList, which rebuilds the adapter from getValuesList.
 * Dialogs are built on getParent(), the hosting activity. positionSelected links a row tap to the
 * toolbar buttons that act on it.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.ParamMacroAction;
import com.raldefen.apps.usbremote.macro.ParamsListAdapter;
import com.raldefen.apps.usbremote.macro.ParamsManager;
import com.raldefen.apps.usbremote.utils.DialogUtils;

/**
 * Edits the global parameter set ("%name = value") of ParamsManager and loads or saves it as a
 * named profile. Runs inside ActivityStack; every change is persisted at once.
 */
public class ParamsActivity extends Activity {

	private ListView listViewParams;
	/**
	 * Index of the row whose toolbar is open, or -1 after reloadList; the edit and delete
	 * listeners do nothing while it is negative.
	 */
	private int positionSelected;
	/**
	 * Toolbar shown last; it is hidden when a different row is tapped, so only one stays visible.
	 */
	private View prevToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_params);
		listViewParams = (ListView) findViewById(R.id.listViewParams);
		listViewParams.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
				positionSelected = position;
				View toolbar = row.findViewById(R.id.paramsToolbarLayout);
				if ((prevToolbar != null) && (prevToolbar != toolbar)) prevToolbar.setVisibility(View.GONE);
				prevToolbar = toolbar;
				// Set again on each tap because the rows come from ParamsListAdapter; both
				// listeners read positionSelected at click time, not the row they are attached to.
				toolbar.findViewById(R.id.imageButtonParamEdit).setOnClickListener(editButtonListener);
				toolbar.findViewById(R.id.imageButtonParamDelete).setOnClickListener(deleteButtonListener);
				toolbar.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.buttonParamsAdd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 puts the dialog in add mode, with a name field.
				getParamDialog(-1).show();
			}
		});
		findViewById(R.id.buttonParamsLoad).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getProfileDialog(false).show();
			}
		});
		findViewById(R.id.buttonParamsSave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getProfileDialog(true).show();
			}
		});
		findViewById(R.id.buttonParamsClear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The parent activity is the dialog context, because this screen is embedded and
				// its own window cannot host the dialog.
				AlertDialog.Builder dialog = new AlertDialog.Builder(getParent());
				dialog.setTitle(R.string.clear);
				dialog.setMessage(R.string.params_text_clear);
				dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ParamsManager.clearAll(ParamsActivity.this);
						reloadList();
					}
				});
				dialog.setNegativeButton(R.string.no, null);
				dialog.create().show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so the list shows the stored set after returning from another
		// screen.
		ParamsManager.load(this);
		reloadList();
	}

	private void reloadList() {
		// A new adapter drops the old rows, so no toolbar is open afterwards.
		prevToolbar = null;
		positionSelected = -1;
		listViewParams.setAdapter(new ParamsListAdapter(this, ParamsManager.getValuesList()));
	}

	private OnClickListener editButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (positionSelected >= 0) getParamDialog(positionSelected).show();
		}
	};

	private OnClickListener deleteButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (positionSelected >= 0) {
				// Captured before the dialog opens, since positionSelected can change or be reset
				// to -1 before Yes is pressed.
				final int pos = positionSelected;
				AlertDialog.Builder dialog = new AlertDialog.Builder(getParent());
				dialog.setTitle(R.string.dialog_title_delete);
				dialog.setMessage(getString(R.string.dialog_text_delete) + ": " + ParamsManager.getName(pos) + "?");
				dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removing shifts the later indexes, so the list is rebuilt and the
						// selection is reset after the smaller set is persisted.
						ParamsManager.remove(pos);
						ParamsManager.persist(ParamsActivity.this);
						reloadList();
					}
				});
				dialog.setNegativeButton(R.string.no, null);
				dialog.create().show();
			}
		}
	};

	/**
	 * pos < 0 adds a new parameter (name and value), otherwise the value at pos is edited.
	 */
	private AlertDialog getParamDialog(final int pos) {
		Context ctx = getParent();
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(R.string.macros_button_variables);
		LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		final EditText editTextName;
		if (pos < 0) {
			DialogUtils.addTextView(ctx, lin, R.string.name);
			// The name field starts with "%", the prefix every parameter name carries.
			editTextName = DialogUtils.addEditText(ctx, lin, "%");
		} else {
			editTextName = null;
			// In edit mode the name is plain text, so only the value can change.
			DialogUtils.addTextView(ctx, lin, ParamsManager.getName(pos));
		}
		DialogUtils.addTextView(ctx, lin, R.string.params_text_value);
		final EditText editTextValue = DialogUtils.addEditText(ctx, lin, (pos < 0) ? null : ParamsManager.getValue(pos));
		dialog.setView(lin);
		// The positive button is wired in onShow so that an invalid name keeps the dialog open.
		dialog.setPositiveButton(R.string.ok, null);
		dialog.setNegativeButton(R.string.cancel, null);
		final AlertDialog alert = dialog.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String value = editTextValue.getText().toString();
						if (pos < 0) {
							String name = editTextName.getText().toString().trim();
							// A missing prefix is added before validation, so " rate " and "%rate"
							// both become "%rate".
							if (!name.startsWith("%")) name = "%" + name;
							if (!ParamMacroAction.isParamNameValid(name)) {
								Toast.makeText(getParent(), R.string.macro_editor_error_param_invalid_name, Toast.LENGTH_SHORT).show();
								return;
							}
							// Duplicate names are refused, and the dialog stays open.
							if (ParamsManager.indexOf(name) >= 0) {
								Toast.makeText(getParent(), R.string.macro_editor_error_already_defined, Toast.LENGTH_SHORT).show();
								return;
							}
							ParamsManager.add(name, value);
						} else {
							// Edit replaces the value at pos and leaves the name as it is.
							ParamsManager.edit(pos, value);
						}
						ParamsManager.persist(ParamsActivity.this);
						reloadList();
						// Dismissed only after a successful add or edit; the early returns above
						// leave the entered text in place.
						alert.dismiss();
					}
				});
			}
		});
		return alert;
	}

	/**
	 * Asks for a profile name (a file in ParamsManager.PATH_PARAMS), then saves the current set to
	 * it or merges it into the current set.
	 */
	private AlertDialog getProfileDialog(final boolean save) {
		Context ctx = getParent();
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(save ? R.string.macro_ui_save : R.string.params_ui_load);
		LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		DialogUtils.addTextView(ctx, lin, R.string.params_text_profile_name);
		final EditText editText = DialogUtils.addEditText(ctx, lin, null);
		dialog.setView(lin);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Trimmed here; the name is validated only on save, in saveProfile, while a load
				// passes it straight to profileExists.
				final String name = editText.getText().toString().trim();
				if (save) {
					// Overwriting an existing profile needs a second Yes; No leaves both the file
					// and the current set unchanged.
					if (ParamsManager.profileExists(ParamsActivity.this, name)) {
						AlertDialog.Builder confirm = new AlertDialog.Builder(getParent());
						confirm.setTitle(R.string.record_macro_text_overwrite_title);
						confirm.setMessage(R.string.params_text_overwrite);
						confirm.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								saveProfile(name);
							}
						});
						confirm.setNegativeButton(R.string.no, null);
						confirm.create().show();
					} else {
						saveProfile(name);
					}
				} else {
					// Loading adds the profile's values to the current set, replacing those with
					// the same name.
					if (ParamsManager.profileExists(ParamsActivity.this, name) && ParamsManager.loadProfileFromFile(ParamsActivity.this, name)) {
						// Persisted only after a successful load. A missing profile and a failed
						// load both show the same not-found toast.
						ParamsManager.persist(ParamsActivity.this);
						reloadList();
						Toast.makeText(getParent(), R.string.done, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getParent(), R.string.params_error_profile_not_found, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		return dialog.create();
	}

	private void saveProfile(String name) {
		// The name is validated before any file is written; an invalid name and a failed write
		// give the same error toast.
		if (MacroDataManager.validateName(name) && ParamsManager.saveProfileToFile(this, name)) {
			Toast.makeText(getParent(), R.string.done, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getParent(), R.string.macro_error_saving_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
