/*
 * Installs TextEditorClickListener on the text dialog's positive button once the dialog has been
 * shown, passing along the field, the action and the original text from getStringActionEditor.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.raldefen.apps.usbremote.macro.StringMacroAction;

class TextEditorShowListener implements DialogInterface.OnShowListener {
    private final EditText editText;
    private final Context ctx;
    private final MacroEditorListener listener;
    private final StringMacroAction ma;
    private final String text;
    private final AlertDialog alertDialog;

    TextEditorShowListener(EditText editText, Context ctx, MacroEditorListener listener, StringMacroAction ma, String text, AlertDialog alertDialog) {
        this.editText = editText;
        this.ctx = ctx;
        this.listener = listener;
        this.ma = ma;
        this.text = text;
        this.alertDialog = alertDialog;
    }

    public void onShow(DialogInterface dialog) {
        // Setting the button's listener directly bypasses AlertDialog's automatic dismiss, so
        // empty input can be rejected while the dialog stays open.
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new TextEditorClickListener(this, editText, ctx, listener, ma, text, alertDialog));
    }
}
