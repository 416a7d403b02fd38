/*
 * Hooks up the clipboard dialog's positive button after the dialog appears, carrying the editor
 * state built in getClipboardActionEditor over to ClipboardEditorClickListener.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.raldefen.apps.usbremote.macro.ClipboardMacroAction;

class ClipboardEditorShowListener implements DialogInterface.OnShowListener {
    private final EditText editText;
    private final Context ctx;
    private final ClipboardMacroAction ma;
    private final int maxLength;
    private final MacroEditorListener listener;
    private final AlertDialog alertDialog;

    ClipboardEditorShowListener(EditText editText, Context ctx, ClipboardMacroAction ma, int maxLength, MacroEditorListener listener, AlertDialog alertDialog) {
        this.editText = editText;
        this.ctx = ctx;
        this.ma = ma;
        this.maxLength = maxLength;
        this.listener = listener;
        this.alertDialog = alertDialog;
    }

    public void onShow(DialogInterface dialog) {

        // The button can only be fetched once the dialog is shown. Setting its click listener
        // directly replaces AlertDialog's default handling, which would otherwise dismiss the
        // dialog even for invalid input.
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new ClipboardEditorClickListener(this, editText, ctx, ma, maxLength, listener, alertDialog));
    }
}
