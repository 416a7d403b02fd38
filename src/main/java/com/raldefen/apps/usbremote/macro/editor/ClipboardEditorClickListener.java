/*
 * Validates the maximum length typed into the clipboard action dialog and applies it when the
 * positive button is pressed. ClipboardEditorShowListener installs this handler once the dialog is
 * showing, so a rejected value shows a toast and leaves the dialog open instead of closing it. On
 * a valid value the handler either updates the existing action or adds a new one through the
 * MacroEditorListener, then dismisses the dialog itself.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.ClipboardMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

class ClipboardEditorClickListener implements View.OnClickListener {
    final ClipboardEditorShowListener owner;
    private final EditText editText;
    private final Context ctx;
    private final ClipboardMacroAction ma;
    /**
     * The length the action held when the dialog opened. It is compared with the new value so that
     * an unchanged edit does not report a modification.
     */
    private final int maxLength;
    private final MacroEditorListener listener;
    private final AlertDialog alertDialog;

    ClipboardEditorClickListener(ClipboardEditorShowListener owner, EditText editText, Context ctx, ClipboardMacroAction ma, int maxLength, MacroEditorListener listener, AlertDialog alertDialog) {
        this.owner = owner;
        this.editText = editText;
        this.ctx = ctx;
        this.ma = ma;
        this.maxLength = maxLength;
        this.listener = listener;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        int maxLengthValue = DialogUtils.parseInt(editText, -100000);
        // Both bounds are inclusive: LENGTH_MIN and LENGTH_MAX themselves pass, and anything
        // outside them keeps the dialog open for correction.
        if ((maxLengthValue < ClipboardMacroAction.LENGTH_MIN) || (maxLengthValue > ClipboardMacroAction.LENGTH_MAX)) {
            Toast.makeText(ctx, R.string.macro_editor_error_out_of_range, Toast.LENGTH_SHORT).show();
        } else {
            if (ma != null) {
                if (maxLengthValue != this.maxLength) {
                    ma.setMaxLength(maxLengthValue);
                    listener.modifiedAction();
                }
            } else {
                listener.addAction(new ClipboardMacroAction(maxLengthValue));
            }
            this.alertDialog.dismiss();
        }
    }
}
