/*
 * Builds the dialogs for choosing a parameter name in a macro, either to define a parameter or, in
 * type mode, to define it and also add a typing action for it. The entered name is checked for
 * validity, then against parameters already defined in the macro, then against the stored
 * parameter set loaded through ParamsManager. A name missing from that set opens a confirmation
 * dialog whose OK applies it anyway and whose Cancel reopens the editor with that name. The two
 * dialogs can therefore alternate until the user confirms or cancels.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.raldefen.apps.usbremote.ActivityStack;
import com.raldefen.apps.usbremote.ParamsActivity;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.ParamMacroAction;
import com.raldefen.apps.usbremote.macro.ParamsManager;
import com.raldefen.apps.usbremote.macro.StringMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

import java.util.List;

public abstract class MacroEditorParameterDialogs {

	protected static AlertDialog getDefineParamActionEditor(final Context ctx, final MacroEditorListener listener, final ParamMacroAction ma, final String name) {
		return getDefineParamActionEditor(false, ctx, listener, ma, name);
	}
	
	/**
	 * Type mode starts with an empty field and always adds a new pair of actions, never editing an
	 * existing one.
	 */
	protected static AlertDialog getTypeParamActionEditor(final Context ctx, final MacroEditorListener listener) {
		return getDefineParamActionEditor(true, ctx, listener, null, null);
	}
	
	private static AlertDialog getDefineParamActionEditor(final boolean typeMode, final Context ctx, final MacroEditorListener listener, final ParamMacroAction ma, final String name) {
		// The parameter set is reloaded each time this dialog is built, so the later getNamesList
		// check sees the currently stored names.
		ParamsManager.load(ctx); //reload
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		ScrollView sl = new ScrollView(ctx);
		LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		if (typeMode) {
			dialog.setTitle(R.string.macro_editor_action_type_param_title);
			DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_type_param_info);
		} else {
			dialog.setTitle(R.string.macro_editor_action_define_param_title);
			DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_define_param_info);
		}
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_define_param_param_name);
		final EditText editText = DialogUtils.addEditText(ctx, lin, name);
		
		sl.addView(lin);
		dialog.setView(sl);
		// The buttons get null handlers here and real View listeners in onShow, which replaces the
		// default dismiss-on-click, so a rejected name keeps the dialog open behind a toast.
		dialog.setPositiveButton(R.string.ok, null);
		dialog.setNeutralButton(R.string.macros_button_variables, null);
		dialog.setNegativeButton(R.string.cancel, null);
		final AlertDialog alertDialog = dialog.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button buttonPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				Button buttonNeutral = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
		        buttonNeutral.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	// Requires ctx to implement ActivityStack, otherwise the cast throws; the
		            	// parameter screen is pushed and this dialog is dismissed, discarding
		            	// whatever was typed.
		            	Intent intent = new Intent();
    	            	intent.setClass(ctx, ParamsActivity.class);
    	            	((ActivityStack) ctx).push("ParamsActivity", intent);
    	            	alertDialog.dismiss();
		            }
		        });
		        buttonPositive.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		    			String nameValue = editText.getText().toString().trim();
		    			// Names carry a leading %, which is added when missing: typing speed gives
		    			// %speed, while %speed is kept as it is.
		    			if (!nameValue.startsWith("%")) {
		    				nameValue = "%" + nameValue;
		    			}
		    			
		                boolean canSet = true;
		        		// Validity is checked on the prefixed name. The clash check against the
		        		// macro's own parameters ignores case, so %Speed clashes with %speed, but
		        		// type mode resets canSet to true and accepts an existing name.
		        		if (ParamMacroAction.isParamNameValid(nameValue)) {
		        			List<String> params = listener.getMacro().getDefinedParams();
		        			for (String p : params) {
		        				if (p.equalsIgnoreCase(nameValue)) {
		        					canSet = false;
		        				}
		        			}
		        			if (typeMode) {
		        				canSet = true;				
		        			}
		        			
		        			if (canSet) {
		        				params = ParamsManager.getNamesList();
		        				boolean isDefined = false;
		        				for (String p : params) {
		        					if (p.equalsIgnoreCase(nameValue)) {
		        						isDefined = true;
		        					}
		        				}
		        				// A name found in the stored set is applied and the dialog closed;
		        				// otherwise this dialog is closed first and the confirmation is
		        				// shown with the prefixed name.
		        				if (isDefined) {
									if (ma != null) {
										if (!(nameValue.equals(name))) {
											ma.setName(nameValue);
											listener.modifiedAction();
										}
									} else {
										listener.addAction(new ParamMacroAction(nameValue));
										if (typeMode) {
											listener.addAction(new StringMacroAction(nameValue));
										}
									}
									alertDialog.dismiss();
		        				} else {
		        					alertDialog.dismiss();
		        					MacroEditorParameterDialogs.getConfirmNotDefinedParamDialog(typeMode, ctx, listener, ma, nameValue).show();
		        				}
		        				
		        			} else {
		    	       			Toast.makeText(ctx, R.string.macro_editor_error_already_defined, Toast.LENGTH_SHORT).show();
		        			}
		        		} else {
		        			Toast.makeText(ctx, R.string.macro_editor_error_param_invalid_name, Toast.LENGTH_LONG).show();
		        		}

		            }
		        });
	        }
		});
		return alertDialog;
	}
	
	static AlertDialog getConfirmNotDefinedParamDialog(final boolean typeMode, final Context ctx, final MacroEditorListener listener, final ParamMacroAction ma, final String name) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(R.string.warning);
		dialog.setMessage("\"" + name + "\" " + ctx.getString(R.string.macro_editor_error_params_not_defined_in_current_set));
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i){
				if (ma != null) {
					// Compares with the action's current name rather than the name first shown in
					// the editor, so only a real rename calls modifiedAction.
					if (!(name.equals(ma.getName()))) {
						ma.setName(name);
						listener.modifiedAction();
					}
				} else {
					listener.addAction(new ParamMacroAction(name));
					if (typeMode) {
						listener.addAction(new StringMacroAction(name));
					}
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i){
				// Rebuilds the editor from scratch, reloading parameters and prefilling the
				// rejected name, with the same mode and target action.
				MacroEditorParameterDialogs.getDefineParamActionEditor(typeMode, ctx, listener, ma, name).show();
			}
		});
		return dialog.create();
	}
}
