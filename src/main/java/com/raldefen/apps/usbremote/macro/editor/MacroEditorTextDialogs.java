/*
 * Builds the editor dialogs for the text, clipboard and file macro actions. Each editor lays out
 * its explanatory text and one input field in a scrollable vertical layout and registers the
 * positive button with a null listener. It then attaches a show listener that later swaps in a
 * validating click handler, so invalid input keeps the dialog open. For text actions, a second
 * yes/no dialog can offer to strip trailing whitespace before the shared add-or-update step runs.
 * A null action argument means a new action is being created; otherwise the existing one is edited
 * in place.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.ClipboardMacroAction;
import com.raldefen.apps.usbremote.macro.FileMacroAction;
import com.raldefen.apps.usbremote.macro.StringMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

public abstract class MacroEditorTextDialogs {

    /**
     * The text parameter is the action's current text. It is shown in the field and later compared
     * with the entered value to detect an edit.
     */
    protected static AlertDialog getStringActionEditor(final Context ctx, final MacroEditorListener listener, final StringMacroAction ma, String text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

        ScrollView sl = new ScrollView(ctx);
        LinearLayout lin = new LinearLayout(ctx);
        lin.setOrientation(LinearLayout.VERTICAL);

        dialog.setTitle(R.string.macro_editor_action_type_title);

        DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_type_info);
        DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_type_param_text);
        final EditText editText = DialogUtils.addEditText(ctx, lin, text);

        sl.addView(lin);
        dialog.setView(sl);
        // A null listener is set so that the button exists; TextEditorShowListener replaces its
        // click handling after the dialog is shown.
        dialog.setPositiveButton(R.string.ok, null);
        dialog.setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = dialog.create();

        alertDialog.setOnShowListener(new TextEditorShowListener(editText, ctx, listener, ma, text, alertDialog));
        return alertDialog;
    }

    /**
     * In edit mode the listener hears about a change only when textValue differs from the original
     * text. In add mode a new action is always appended.
     */
    static void addOrUpdateStringMacroAction(final MacroEditorListener listener, final StringMacroAction ma, String text, String textValue) {
        if (ma != null) {
            if (!textValue.equals(text)) {
                ma.setText(textValue);
                listener.modifiedAction();
            }
        } else {
            listener.addAction(new StringMacroAction(textValue));
        }
    }


    /**
     * Asks whether trailing whitespace should be removed. Both answers finish through
     * addOrUpdateStringMacroAction, while closing the dialog without pressing either button
     * changes nothing.
     */
    static AlertDialog getTrimDialog(final Context ctx, final MacroEditorListener listener, final StringMacroAction ma, String text, String textValue) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(R.string.macro_editor_trim_title);
        // The value is wrapped in quotes so that its trailing spaces are visible to the user.
        dialog.setMessage("\"" + textValue + "\"\n" + ctx.getString(R.string.macro_editor_trim_info));
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The possessive \s++$ removes the whole run of trailing whitespace, including
                // tabs and line breaks; for example, "abc \t " becomes "abc".
                addOrUpdateStringMacroAction(listener, ma, text, textValue.replaceFirst("\\s++$", ""));
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                addOrUpdateStringMacroAction(listener, ma, text, textValue);
            }
        });
        return dialog.create();
    }

    protected static AlertDialog getClipboardActionEditor(final Context ctx, final MacroEditorListener listener, final ClipboardMacroAction ma, int maxLength) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

        ScrollView sl = new ScrollView(ctx);
        LinearLayout lin = new LinearLayout(ctx);
        lin.setOrientation(LinearLayout.VERTICAL);

        dialog.setTitle(R.string.macro_editor_action_clipboard_title);

        DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_clipboard_info);
        DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_clipboard_param_max_length);
        final EditText editText = DialogUtils.addNumberEditText(ctx, lin, maxLength, false);

        sl.addView(lin);
        dialog.setView(sl);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = dialog.create();

        alertDialog.setOnShowListener(new ClipboardEditorShowListener(editText, ctx, ma, maxLength, listener, alertDialog));

        return alertDialog;
    }

    protected static AlertDialog getFileActionEditor(final Context ctx, final MacroEditorListener listener, final FileMacroAction ma, String path) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

        ScrollView sl = new ScrollView(ctx);
        LinearLayout lin = new LinearLayout(ctx);
        lin.setOrientation(LinearLayout.VERTICAL);

        dialog.setTitle(R.string.macro_editor_action_file_title);

        DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_file_info);
        DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_file_param_path);
        // New file actions start from the external storage directory with a trailing slash, so the
        // user only needs to append a file name.
        String extDir = Environment.getExternalStorageDirectory().toString() + "/";
        String displayPath = path;
        if (displayPath == null) {
            displayPath = extDir;
        }
        final EditText editText = DialogUtils.addEditText(ctx, lin, displayPath);
        // The visible-password variation of the text class turns off autocorrect and suggestions,
        // which would otherwise alter typed paths.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        sl.addView(lin);
        dialog.setView(sl);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = dialog.create();

        // The original path, which may be null, is passed rather than displayPath. The comparison
        // in FileEditorClickListener is therefore against the action's stored value.
        alertDialog.setOnShowListener(new FileEditorShowListener(editText, ctx, ma, path, listener, alertDialog));
        return alertDialog;
    }
}
