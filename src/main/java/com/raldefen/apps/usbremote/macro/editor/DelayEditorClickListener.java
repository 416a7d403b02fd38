/*
 * Validates the delay typed into the delay dialog and commits it when the positive button is
 * pressed, keeping the dialog open on bad input. In edit mode it changes the existing
 * DelayMacroAction, and reports a modification only when the value differs. In add mode it may
 * first add a SyncMacroAction and then adds the new delay.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.DelayMacroAction;
import com.raldefen.apps.usbremote.macro.SyncMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

class DelayEditorClickListener implements View.OnClickListener {
    private final EditText editText;
    private final Context ctx;
    private final DelayMacroAction ma;
    private final int delay;
    private final MacroEditorListener listener;
    private final CheckBox cbAddSync;
    private final AlertDialog alertDialog;

    DelayEditorClickListener(DelayEditorShowListener owner, EditText editText, Context ctx, DelayMacroAction ma, int delay, MacroEditorListener listener, CheckBox cbAddSync, AlertDialog alertDialog) {
        this.owner = owner;
        this.editText = editText;
        this.ctx = ctx;
        this.ma = ma;
        this.delay = delay;
        this.listener = listener;
        this.cbAddSync = cbAddSync;
        this.alertDialog = alertDialog;
    }

    final DelayEditorShowListener owner;

    @Override
    public void onClick(View view) {
        int delayValue = DialogUtils.parseInt(editText, -100000);
        // The accepted range is 1 to 600000 inclusive. For example, 0 or 600001 shows the
        // out-of-range toast and the dialog stays open.
        if ((delayValue < 1) || (delayValue > 600000)) {
            Toast.makeText(ctx, R.string.macro_editor_error_out_of_range, Toast.LENGTH_SHORT).show();
        } else {
            if (ma != null) { //edit
                if (delayValue != delay) { //if modified
                    ma.setDelay(delayValue);
                    listener.modifiedAction();
                }
            } else { //new, add action
                // The checkbox is placed in the layout only for new actions, and this branch runs
                // only when ma is null. The sync action is added before the delay, so it comes
                // first in the macro.
                if (cbAddSync.isChecked()) {
                    listener.addAction(new SyncMacroAction());
                }
                listener.addAction(new DelayMacroAction(delayValue));
            }
            this.alertDialog.dismiss();
        }
    }
}
