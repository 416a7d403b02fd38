/*
 * Validates the text typed into the text-action dialog when its positive button is pressed. Empty
 * input shows a toast and keeps the dialog open. Text ending in a space opens the trim dialog,
 * which finishes the add or update. Any other text is applied directly through
 * addOrUpdateStringMacroAction.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.StringMacroAction;

class TextEditorClickListener implements View.OnClickListener {
    private final EditText editText;
    private final Context ctx;
    private final MacroEditorListener listener;
    private final StringMacroAction ma;
    private final String text;
    private final AlertDialog alertDialog;

    TextEditorClickListener(TextEditorShowListener owner, EditText editText, Context ctx, MacroEditorListener listener, StringMacroAction ma, String text, AlertDialog alertDialog) {
        this.owner = owner;
        this.editText = editText;
        this.ctx = ctx;
        this.listener = listener;
        this.ma = ma;
        this.text = text;
        this.alertDialog = alertDialog;
    }

    final TextEditorShowListener owner;

    @Override
    public void onClick(View view) {
        String textValue = editText.getText().toString();
        if (textValue.length() == 0) {
            Toast.makeText(ctx, R.string.macro_editor_error_value_must_be_provided, Toast.LENGTH_SHORT).show();
        } else {
            // Only a trailing space triggers the question; text ending in a tab or a newline is
            // applied as is.
            if (textValue.endsWith(" ")) {
                AlertDialog trimDialog = MacroEditorTextDialogs.getTrimDialog(ctx, listener, ma, text, textValue);
                trimDialog.show();
            } else {
                MacroEditorTextDialogs.addOrUpdateStringMacroAction(listener, ma, text, textValue);
            }
            // The editor closes in both branches, because the trim dialog is a separate dialog
            // that holds its own copy of the values.
            alertDialog.dismiss();
        }
    }
}
