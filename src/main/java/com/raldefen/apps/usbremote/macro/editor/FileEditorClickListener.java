/*
 * Checks the path typed into the file dialog when the positive button is pressed and, if it is
 * usable, stores it in the macro. The checks run in order: storage permission, then existence,
 * then that the path names a regular file rather than a directory. The first failure shows a toast
 * and leaves the dialog open. A passing path updates the existing FileMacroAction or adds a new
 * one, then the dialog is dismissed.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.USBRemoteUtils;
import com.raldefen.apps.usbremote.macro.FileMacroAction;

import java.io.File;

class FileEditorClickListener implements View.OnClickListener {
    private final EditText editText;
    private final Context ctx;
    private final FileMacroAction ma;
    /**
     * The path the action had when the dialog opened, or null for a new action. It can differ from
     * the field's initial text, because a null path is displayed as the external storage
     * directory.
     */
    private final String path;
    private final MacroEditorListener listener;
    private final AlertDialog alertDialog;

    FileEditorClickListener(FileEditorShowListener owner, EditText editText, Context ctx, FileMacroAction ma, String path, MacroEditorListener listener, AlertDialog alertDialog) {
        this.owner = owner;
        this.editText = editText;
        this.ctx = ctx;
        this.ma = ma;
        this.path = path;
        this.listener = listener;
        this.alertDialog = alertDialog;
    }

    final FileEditorShowListener owner;

    @Override
    public void onClick(View view) {
        String pathValue = editText.getText().toString();
        File file = new File(pathValue);


        if (!USBRemoteUtils.hasReadWritePermission()) {
            Toast.makeText(ctx, R.string.macro_editor_error_storage_permission, Toast.LENGTH_SHORT).show();
        } else if (!file.exists()) {
            Toast.makeText(ctx, R.string.macro_editor_error_invalid_path, Toast.LENGTH_SHORT).show();
        } else if (!file.isFile()) {
            Toast.makeText(ctx, R.string.macro_editor_error_invalid_path, Toast.LENGTH_SHORT).show();
        } else {
            if (ma != null) { //edit
                if (!pathValue.equals(path)) { //if modified
                    ma.setPath(pathValue);
                    listener.modifiedAction();
                }
            } else { //new
                listener.addAction(new FileMacroAction(pathValue));
            }
            this.alertDialog.dismiss();
        }
    }
}
