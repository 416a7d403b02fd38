package com.raldefen.apps.usbremote.macro.editor;

import android.content.Context;

import com.raldefen.apps.usbremote.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry in the "add action" picker: either a macro action type or a folder that opens a
 * category list.
 */
public class AddActionInfoItem {

	/**
	 * Text shown for the entry, already resolved from resources.
	 */
	protected String mName;
	protected int mIcon;
	protected int mAction;
	/**
	 * For folders, the index into the list from getAddActionInfoCategories that it opens; 0 means
	 * the main list and -1 marks a plain action entry.
	 */
	protected int mCategory;

	public AddActionInfoItem(String name, int resId, int action, int category) {
		mName = name;
		mIcon = resId;
		mAction = action;
		mCategory = category;
	}
	
	/**
	 * Builds an action entry from the type alone, so the name and icon always match the shared
	 * lookups below.
	 */
	public AddActionInfoItem(Context ctx, int action) {
		mName = ctx.getString(getNameResId(action));
		mIcon = getIconResId(action);
		mAction = action;
		mCategory = -1;
	}
	
	/**
	 * Returns one array per screen; index 0 is the main list and each folder's mCategory is its
	 * position here, so the order of the add calls must match those numbers.
	 */
	public static List<AddActionInfoItem[]> getAddActionInfoCategories(Context ctx) {
		List<AddActionInfoItem[]> listData = new ArrayList<>();
		
		//Main:
		AddActionInfoItem tmp[] = {
				new AddActionInfoItem(ctx, 5),
				new AddActionInfoItem(ctx, 6),
				new AddActionInfoItem(ctx, 0),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_keyboard), R.drawable.ic_folder, 0, 1),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_mouse_touchscreen), R.drawable.ic_folder, 0, 2),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_media), R.drawable.ic_folder, 0, 3),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_timing), R.drawable.ic_folder, 0, 4),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_param), R.drawable.ic_folder, 0, 5),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_flow), R.drawable.ic_folder, 0, 6),
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_category_other), R.drawable.ic_folder, 0, 7),
		};	
		// Index 0: the main list that the back entries return to.
		listData.add(tmp);
		//Keyboard:
		AddActionInfoItem tmp1[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, 5),
				new AddActionInfoItem(ctx, 6),
				new AddActionInfoItem(ctx, 2),
				new AddActionInfoItem(ctx, 27),
				new AddActionInfoItem(ctx, 29),
				new AddActionInfoItem(ctx, 256),
		};
		// Index 1 matches the keyboard folder's category 1.
		listData.add(tmp1);
		//Mouse & touchscreen:
		AddActionInfoItem tmp2[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, 19),
				new AddActionInfoItem(ctx, 10),
				new AddActionInfoItem(ctx, 7),
				new AddActionInfoItem(ctx, 9),
				new AddActionInfoItem(ctx, 3),
				new AddActionInfoItem(ctx, 257),
		};
		// Index 2 matches the mouse and touchscreen folder.
		listData.add(tmp2);
		//Media:
		AddActionInfoItem tmp3[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, 4),
		};	
		// Index 3 matches the media folder.
		listData.add(tmp3);
		//Timing & sync:
		AddActionInfoItem tmp4[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, 0),
				new AddActionInfoItem(ctx, 1),
				new AddActionInfoItem(ctx, 8),
		};
		// Index 4 matches the timing folder.
		listData.add(tmp4);
		//Params:
		AddActionInfoItem tmp5[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, 17),
				new AddActionInfoItem(ctx, 272),	
		};
		// Index 5 matches the params folder.
		listData.add(tmp5);
		//Flow:
		AddActionInfoItem tmp6[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, 11),	
				new AddActionInfoItem(ctx, 13),					
				new AddActionInfoItem(ctx, 12),
		};
		// Index 6 matches the flow folder.
		listData.add(tmp6);
		//Other:
		AddActionInfoItem tmp7[] = {
				new AddActionInfoItem(ctx.getString(R.string.macro_editor_add_back), R.drawable.ic_up_one_level, 0, 0),
				new AddActionInfoItem(ctx, 28),
				new AddActionInfoItem(ctx, 20),
				new AddActionInfoItem(ctx, 21),	
				new AddActionInfoItem(ctx, 14),	
				new AddActionInfoItem(ctx, 16),
				new AddActionInfoItem(ctx, 15),
		};
		// Index 7 matches the other folder; a new folder needs a new array added after this one.
		listData.add(tmp7);
		return listData;
	}
	
	
	/**
	 * Maps an action type to its icon; types with no case, including folder entries, get the help
	 * icon.
	 */
	public static int getIconResId(int action) {
		int iconResId;
		
		switch(action) {
			case 6:
			case 256:
			case 2:
				iconResId = R.drawable.ic_keyb_hot;	
				break;
			case 3:
			case 257:
			case 10:
			case 7:
			case 9:
				iconResId = R.drawable.ic_mouse_hot;	
				break;	
			case 4:	
				iconResId = R.drawable.ic_media_hot;	
				break;
			case 28:
				iconResId = R.drawable.ic_comment_hot;
				break;
			case 0:
			case 1:
			case 8:
				iconResId = R.drawable.ic_timing;
				break;
			case 11:
			case 12:
			case 13:
				iconResId = R.drawable.ic_flow;
				break;		
			case 14:
			case 15:
			case 16:
				iconResId = R.drawable.ic_user;
				break;	
			
			case 21:
			case 20:
				iconResId = R.drawable.ic_settings_hot;
				break;
			
			case 27:
				iconResId = R.drawable.ic_clipboard;
				break;
			
			case 17:
				iconResId = R.drawable.ic_param_hot;
				break;
			case 29:	
				iconResId = R.drawable.ic_file;
				break;	
				
			case 5:
			case 272:
				iconResId = R.drawable.ic_text_hot;
				break;
			case 19:
				iconResId = R.drawable.ic_touch;
				break;
				
			// Type 273 is the "add action" placeholder, which canExpand in MacroActionParentItem
			// also tests for.
			case 273:	
				iconResId = R.drawable.ic_editor_add;
				break;	
				
			default:
				iconResId = R.drawable.ic_help;
				break;
		}
		return iconResId;
	}	
	/**
	 * Maps an action type to its title; any type without a case falls back to the error string, so
	 * a new type shows as an error until added here.
	 */
	public static int getNameResId(int action) {
		int nameResId;

		switch(action) {
			case 0:
				nameResId = R.string.macro_editor_action_delay_title;
				break;
			case 6:
				nameResId = R.string.macro_editor_action_key_press_title;
				break;
			case 256:
				nameResId = R.string.macro_editor_action_keyboard_release_title;
				break;
			case 257:
				nameResId = R.string.macro_editor_action_mouse_release_title;
				break;
			case 1:
				nameResId = R.string.macro_editor_action_sync_title;
				break;
			case 5:
				nameResId = R.string.macro_editor_action_type_title;
				break;
			case 2:
				nameResId = R.string.macro_editor_action_keyboard_report_title;
				break;
			case 3:
				nameResId = R.string.macro_editor_action_mouse_report_title;
				break;
			case 4:
				nameResId = R.string.macro_editor_action_consumer_title;
				break;
			case 10:
				nameResId = R.string.macro_editor_action_mouse_move_title;
				break;
			case 7:
				nameResId = R.string.macro_editor_action_mouse_click_title;
				break;
			case 28:
				nameResId = R.string.macro_editor_action_comment_title;
				break;
			case 8:
				nameResId = R.string.macro_editor_action_pause_title;
				break;
			case 9:
				nameResId = R.string.macro_editor_action_mouse_scroll_title;
				break;
			case 15:
				nameResId = R.string.macro_editor_action_beep_title;
				break;
			case 16:
				nameResId = R.string.macro_editor_action_vibrate_title;
				break;	
			case 14:
				nameResId = R.string.macro_editor_action_toast_title;
				break;	
			case 11:
				nameResId = R.string.macro_editor_action_define_label_title;
				break;	
			case 13:
				nameResId = R.string.macro_editor_action_jump_title;
				break;	
			case 12:
				nameResId = R.string.macro_editor_action_loop_title;
				break;	
			case 19:
				nameResId = R.string.macro_editor_action_touch_title;
				break;	
			case 21:
				nameResId = R.string.macro_editor_action_set_speed_title;
				break;	
			case 20:
				nameResId = R.string.macro_editor_action_set_layout_title;
				break;	
			
			case 27:
				nameResId = R.string.macro_editor_action_clipboard_title;
				break;
			case 17:
				nameResId = R.string.macro_editor_action_define_param_title;
				break;	
			case 29:	
				nameResId = R.string.macro_editor_action_file_title;
				break;	
				
			case 272:
				nameResId = R.string.macro_editor_action_type_param_title;
				break;	

				
			default:
				nameResId = R.string.error;
				break;
		}
		return nameResId;
	}
}
