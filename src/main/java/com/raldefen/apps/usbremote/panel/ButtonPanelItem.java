/*
 * Models one panel button: its label, text and background colors, hidden flag, and what its short
 * and long clicks trigger. It is read from tag/data pairs and written back in the same tag format.
 * Each click slot refers to a macro either by a positive database id or by a file path. Setting a
 * link to another panel clears both macro slots, and setting a macro clears the link. buttonView
 * must be assigned before setupView, setEditing, setEnabled or setHidden are called, because they
 * use it without a null check. getMacro turns a slot's reference into a loaded macro.
 */
package com.raldefen.apps.usbremote.panel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.utils.FileHelper;
import com.raldefen.apps.usbremote.utils.FileParser;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class ButtonPanelItem extends PanelItem {

    /**
     * Shared by all instances. Each new button takes the current value and then increments it, so
     * after resetIdCounter the next button gets 1, the one after gets 2, and so on.
     */
    private static int buttonIdCounter;

    int buttonId;

    Button buttonView;

    private String name = "";

    /**
     * 0 means no color is set: text falls back to black, the background filter is cleared, and the
     * color is not saved. A fully transparent color is also the int 0, so it counts as unset.
     */
    int textColor;
    int backgroundColor;

    boolean hide;

    String macroPath;
    String macroLongPath;

    /**
     * A value above 0 selects the database macro, and otherwise the matching path field is used.
     */
    long macroId;
    long macroLongId;

    String linkedPanelPath;


    public ButtonPanelItem() {
        buttonId = buttonIdCounter;
        buttonIdCounter++;
    }

    public static void resetIdCounter() {
        buttonIdCounter = 1;
    }

    @Override
    public void parseLine(String tag, String data) throws Exception {
        if ("name".equals(tag)) {
            name = data;
        } else if ("color_background".equals(tag)) {
            backgroundColor = FileParser.parseColor(data);
        } else if ("color_text".equals(tag)) {
            textColor = FileParser.parseColor(data);
        } else if ("macro".equals(tag)) {
            parseMacro(data, false);
        } else if ("macro_long".equals(tag)) {
            parseMacro(data, true);
        } else if ("visibility".equals(tag)) {
            if ("hide".equals(data)) {
                hide = true;
            }
        } else if ("link".equals(tag)) {
            parseLink(data);
        } else {
            throw new Exception();
        }
    }

    private void parseLink(String data) {
        macroLongId = 0;
        macroLongPath = null;

        macroId = 0;
        macroPath = null;

        linkedPanelPath = data;
    }

    /**
     * A positive number becomes an id and anything else is kept as a path. For example, "42" sets
     * id 42, while "0", "-5" or "m.txt" are stored as the path text. Parse failures are swallowed
     * so that they fall through to the path branch.
     */
    private void parseMacro(String data, boolean isLongClick) {
        linkedPanelPath = null;

        long id = 0;
        try {
            id = Long.parseLong(data);
        } catch (Exception e) {
        }
        if (id > 0) {
            if (isLongClick) {
                macroLongId = id;
            } else {
                macroId = id;
            }
        } else { //String, path
            if (isLongClick) {
                macroLongPath = data;
            } else {
                macroPath = data;
            }
        }
    }


    /**
     * Styles the button from the stored fields. The background resource is set before the color
     * filter is applied, so the tint lands on the rounded drawable.
     */
    public void setupView(Context ctx, LinearLayout mainLayout, View.OnClickListener listener, View.OnLongClickListener listenerLong) {

        buttonView.setOnClickListener(listener);
        buttonView.setOnLongClickListener(listenerLong);

        buttonView.setText(name);
        applyTextColor(buttonView, textColor);
        buttonView.setBackgroundResource(R.drawable.rounded_corners);
        applyBackgroundColor(buttonView, backgroundColor);
        buttonView.setGravity(Gravity.CENTER);

        if (hide) {
            buttonView.setVisibility(View.INVISIBLE);
        }
    }

    public static void applyName(Button button, String name) {
        if (button != null) {
            button.setText(name);
        }
    }

    public static void applyTextColor(Button button, int color) {
        if (button != null) {
            if (color != 0) {
                button.setTextColor(color);
            } else {
                button.setTextColor(Color.BLACK);
            }

        }
    }

    public static void applyBackgroundColor(Button button, int color) {
        if (button != null) {
            if (color != 0) {
                // mutate gives this button its own drawable state, so the MULTIPLY tint does not
                // spread to other views using the same resource.
                button.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            } else {
                button.getBackground().clearColorFilter();
            }
        }
    }



    /**
     * In edit mode every button is visible on the marked background with black text, and setHidden
     * then greys the hidden ones. Leaving edit mode restores visibility, background and both
     * colors from the stored fields.
     */
    public void setEditing(boolean isEditing) {
        if (isEditing) {
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setTextColor(Color.BLACK);
            buttonView.setBackgroundResource(R.drawable.rounded_corners_marked);
            setHidden(hide); //refresh hide marker
        } else {
            if (hide) {
                buttonView.setVisibility(View.INVISIBLE);
            } else {
                buttonView.setVisibility(View.VISIBLE);
            }
            buttonView.setBackgroundResource(R.drawable.rounded_corners);
            applyTextColor(buttonView, textColor);
            applyBackgroundColor(buttonView, backgroundColor);
        }
    }

    public void setEnabled(boolean enabled) {
        buttonView.setEnabled(enabled);
    }

    /**
     * Only INVISIBLE counts as hidden, so passing GONE clears the flag.
     */
    public void setVisibility(int visibility) {
        hide = (visibility == View.INVISIBLE);
        if (buttonView != null) {
            buttonView.setVisibility(visibility);
        }
    }

    @Override
    public void saveToFile(OutputStreamWriter osw) throws IOException {
        osw.append("<button>");
        osw.append("\r\n");
        osw.append("<name>" + FileHelper.getString(name));
        osw.append("\r\n");
        if (backgroundColor != 0) {
            osw.append("<color_background>" + FileParser.encodeColor(backgroundColor));
            osw.append("\r\n");
        }
        if (textColor != 0) {
            osw.append("<color_text>" + FileParser.encodeColor(textColor));
            osw.append("\r\n");
        }

        if (macroId > 0) {
            osw.append("<macro>" + macroId);
        } else {
            osw.append("<macro>" + FileHelper.getString(macroPath));
        }
        osw.append("\r\n");

        if (macroLongId > 0) {
            osw.append("<macro_long>" + macroLongId);
        } else {
            osw.append("<macro_long>" + FileHelper.getString(macroLongPath));
        }
        osw.append("\r\n");


        if (linkedPanelPath != null) {
            osw.append("<link>" + FileHelper.getString(linkedPanelPath));
            osw.append("\r\n");
        }


        if (hide) {
            osw.append("<visibility>hide");
            osw.append("\r\n");
        }
    }

    public Button getButtonView() {
        return buttonView;
    }

    public int getId() {
        return buttonId;
    }

    /**
     * A null name is kept as an empty string in the field.
     */
    public void setName(String name) {
        this.name = name;
        if (name == null) {
            this.name = "";
        }
        applyName(buttonView, name);
    }

    public String getName() {
        return name;
    }

    public void setTextColor(int color) {
        textColor = color;
        applyTextColor(buttonView, textColor);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        applyBackgroundColor(buttonView, backgroundColor);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Clears the link and this slot's id, so the path decides this slot. The other slot is left
     * unchanged.
     */
    public void setMacro(String path, boolean isLongClick) {
        linkedPanelPath = null;
        if (isLongClick) {
            macroLongPath = path;
            macroLongId = 0;
        } else {
            macroPath = path;
            macroId = 0;
        }
    }

    /**
     * Clears the link and this slot's path, so getMacro and saveToFile use the id for this slot
     * whenever it is above 0.
     */
    public void setMacro(long id, boolean isLongClick) {
        linkedPanelPath = null;
        if (isLongClick) {
            macroLongPath = null;
            macroLongId = id;
        } else {
            macroPath = null;
            macroId = id;
        }
    }

    public String getMacroPath(boolean isLongClick) {
        return (isLongClick) ? (macroLongPath) : (macroPath);
    }

    public long getMacroId(boolean isLongClick) {
        return (isLongClick) ? (macroLongId) : (macroId);
    }

    /**
     * A hidden button is marked with a light grey MULTIPLY tint. Unhiding clears any filter,
     * including a background color, until applyBackgroundColor runs again.
     */
    public void setHidden(boolean hidden) {
        hide = hidden;
        if (hide) {
            applyBackgroundColor(buttonView, 0xFFCCCCCC);
        } else {
            buttonView.getBackground().clearColorFilter();
        }
    }

    public boolean isHidden() {
        return hide;
    }

    public void setLinkedPanelPath(String path) {
        macroLongId = 0;
        macroLongPath = null;
        macroId = 0;
        macroPath = null;

        linkedPanelPath = path;
    }

    public String getLinkedPanelPath() {
        return linkedPanelPath;
    }

    public boolean hasName() {
        if (name == null) {
            return false;
        }
        if ("".equals(name)) {
            return false;
        }
        return true;
    }

    /**
     * True when the slot has either a positive id or a non-empty path.
     */
    public boolean hasMacro(boolean isLongClick) {
        if (isLongClick) {
            return ( (macroLongId > 0) || (macroLongPath != null && macroLongPath.length() > 0));
        } else {
            return ( (macroId > 0) || (macroPath != null && macroPath.length() > 0) );
        }
    }

    public boolean hasLinkedPanelPath() {
        return ( (linkedPanelPath != null && linkedPanelPath.length() > 0) );
    }

    /**
     * The id is checked before the path. A path macro is preloaded and then loaded from its file.
     * Returns null when the slot has neither an id nor a path.
     */
    public Macro getMacro(MacroDB dbHelper, boolean isLongClick) {
        Macro macro = null;
        if (isLongClick) {
            if (macroLongId > 0) {
                macro = dbHelper.fetchMacroToRun(macroLongId);
            } else {
                if (macroLongPath != null) {
                    macro = new Macro(macroLongPath);
                    macro.preloadFromFile();
                    macro.loadFromFile(true);
                }
            }
        } else {
            if (macroId > 0) {
                macro = dbHelper.fetchMacroToRun(macroId);
            } else {
                if (macroPath != null) {
                    macro = new Macro(macroPath);
                    macro.preloadFromFile();
                    macro.loadFromFile(true);
                }
            }
        }
        return macro;
    }

    /**
     * The name and colors go through their setters so the view updates too, and setHidden(false)
     * clears the grey marker. The macro and link fields are then zeroed directly.
     */
    public void resetProperties() {
        setName("");
        setBackgroundColor(0);
        setTextColor(0);
        setHidden(false);
        macroId = 0;
        macroLongId = 0;
        macroPath = null;
        macroLongPath = null;
        linkedPanelPath = null;
    }

}
