/*
 * Builds the dialogs for delay, sync and pause macro actions. The delay editor has a numeric field
 * that must be validated. Like the text editors, it leaves its positive button listener null and
 * attaches DelayEditorShowListener to install a checking click handler after the dialog is shown.
 * Sync and pause take no parameters, so their OK buttons add the action directly and let
 * AlertDialog dismiss itself.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.DelayMacroAction;
import com.raldefen.apps.usbremote.macro.PauseMacroAction;
import com.raldefen.apps.usbremote.macro.SyncMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

public abstract class MacroEditorTimingDialogs {
    protected static AlertDialog getDelayActionEditor(final Context ctx, final MacroEditorListener listener, final DelayMacroAction ma, int delay) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

        ScrollView sl = new ScrollView(ctx);
        LinearLayout lin = new LinearLayout(ctx);
        lin.setOrientation(LinearLayout.VERTICAL);

        dialog.setTitle(R.string.macro_editor_action_delay_title);

        DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_delay_info);
        DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_delay_param_duration);
        final EditText editText = DialogUtils.addNumberEditText(ctx, lin, delay, false);
        // The checkbox is always created and handed to the show listener, even when it is not
        // placed in the layout. DelayEditorClickListener reads it only in add mode, so it is never
        // consulted while hidden.
        final CheckBox cbAddSync = new CheckBox(ctx);
        cbAddSync.setText(R.string.macro_editor_action_delay_add_sync);
        // Editing changes only the duration, and the click handler ignores the checkbox in that
        // mode, so showing it there would have no effect.
        if (ma == null) { // add sync checkbox only for new actions
            lin.addView(cbAddSync);
        }

        sl.addView(lin);
        dialog.setView(sl);
        // Left null so that the dialog does not close before DelayEditorShowListener swaps in the
        // range check.
        dialog.setPositiveButton(R.string.ok, null);
        dialog.setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = dialog.create();
        alertDialog.setOnShowListener(new DelayEditorShowListener(editText, ctx, ma, delay, listener, cbAddSync, alertDialog));

        return alertDialog;
    }



    protected static AlertDialog getSyncActionEditor(final Context ctx, final MacroEditorListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

        ScrollView sl = new ScrollView(ctx);
        LinearLayout lin = new LinearLayout(ctx);
        lin.setOrientation(LinearLayout.VERTICAL);

        dialog.setTitle(R.string.macro_editor_action_sync_title);
        DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_sync_info);

        sl.addView(lin);
        dialog.setView(sl);
        // Each press of OK appends one new SyncMacroAction. There is no edit mode, because the
        // action has no value.
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.addAction(new SyncMacroAction());
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        return dialog.create();
    }

    protected static AlertDialog getPauseActionEditor(final Context ctx, final MacroEditorListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

        ScrollView sl = new ScrollView(ctx);
        LinearLayout lin = new LinearLayout(ctx);
        lin.setOrientation(LinearLayout.VERTICAL);

        dialog.setTitle(R.string.macro_editor_action_pause_title);
        DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_pause_info);

        sl.addView(lin);
        dialog.setView(sl);
        // As with sync, each confirmation adds one PauseMacroAction, and Cancel adds nothing.
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.addAction(new PauseMacroAction());
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        return dialog.create();
    }   
}
