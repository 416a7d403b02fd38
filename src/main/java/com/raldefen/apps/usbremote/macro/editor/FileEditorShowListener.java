/*
 * Defers wiring of the file dialog's positive button until the dialog is shown, then hands
 * FileEditorClickListener the field, the action and its original path.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.raldefen.apps.usbremote.macro.FileMacroAction;

class FileEditorShowListener implements DialogInterface.OnShowListener {
    private final EditText editText;
    private final Context ctx;
    private final FileMacroAction ma;
    private final String path;
    private final MacroEditorListener listener;
    private final AlertDialog alertDialog;

    FileEditorShowListener(EditText editText, Context ctx, FileMacroAction ma, String path, MacroEditorListener listener, AlertDialog alertDialog) {
        this.editText = editText;
        this.ctx = ctx;
        this.ma = ma;
        this.path = path;
        this.listener = listener;
        this.alertDialog = alertDialog;
    }

    public void onShow(DialogInterface dialog) {

        // Overriding the button's own listener means a click no longer closes the dialog
        // automatically. FileEditorClickListener dismisses it only after the path passes its
        // checks.
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new FileEditorClickListener(this, editText, ctx, ma, path, listener, alertDialog));
    }
}
