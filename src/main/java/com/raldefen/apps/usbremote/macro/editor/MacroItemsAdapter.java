/*
 * Shows a list of macro actions as an expandable recycler list and reads that list back to build
 * macros. Each parent row shows an action's description and icon, and expandable rows open into a
 * child row of run, edit, delete and more buttons. The list passed to the constructor is the same
 * list the base adapter displays, so the add and remove methods change it and then notify the base
 * with the same index. When building macros, the saved macro leaves out insert marks, and a test
 * macro holds the variable actions plus one chosen action.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.USBRemoteUtils;
import com.raldefen.apps.usbremote.macro.InsertMarkMacroAction;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroAction;

import java.util.List;

public class MacroItemsAdapter extends ExpandableRecyclerAdapter<MacroItemParentViewHolder, MacroItemChildViewHolder> {

    private LayoutInflater mInflater;
    private View.OnClickListener mActionListener;
    private View.OnClickListener mEditListener;
    private View.OnClickListener mDeleteListener;
    private View.OnClickListener mMoreListener;
    private View.OnClickListener mAddMarkerListener;


    /**
     * Same list instance handed to super(items), so every structural change made here must be
     * followed by the matching notify call, or the displayed rows drift from the data.
     */
    List<MacroActionParentItem> mItems;
    private boolean mIsExecuting;

    /**
     * Refers only to the child holder bound most recently, and setExecuting changes the icon on
     * this one view.
     */
    private MacroItemChildViewHolder childViewHolder;


    public MacroItemsAdapter(Context context, List<MacroActionParentItem> items, View.OnClickListener actionListener, View.OnClickListener editListener, View.OnClickListener deleteListener, View.OnClickListener moreListener, View.OnClickListener addMarkerListener) {
        super(items);
        mItems = items;
        mInflater = LayoutInflater.from(context);
        mActionListener = actionListener;
        mEditListener = editListener;
        mDeleteListener = deleteListener;
        mMoreListener = moreListener;
        mAddMarkerListener = addMarkerListener;
    }

    @Override
    public MacroItemParentViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.item_macro_action_parent, viewGroup, false);
        return new MacroItemParentViewHolder(view);
    }

    @Override
    public MacroItemChildViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.item_macro_action_child, viewGroup, false);
        return new MacroItemChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(MacroItemParentViewHolder macroItemParentViewHolder, int position, ParentListItem parentListItem) {
        MacroActionParentItem parentItem = (MacroActionParentItem) parentListItem;
        macroItemParentViewHolder.mTextViewDescription.setText(parentItem.getDescription());
        macroItemParentViewHolder.mImageViewIcon.setImageResource(parentItem.getIconResId());
        // A non-expandable row hides its arrow with INVISIBLE, so the row keeps its layout width,
        // and takes the add-marker listener as its click handler.
        if (parentItem.canExpand()) {
            macroItemParentViewHolder.mCanExpand = true;
            macroItemParentViewHolder.mImageViewExpandArrow.setVisibility(View.VISIBLE);
        } else {
            macroItemParentViewHolder.mCanExpand = false;
            macroItemParentViewHolder.mImageViewExpandArrow.setVisibility(View.INVISIBLE);

            macroItemParentViewHolder.mOnClickListener = mAddMarkerListener;
        }
    }

    @Override
    public void onBindChildViewHolder(MacroItemChildViewHolder macroItemChildViewHolder, int position, Object macroActionChildItem) {
        MacroActionChildItem child = (MacroActionChildItem)macroActionChildItem;

        childViewHolder = macroItemChildViewHolder;

        // The same four listeners serve every child row, and no position is attached to the
        // buttons here.
        macroItemChildViewHolder.mImageButtonRun.setOnClickListener(mActionListener);
        macroItemChildViewHolder.mImageButtonEdit.setOnClickListener(mEditListener);
        macroItemChildViewHolder.mImageButtonDelete.setOnClickListener(mDeleteListener);
        macroItemChildViewHolder.mImageButtonMore.setOnClickListener(mMoreListener);
        USBRemoteUtils.manageButtonState(childViewHolder.mImageButtonRun, true);

        // INVISIBLE rather than GONE keeps the remaining buttons in their usual places when run or
        // edit is not offered.
        if (child.canTest()) {
            macroItemChildViewHolder.mImageButtonRun.setVisibility(View.VISIBLE);
        } else {
            macroItemChildViewHolder.mImageButtonRun.setVisibility(View.INVISIBLE);
        }

        if (child.canEdit()) {
            macroItemChildViewHolder.mImageButtonEdit.setVisibility(View.VISIBLE);
        } else {
            macroItemChildViewHolder.mImageButtonEdit.setVisibility(View.INVISIBLE);
        }
        updateViewHolder();
    }

    /**
     * The flag is stored on every call. The run icon switches between stop and start only once
     * some child row has been bound.
     */
    public void setExecuting(boolean isExecuting) {
        mIsExecuting = isExecuting;
        if (childViewHolder != null) {
            if (isExecuting) {
                childViewHolder.mImageButtonRun.setImageResource(R.drawable.ic_macro_stop);
            } else {
                childViewHolder.mImageButtonRun.setImageResource(R.drawable.ic_macro_start);
            }
            updateViewHolder();
        }
    }

    public void updateViewHolder() {
        if (childViewHolder != null) {
        }
    }

    /**
     * Adds every item's action in list order except insert marks. For example, items [A, mark, B]
     * give a macro of [A, B] under the given name.
     */
    public Macro getMacro(String name) {
        Macro m = new Macro();
        m.setName(name);

        for (MacroActionParentItem mapi: mItems) {
            MacroAction ma = mapi.getMacroAction();
            // 273: insert mark, not part of the saved macro
            if (ma.getType() != MacroAction.INSERT_MARK) {
                m.addAction(ma);
            }
        }
        return m;
    }

    /**
     * All VARIABLE actions come first, in list order, and the chosen action goes last, so
     * variables listed after it still run before it. For example, [V1, A, V2] with position 1
     * gives [V1, V2, A]. If the chosen action is itself a variable, it appears twice. A position
     * outside the list throws from List.get.
     */
    public Macro getTestMacro(int actionPosition) {
        Macro m = new Macro();
        for (MacroActionParentItem mapi: mItems) {
            MacroAction ma = mapi.getMacroAction();
            if (ma.getType() == MacroAction.VARIABLE) {
                m.addAction(ma);
            }
        }
        m.addAction(mItems.get(actionPosition).getMacroAction());
        return m;
    }

    /**
     * Returns the index of the first type-273 item. If there is none, a new mark is appended and
     * reported as inserted, and its index is returned. For example, with 3 items the mark lands at
     * index 3 and 3 is returned.
     */
    public int getInsertMarkPosition() {
        for (int i = 0; i < mItems.size(); i++) {
            MacroAction ma = mItems.get(i).getMacroAction();
            if (ma.getType() == MacroAction.INSERT_MARK) {
                return i;
            }
        }
        //ADD NEW!
        MacroActionParentItem mapi = new MacroActionParentItem(new InsertMarkMacroAction());
        mItems.add(mapi);
        notifyParentItemInserted(mItems.size() - 1);
        return mItems.size() - 1;
    }

    /**
     * Returns true at the first action that allows a preview run, and false for an empty list.
     */
    public boolean canRunTest() {
        for (MacroActionParentItem mapi: mItems) {
            MacroAction ma = mapi.getMacroAction();
            if (ma.canRunPreviewExecution()) {
                return true;
            }
        }
        return false;
    }

    public MacroActionParentItem getItemAt(int index) {
        return mItems.get(index);
    }

    public List<MacroActionParentItem> getParentItems() {
        return mItems;
    }


    /**
     * Valid positions run from 0 to size. Later items shift up by one, and a position outside that
     * range throws before any notify is sent.
     */
    public void addItem(int position, MacroAction action) {
        MacroActionParentItem mapi = new MacroActionParentItem(action);
        mItems.add(position, mapi);
        notifyParentItemInserted(position);
    }

    /**
     * Appends at the end and notifies that index. For example, with 3 items the new one sits at
     * index 3.
     */
    public void addItem(MacroAction action) {
        MacroActionParentItem mapi = new MacroActionParentItem(action);
        mItems.add(mapi);
        notifyParentItemInserted(mItems.size() - 1);
    }

    /**
     * The int argument selects List.remove(int), so the item is removed by index rather than by
     * object.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyParentItemRemoved(position);
    }

}
