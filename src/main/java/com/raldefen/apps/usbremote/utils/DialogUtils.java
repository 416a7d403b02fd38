/*
 * Builds the small pieces of the app's plain dialogs. It creates titled message dialogs with a
 * single OK button, and it appends labels, single-line and numeric text fields, and radio buttons
 * to a caller-supplied LinearLayout. Radio buttons are kept mutually exclusive by listeners rather
 * than a RadioGroup. parseInt reads a numeric field back with a fallback value. Each helper works
 * only on the views it is given and keeps no state between calls.
 */
package com.raldefen.apps.usbremote.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.raldefen.apps.usbremote.R;

public abstract class DialogUtils {

    /**
     * Returns the dialog without showing it, so the caller must call show(). The OK button has a
     * null listener, so clicking it just dismisses the dialog.
     */
    public static AlertDialog getSimpleDialog(Context ctx, int title, int msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

        dialog.setTitle(title);
        dialog.setMessage(msg);

        dialog.setNeutralButton(R.string.ok, null);
        return dialog.create();
    }

    public static AlertDialog getErrorDialog(Context ctx, int msg) {
        return getSimpleDialog(ctx, R.string.error, msg);
    }

    public static AlertDialog getWarningDialog(Context ctx, int msg) {
        return getSimpleDialog(ctx, R.string.warning, msg);
    }


    public static void addTextView(Context ctx, LinearLayout lin, int resId) {
        TextView tv = new TextView(ctx);
        tv.setText(resId);
        lin.addView(tv);
    }

    /**
     * The leading newline leaves a blank line between this label and whatever was added to the
     * layout before it.
     */
    public static void addTextViewWithNewLine(Context ctx, LinearLayout lin, int resId) {
        addTextView(ctx, lin, "\n" + ctx.getString(resId));
    }

    public static void addTextViewWithNewLine(Context ctx, LinearLayout lin, String txt) {
        addTextView(ctx, lin, "\n" + txt);
    }

    public static void addTextView(Context ctx, LinearLayout lin, String txt) {
        TextView tv = new TextView(ctx);
        tv.setText(txt);
        lin.addView(tv);
    }

    /**
     * Appending, rather than setting, the initial text leaves the cursor after it. A null txt
     * gives an empty field.
     */
    public static EditText addEditText(Context ctx, LinearLayout lin, String txt) {
        EditText et = new EditText(ctx);
        et.setMaxLines(1);
        et.setSingleLine(true);
        if (txt != null) {
            et.append(txt);
        }
        lin.addView(et);
        return et;
    }

    /**
     * With signedNumber false the keyboard offers digits only, so a minus sign cannot be typed.
     * The current number is shown as decimal text, for example -5 as "-5".
     */
    public static EditText addNumberEditText(Context ctx, LinearLayout lin, int number, boolean signedNumber) {
        EditText et = new EditText(ctx);
        if (signedNumber) {
            et.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        } else {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        et.append(String.valueOf(number));
        lin.addView(et);
        return et;
    }


    /**
     * The buttons go straight into a LinearLayout rather than a RadioGroup, so exclusivity comes
     * from the listeners set here. Each button's id becomes its array index, and callers can read
     * the chosen index back from the checked button's getId(). A selected value below zero leaves
     * every button unchecked. A value at or beyond rb.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void addRadioButtonGroup(LinearLayout lin, final RadioButton[] rb, int selected) {
        for (int i = 0; i < rb.length; i++) {
            final RadioButton radioButton = rb[i];
            // The reset happens before the listener is attached, so it never runs the listener.
            radioButton.setChecked(false);
            radioButton.setId(i);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a button becoming checked clears the others. Unchecking a sibling fires
                    // that sibling's listener with isChecked false, which does nothing, so the
                    // calls do not recurse.
                    if (isChecked) {
                        for (int i = 0; i < rb.length; i++) {
                            if (rb[i].getId() != buttonView.getId()) {
                                rb[i].setChecked(false);
                            }
                        }
                        buttonView.setChecked(true);
                    }
                }
            });
            lin.addView(radioButton);
        }
        if (selected >= 0) {
            rb[selected].setChecked(true);
        }
    }

    /**
     * Any failure falls back to defaultValue, for example empty text, "12a", or "9999999999",
     * which overflows an int.
     */
    public static int parseInt(EditText editText, int defaultValue) {
        int result;
        try {
            result = Integer.parseInt(editText.getText().toString());
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }
}
