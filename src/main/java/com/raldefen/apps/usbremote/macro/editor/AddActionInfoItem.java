/*
 * Describes the entries of a two-level "add action" picker: a main list with three direct actions
 * plus seven folder entries, and one sub-list per folder that starts with a back entry. Entries
 * built from an action type get their label and icon from the two static switch lookups, which
 * MacroActionParentItem also calls for the icon of a macro action type. Folder and back entries
 * instead carry a fixed label, a folder or up-level icon, action 0, and a category number that is
 * the index of the target array in the list returned by getAddActionInfoCategories.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.content.Context;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.MacroAction;

import java.util.ArrayList;
import java.util.List;

public class AddActionInfoItem {

	/**
	 * Text shown for the entry, already resolved from a string resource.
	 */
	protected String mName;
	/**
	 * Drawable resource id of the entry's icon.
	 */
	protected int mIcon;
	/**
	 * Macro action type the entry stands for; 0 for folder and back entries.
	 */
	protected int mAction;
	/**
	 * -1 for action entries; for navigation entries, the index in the category list to open, so 0
	 * leads back to the main list and 1 to 7 to the sub-lists.
	 */
	protected int mCategory;

	/**
	 * Used for folder and back entries, whose label and icon are given directly instead of being
	 * looked up by action type.
	 */
	public AddActionInfoItem(String name, int resId, int action, int category) {
		mName = name;
		mIcon = resId;
		mAction = action;
		mCategory = category;
	}
	
	/**
	 * Builds an action entry: the label comes from getNameResId, so a type with no case there
	 * shows the error string, and category -1 marks it as not a navigation entry.
	 */
	public AddActionInfoItem(Context ctx, int action) {
		mName = ctx.getString(getNameResId(action));
		mIcon = getIconResId(action);
		mAction = action;
		mCategory = -1;
	}
	
	/**
	 * Rebuilds every entry on each call, resolving labels through ctx, and returns the arrays in a
	 * fixed order, so a folder entry with category n leads to element n of the result. STRING,
	 * KEYPRESS and DELAY appear both in the main list and in their sub-list, as separate
	 * instances.
	 */
	public static List<AddActionInfoItem[]> getAddActionInfoCategories(Context ctx) {
		List<AddActionInfoItem[]> listData = new ArrayList<>();
		
		//Main:
		AddActionInfoItem mainItems[] = {
				new AddActionInfoItem(ctx, MacroAction.STRING),
				new AddActionInfoItem(ctx, MacroAction.KEYPRESS),
				new AddActionInfoItem(ctx, MacroAction.DELAY),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_keyboard), R.drawable.ic_folder, 0, 1),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_mouse_touchscreen), R.drawable.ic_folder, 0, 2),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_media), R.drawable.ic_folder, 0, 3),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_timing), R.drawable.ic_folder, 0, 4),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_param), R.drawable.ic_folder, 0, 5),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_flow), R.drawable.ic_folder, 0, 6),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_other), R.drawable.ic_folder, 0, 7),
		};	
		// Index 0: the main list, which back entries (category 0) return to.
		listData.add(mainItems);
		//Keyboard:
		AddActionInfoItem keyboardItems[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, MacroAction.STRING),
				new AddActionInfoItem(ctx, MacroAction.KEYPRESS),
				new AddActionInfoItem(ctx, MacroAction.KEYBOARD),
				new AddActionInfoItem(ctx, MacroAction.CLIPBOARD),
				new AddActionInfoItem(ctx, MacroAction.FILE),
				new AddActionInfoItem(ctx, MacroAction.KEYBOARD_RELEASE),
		};
		// Index 1, reached from the folder entry with category 1; each later add takes the next
		// index, so moving an add call would break the match with the folder categories.
		listData.add(keyboardItems);
		//Mouse & touchscreen:
		AddActionInfoItem mouseItems[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, MacroAction.TOUCH),
				new AddActionInfoItem(ctx, MacroAction.MOVE),
				new AddActionInfoItem(ctx, MacroAction.CLICK),
				new AddActionInfoItem(ctx, MacroAction.SCROLL),
				new AddActionInfoItem(ctx, MacroAction.MOUSE),
				new AddActionInfoItem(ctx, MacroAction.MOUSE_RELEASE),
		};
		listData.add(mouseItems);
		//Media:
		AddActionInfoItem mediaItems[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, MacroAction.CONSUMER),
		};	
		listData.add(mediaItems);
		//Timing & sync:
		AddActionInfoItem timingItems[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, MacroAction.DELAY),
				new AddActionInfoItem(ctx, MacroAction.SYNC),
				new AddActionInfoItem(ctx, MacroAction.PAUSE),
		};
		listData.add(timingItems);
		//Params:
		AddActionInfoItem paramItems[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, MacroAction.VARIABLE),
				new AddActionInfoItem(ctx, MacroAction.TYPE_PARAM),	
		};
		listData.add(paramItems);
		//Flow:
		AddActionInfoItem flowItems[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, MacroAction.LABEL),	
				new AddActionInfoItem(ctx, MacroAction.JUMP),					
				new AddActionInfoItem(ctx, MacroAction.LOOP),
		};
		listData.add(flowItems);
		//Other:
		AddActionInfoItem otherItems[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, MacroAction.COMMENT),
				new AddActionInfoItem(ctx, MacroAction.SET_LAYOUT),
				new AddActionInfoItem(ctx, MacroAction.SET_SPEED),	
				new AddActionInfoItem(ctx, MacroAction.TOAST),	
				new AddActionInfoItem(ctx, MacroAction.VIBRATE),
				new AddActionInfoItem(ctx, MacroAction.BEEP),
		};
		// Index 7; the list now holds eight arrays, the main list plus one for each of its
		// categories 1 to 7.
		listData.add(otherItems);
		return listData;
	}
	
	
	/**
	 * Maps an action type to a drawable, grouping related types under one icon; for example
	 * KEYPRESS, KEYBOARD and KEYBOARD_RELEASE all get the keyboard icon.
	 */
	public static int getIconResId(int action) {
		int iconResId;
		
		switch(action) {
			case MacroAction.KEYPRESS:
			case MacroAction.KEYBOARD_RELEASE:
			case MacroAction.KEYBOARD:
				iconResId = R.drawable.ic_keyb_hot;	
				break;
			case MacroAction.MOUSE:
			case MacroAction.MOUSE_RELEASE:
			case MacroAction.MOVE:
			case MacroAction.CLICK:
			case MacroAction.SCROLL:
				iconResId = R.drawable.ic_mouse_hot;	
				break;	
			case MacroAction.CONSUMER:	
				iconResId = R.drawable.ic_media_hot;	
				break;
			case MacroAction.COMMENT:
				iconResId = R.drawable.ic_comment_hot;
				break;
			case MacroAction.DELAY:
			case MacroAction.SYNC:
			case MacroAction.PAUSE:
				iconResId = R.drawable.ic_timing;
				break;
			case MacroAction.LABEL:
			case MacroAction.LOOP:
			case MacroAction.JUMP:
				iconResId = R.drawable.ic_flow;
				break;		
			case MacroAction.TOAST:
			case MacroAction.BEEP:
			case MacroAction.VIBRATE:
				iconResId = R.drawable.ic_user;
				break;	
			
			case MacroAction.SET_SPEED:
			case MacroAction.SET_LAYOUT:
				iconResId = R.drawable.ic_settings_hot;
				break;
			
			case MacroAction.CLIPBOARD:
				iconResId = R.drawable.ic_clipboard;
				break;
			
			case MacroAction.VARIABLE:
				iconResId = R.drawable.ic_param_hot;
				break;
			case MacroAction.FILE:	
				iconResId = R.drawable.ic_file;
				break;	
				
			case MacroAction.STRING:
			case MacroAction.TYPE_PARAM:
				iconResId = R.drawable.ic_text_hot;
				break;
			case MacroAction.TOUCH:
				iconResId = R.drawable.ic_touch;
				break;
				
			// INSERT_MARK has an icon here but no case in getNameResId, which returns the error
			// string for it.
			case MacroAction.INSERT_MARK:	
				iconResId = R.drawable.ic_editor_add;
				break;	
				
			// Any type not listed, including values outside the MacroAction constants, gets the
			// help icon rather than failing.
			default:
				iconResId = R.drawable.ic_help;
				break;
		}
		return iconResId;
	}	
	/**
	 * Maps an action type to the string resource of its title; the Context constructor resolves it
	 * with getString.
	 */
	public static int getNameResId(int action) {
		int nameResId;

		switch(action) {
			case MacroAction.DELAY:
				nameResId = R.string.macro_editor_action_delay_title;
				break;
			case MacroAction.KEYPRESS:
				nameResId = R.string.macro_editor_action_key_press_title;
				break;
			case MacroAction.KEYBOARD_RELEASE:
				nameResId = R.string.macro_editor_action_keyboard_release_title;
				break;
			case MacroAction.MOUSE_RELEASE:
				nameResId = R.string.macro_editor_action_mouse_release_title;
				break;
			case MacroAction.SYNC:
				nameResId = R.string.macro_editor_action_sync_title;
				break;
			case MacroAction.STRING:
				nameResId = R.string.macro_editor_action_type_title;
				break;
			case MacroAction.KEYBOARD:
				nameResId = R.string.macro_editor_action_keyboard_report_title;
				break;
			case MacroAction.MOUSE:
				nameResId = R.string.macro_editor_action_mouse_report_title;
				break;
			case MacroAction.CONSUMER:
				nameResId = R.string.macro_editor_action_consumer_title;
				break;
			case MacroAction.MOVE:
				nameResId = R.string.macro_editor_action_mouse_move_title;
				break;
			case MacroAction.CLICK:
				nameResId = R.string.macro_editor_action_mouse_click_title;
				break;
			case MacroAction.COMMENT:
				nameResId = R.string.macro_editor_action_comment_title;
				break;
			case MacroAction.PAUSE:
				nameResId = R.string.macro_editor_action_pause_title;
				break;
			case MacroAction.SCROLL:
				nameResId = R.string.macro_editor_action_mouse_scroll_title;
				break;
			case MacroAction.BEEP:
				nameResId = R.string.macro_editor_action_beep_title;
				break;
			case MacroAction.VIBRATE:
				nameResId = R.string.macro_editor_action_vibrate_title;
				break;	
			case MacroAction.TOAST:
				nameResId = R.string.macro_editor_action_toast_title;
				break;	
			case MacroAction.LABEL:
				nameResId = R.string.macro_editor_action_define_label_title;
				break;	
			case MacroAction.JUMP:
				nameResId = R.string.macro_editor_action_jump_title;
				break;	
			case MacroAction.LOOP:
				nameResId = R.string.macro_editor_action_loop_title;
				break;	
			case MacroAction.TOUCH:
				nameResId = R.string.macro_editor_action_touch_title;
				break;	
			case MacroAction.SET_SPEED:
				nameResId = R.string.macro_editor_action_set_speed_title;
				break;	
			case MacroAction.SET_LAYOUT:
				nameResId = R.string.macro_editor_action_set_layout_title;
				break;	
			
			case MacroAction.CLIPBOARD:
				nameResId = R.string.macro_editor_action_clipboard_title;
				break;
			case MacroAction.VARIABLE:
				nameResId = R.string.macro_editor_action_define_param_title;
				break;	
			case MacroAction.FILE:	
				nameResId = R.string.macro_editor_action_file_title;
				break;	
				
			case MacroAction.TYPE_PARAM:
				nameResId = R.string.macro_editor_action_type_param_title;
				break;	

				
			// Unlisted types, such as INSERT_MARK, get the generic error string rather than an
			// exception.
			default:
				nameResId = R.string.error;
				break;
		}
		return nameResId;
	}
}
