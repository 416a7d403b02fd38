/*
 * Attaches DelayEditorClickListener to the delay dialog's positive button once the dialog is
 * visible, passing along the checkbox and the original delay from getDelayActionEditor.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.raldefen.apps.usbremote.macro.DelayMacroAction;

class DelayEditorShowListener implements DialogInterface.OnShowListener {
    private final EditText editText;
    private final Context ctx;
    private final DelayMacroAction ma;
    private final int delay;
    private final MacroEditorListener listener;
    private final CheckBox cbAddSync;
    private final AlertDialog alertDialog;

    DelayEditorShowListener(EditText editText, Context ctx, DelayMacroAction ma, int delay, MacroEditorListener listener, CheckBox cbAddSync, AlertDialog alertDialog) {
        this.editText = editText;
        this.ctx = ctx;
        this.ma = ma;
        this.delay = delay;
        this.listener = listener;
        this.cbAddSync = cbAddSync;
        this.alertDialog = alertDialog;
    }

    public void onShow(DialogInterface dialog) {
        // getButton yields the button only after the dialog is shown. Replacing its click listener
        // here stops AlertDialog from closing the dialog on its own, so the click listener decides
        // when to dismiss.
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new DelayEditorClickListener(this, editText, ctx, ma, delay, listener, cbAddSync, alertDialog));
    }
}
