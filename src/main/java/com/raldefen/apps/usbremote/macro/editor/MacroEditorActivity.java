/*
 * Hosts a screen for editing a macro as an ordered list of actions, shown as expandable rows in a
 * RecyclerView. onCreate picks where the list comes from. After recreation it reads a scratch file
 * plus a saved bundle or ActivityStack extras; otherwise it loads from a file path or a database
 * id. Edits arrive from drags, swipes, row buttons and per-type editor dialogs, which call back
 * through the MacroEditorListener methods. An insert-mark row sets where new actions go, and a
 * saved flag drives the Save button, the title asterisk and the prompt shown on back. Previews run
 * through MacroExec, whose finish broadcast resets the Test button.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.ActivityStack;
import com.raldefen.apps.usbremote.ActivityStackListener;
import com.raldefen.apps.usbremote.MainActivity;
import com.raldefen.apps.usbremote.ParamsActivity;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.SimpleListAdapter;
import com.raldefen.apps.usbremote.SystemKeyboardSupport;
import com.raldefen.apps.usbremote.TipsManager;
import com.raldefen.apps.usbremote.USBRemoteUtils;
import com.raldefen.apps.usbremote.macro.ClipboardMacroAction;
import com.raldefen.apps.usbremote.macro.CommentMacroAction;
import com.raldefen.apps.usbremote.macro.ConsumerMacroAction;
import com.raldefen.apps.usbremote.macro.DelayMacroAction;
import com.raldefen.apps.usbremote.macro.FileMacroAction;
import com.raldefen.apps.usbremote.macro.InsertMarkMacroAction;
import com.raldefen.apps.usbremote.macro.KeyPressMacroAction;
import com.raldefen.apps.usbremote.macro.KeyboardMacroAction;
import com.raldefen.apps.usbremote.macro.LabelMacroAction;
import com.raldefen.apps.usbremote.macro.LoopMacroAction;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroConst;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.MouseClickMacroAction;
import com.raldefen.apps.usbremote.macro.MouseMacroAction;
import com.raldefen.apps.usbremote.macro.MouseMoveMacroAction;
import com.raldefen.apps.usbremote.macro.MouseScrollMacroAction;
import com.raldefen.apps.usbremote.macro.ParamMacroAction;
import com.raldefen.apps.usbremote.macro.SetLayoutMacroAction;
import com.raldefen.apps.usbremote.macro.SetSpeedMacroAction;
import com.raldefen.apps.usbremote.macro.StringMacroAction;
import com.raldefen.apps.usbremote.macro.ToastMacroAction;
import com.raldefen.apps.usbremote.macro.TouchMacroAction;
import com.raldefen.apps.usbremote.macro.VibrateMacroAction;
import com.raldefen.apps.usbremote.utils.WebViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs inside an ActivityStack host, which getParent returns and which supplies the dialog
 * context. It receives back presses from that stack, HID state changes, and add or modify
 * callbacks from the action editor dialogs.
 */
public class MacroEditorActivity extends Activity implements ActivityStackListener, RaldeFenStateListener, MacroEditorListener {

    /**
     * These keys are written both to the instance Bundle and to the ActivityStack bundle, and
     * onCreate reads whichever of the two sources is present when the editor is rebuilt.
     */
    private static final String KEY_DB_ID = "KEY_DB_ID";
    private static final String KEY_IS_SAVED = "KEY_IS_SAVED";
    private static final String KEY_INSERT_MARK_POSITION = "KEY_INSERT_MARK_POSITION";

    /**
     * The scratch file sits in the app's private files directory and holds the unsaved action list
     * across recreation; tmpPath is built from it in onCreate.
     */
    private static final String TMP_FILE_NAME = "me_tmp.txt";
    private String tmpPath;

    /**
     * isSaved turns false on any edit and true only after a successful save. isTmpSaved says
     * whether the scratch file still matches the current list.
     */
    private boolean isSaved;
    private boolean isTmpSaved;

    /**
     * dbId comes from the intent, defaulting to -1, and save treats 0 as "not stored yet". A
     * non-null path means the macro is file-backed; otherwise it lives in the database.
     */
    private long dbId;
    private String name;
    private String path;

    private TextView textViewMacroEditorInfo;
    private Button buttonMacroEditorSave;
    private Button buttonMacroEditorTest;
    private Button buttonMacroEditorMore;

    private RecyclerView recyclerView;
    private MacroItemsAdapter mAdapter;

    /**
     * Both hold -1 while no row is expanded. Otherwise they hold the expanded row's adapter
     * position, which every row button handler relies on.
     */
    private int lastItem;
    private int selectedIndex;

    /**
     * These are re-read from preferences in each onResume and passed to MacroExec by runPreview,
     * so changes made in settings apply to the next preview.
     */
    private int typingSpeed;
    private KeyboardLayout layout;

    /**
     * This is set only when onCreate loads a macro from the database, and onPause closes and
     * clears it.
     */
    private MacroDB dbHelper;

    /**
     * listData holds one array per category, with index 0 as the top level of the add dialog.
     * currentCategory is the array now on screen, and list click positions index straight into it.
     */
    private List<AddActionInfoItem[]> listData;
    private AddActionInfoItem[] currentCategory;

    /**
     * This is registered in onResume and unregistered in onPause, so it only hears finish
     * broadcasts while the editor is in the foreground.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When a run ends, this clears the rows' executing state, sets the Test button back to
            // its idle label and lets MacroExec release its run state.
            if ("com.raldefen.apps.usbremote.macro.MacroExec.DONE".equals(action)) {
                mAdapter.setExecuting(false);
                manageMacroPreviewButton();
                MacroExec.cleanUp();
            }
        }
    };

    /**
     * Rows can be dragged up or down to reorder them, and swiping right deletes a row. The expand
     * listener sets the default drag directions to none while a row is open.
     */
    ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int pos = viewHolder.getAdapterPosition();
            int targetPos = target.getAdapterPosition();
            // Both actions are read before the swap, so the check below sees the rows as they were
            // before the move.
            MacroAction ma1 = mAdapter.getItemAt(pos).getMacroAction();
            MacroAction ma2 = mAdapter.getItemAt(targetPos).getMacroAction();

            if ((ma1.getType() != MacroAction.INSERT_MARK) && (ma2.getType() != MacroAction.INSERT_MARK)) { //moving insert mark does not count as a change
                setAsSaved(false);
            }

            // The backing list is swapped first and the adapter is then notified, so the view
            // animates to match the data. For example, dragging row 3 over row 2 swaps entries 3
            // and 2; returning true accepts the move.
            Collections.swap(mAdapter.getParentItems(), pos, targetPos);
            mAdapter.notifyParentItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // An expanded row's buttons count as a row in adapter positions, so no swipe then.
            return (mAdapter.getItemCount() > mAdapter.getParentItems().size()) ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (direction == ItemTouchHelper.RIGHT) {
                // The action is read before removeItem, because afterwards the same position
                // refers to whichever row followed it.
                MacroAction ma = mAdapter.getItemAt(viewHolder.getAdapterPosition()).getMacroAction();
                mAdapter.removeItem(viewHolder.getAdapterPosition());
                // Swiping the insert mark away removes it and adds a fresh mark, so addAction
                // still finds a mark index, and the editor stays in its saved state.
                if (ma.getType() == MacroAction.INSERT_MARK) {
                    mAdapter.addItem(new InsertMarkMacroAction());
                } else {
                    setAsSaved(false);
                }
            }
        }
    };

    /**
     * This backs the run button inside an expanded row. It cancels a running macro, or otherwise
     * previews the macro the adapter builds from the selected index.
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (MacroExec.isExecuting()) {
                MacroExec.cancel();
            } else {
                runPreview(mAdapter.getTestMacro(selectedIndex));
            }
        }
    };

    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row buttons do nothing when selectedIndex is -1, meaning no row is expanded.
            if (selectedIndex > -1) {
                editSelectedAction();
            }
        }
    };
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedIndex > -1) {
                MacroAction action = mAdapter.getItemAt(selectedIndex).getMacroAction();
                final int type = action.getType();
                // Labels and variables go through a warning dialog whose OK button does the
                // delete, while other types are deleted at once; both paths end in
                // deleteActionAtIndex.
                switch (type) {
                    case MacroAction.LABEL:
                        getDeleteWarningDialog(R.string.macro_editor_warning_delete_label, selectedIndex).show();
                        break;
                    case MacroAction.VARIABLE:
                        getDeleteWarningDialog(R.string.macro_editor_warning_delete_param, selectedIndex).show();
                        break;
                    default:
                        deleteActionAtIndex(selectedIndex);
                        break;
                }
            }
        }
    };

    private View.OnClickListener moreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedIndex > -1) {
                getActionMoreDialog().show();
            }
        }
    };
    private View.OnClickListener addMarkerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The open row is collapsed first so the selection fields are cleared before an action
            // is added at the insert mark.
            collapseAll();
            getAddActionDialog().show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro_editor);

        textViewMacroEditorInfo = (TextView) findViewById(R.id.textViewMacroEditorInfo);
        buttonMacroEditorSave = (Button) findViewById(R.id.buttonMacroEditorSave);
        buttonMacroEditorSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With false, the editor stays open after saving; only the save prompt shown on
                // back passes true.
                save(false);
            }
        });
        buttonMacroEditorMore = (Button) findViewById(R.id.buttonMacroEditorMore);
        buttonMacroEditorMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMoreMenuDialog().show();
            }
        });
        buttonMacroEditorTest = (Button) findViewById(R.id.buttonMacroEditorTest);
        buttonMacroEditorTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MacroExec.isExecuting()) {
                    MacroExec.cancel();
                } else {
                    runPreview(getMacro());
                }
            }
        });

        // The scratch path is fixed before any restore, because restoreState reads from it.
        tmpPath = getFilesDir().getAbsolutePath() + "/" + TMP_FILE_NAME;
        // The editor starts clean: nothing unsaved, and no scratch file written for this instance.
        isSaved = true;
        isTmpSaved = false;

        ArrayList<MacroAction> items = null;

        Intent intent = getIntent();
        // The file path and database id from the intent apply only when neither restore path runs
        // below; a missing name falls back to a fixed title.
        dbId = intent.getLongExtra(MacroConst.EXTRA_MACRO_ID, -1);
        path = intent.getStringExtra(MacroConst.EXTRA_MACRO_PATH);
        name = intent.getStringExtra(MacroConst.EXTRA_MACRO_NAME);
        if (name == null) {
            name = "Macro";
        }
        int insertPosition = -1;
        if (savedInstanceState != null) { //try to restore
            isSaved = savedInstanceState.getBoolean(KEY_IS_SAVED);
            dbId = savedInstanceState.getLong(KEY_DB_ID, 0); //could be changed
            insertPosition = savedInstanceState.getInt(KEY_INSERT_MARK_POSITION, -1);
            items = restoreState();

        } else { //check activity stack
            String customDataKey = intent.getStringExtra(ActivityStack.ACTIVITY_STACK_HAS_CUSTOM_DATA_KEY);
            if ((customDataKey != null) && (customDataKey.equals(ActivityStack.CUSTOM_DATA))) {
                //restore using ActivityStack data
                isSaved = intent.getBooleanExtra(KEY_IS_SAVED, false);
                // The intent's own id is the fallback here, so a stack bundle without the key
                // keeps it.
                dbId = intent.getLongExtra(KEY_DB_ID, dbId);
                insertPosition = intent.getIntExtra(KEY_INSERT_MARK_POSITION, -1);
                items = restoreState();

            } else {
                if (path != null) { //load from file
                    File file = new File(path);
                    // When the file does not exist, items stays null and the editor opens with an
                    // empty list.
                    if (file.exists()) {
                        Macro macro = new Macro(path);
                        // A full load follows only a successful preload, and a non-null log
                        // afterwards marks a parse failure.
                        if (macro.preloadFromFile()) {
                            macro.loadFromFile(false);
                        }

                        if (macro.getLog() == null) {
                            items = macro.getActionsAsArrayList();
                        } else {
                            macro.showErrorLog();
                            finish();
                        }
                    }
                } else if (dbId > 0) { //load from DB
                    // The helper is kept in the field so onPause can close it.
                    dbHelper = MacroDB.getInstance(getApplicationContext());
                    items = (dbHelper.fetchMacroById(dbId)).getActionsAsArrayList();
                }
            }
        }
        if (items == null) {
            items = new ArrayList<>();
        }

        // The saved index restores the insert mark to its place. A value of -1 (none saved), or an
        // index past a scratch file that failed to load, puts the mark at the end. The mark is not
        // written to the scratch file, so the index is relative to the list without it.
        if ((insertPosition >= 0) && (insertPosition <= items.size())) {
            items.add(insertPosition, new InsertMarkMacroAction());
        } else {
            items.add(new InsertMarkMacroAction());
        }

        // Save is enabled only when there are unsaved changes, for example after restoring an
        // editor that was recreated mid-edit.
        buttonMacroEditorSave.setEnabled(!isSaved);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        // Attaching the helper enables the drag and swipe handling defined in touchCallback.
        touchHelper.attachToRecyclerView(recyclerView);

        // Each action is wrapped as a parent row; the adapter supplies each row's expanded button
        // area.
        List<MacroActionParentItem> parentItems = new ArrayList<>();
        for (MacroAction ma : items) {
            parentItems.add(new MacroActionParentItem(ma));
        }

        // The adapter gets the listeners for every row button plus the add-marker button, and the
        // ActivityStack host as its context.
        mAdapter = new MacroItemsAdapter(getParent(), parentItems, actionListener, editListener, deleteListener, moreListener, addMarkerListener);
        mAdapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onListItemExpanded(int position) {
                // Only one row stays open. For example, expanding row 2 while row 5 is open
                // collapses row 5, sets lastItem to 2 and turns off dragging.
                selectedIndex = position;
                if ((lastItem > -1) && (lastItem != selectedIndex)) {
                    mAdapter.collapseParent(lastItem);
                }
                lastItem = position;
                touchCallback.setDefaultDragDirs(0);
            }

            @Override
            public void onListItemCollapsed(int position) {
                // Any collapse clears the selection and turns dragging back on.
                selectedIndex = -1;
                lastItem = -1;
                touchCallback.setDefaultDragDirs(ItemTouchHelper.DOWN | ItemTouchHelper.UP);
            }
        });

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getParent()));

        //initialize:
        lastItem = -1;
        selectedIndex = -1;
        // The add-action categories are built once here and reused by every add dialog.
        listData = AddActionInfoItem.getAddActionInfoCategories(this);

        TipsManager.showTip(TipsManager.TIP_MACRO_EDITOR, MainActivity.instance);
    }

    private void collapseAll() {
        // The selection fields are also reset here, not left to the collapse callback.
        mAdapter.collapseAllParents();
        selectedIndex = -1;
        lastItem = -1;
    }

    private ArrayList<MacroAction> restoreState() {
        ArrayList<MacroAction> items;
        // The scratch file is parsed like a saved macro. On a parse error an empty list is
        // returned rather than a partial one, and the caller then adds the insert mark.
        Macro mm = new Macro(tmpPath);
        if (mm.preloadFromFile()) {
            mm.loadFromFile(false);
        }
        if (mm.getLog() == null) {
            items = mm.getActionsAsArrayList();
        } else {
            items = new ArrayList<>();
        }
        return items;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // setAsSaved resets isTmpSaved, so the scratch file is written again after each change.
        if (!isTmpSaved) { //not saved
            //save current work
            getMacro().saveToFile(tmpPath);
            isTmpSaved = true;
        }
        // The mark's index is stored in both bundles so that either restore path in onCreate can
        // put it back.
        int insertMarkerPosition = mAdapter.getInsertMarkPosition();

        savedInstanceState.putBoolean(KEY_IS_SAVED, isSaved);
        savedInstanceState.putLong(KEY_DB_ID, dbId);
        savedInstanceState.putInt(KEY_INSERT_MARK_POSITION, insertMarkerPosition);

        // The same values go into the ActivityStack bundle. The custom-data marker is what lets
        // onCreate recognize that bundle in its intent.
        ActivityStack.addToMyBundle(KEY_IS_SAVED, isSaved);
        ActivityStack.addToMyBundle(KEY_DB_ID, dbId);
        ActivityStack.addToMyBundle(KEY_INSERT_MARK_POSITION, insertMarkerPosition);
        ActivityStack.addToMyBundle(ActivityStack.ACTIVITY_STACK_HAS_CUSTOM_DATA_KEY, ActivityStack.CUSTOM_DATA);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // This undoes everything onResume registers, so no callbacks reach the editor while it is
        // paused.
        RaldeFenHID.removeStateListener(this);
        unregisterReceiver(receiver);
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        ActivityStack.setListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Layout and speed are read again here so a preview started after returning from settings
        // uses current values.
        SystemKeyboardSupport.canAutoEnableFullScreen = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        layout = USBRemoteUtils.getKeyboardLayout(sharedPref);
        typingSpeed = USBRemoteUtils.getTypingSpeed(sharedPref);

        // A finish broadcast sent while paused is not received, so the executing state is synced
        // from MacroExec on every resume.
        mAdapter.setExecuting(MacroExec.isExecuting());
        manageMacroPreviewButton();

        updateStatusInfo();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raldefen.apps.usbremote.macro.MacroExec.DONE");
        // The receiver listens only for the MacroExec finish action and stays registered until
        // onPause.
        registerReceiver(receiver, filter);

        RaldeFenHID.addStateListener(this);
        ActivityStack.setListener(this);
    }

    @Override
    public void onStateChanged(int state) {
        // A change in HID state can affect execution, so the rows and the Test button are
        // refreshed from MacroExec.
        mAdapter.setExecuting(MacroExec.isExecuting());
        manageMacroPreviewButton();
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes, the save prompt appears instead of leaving.
        if (isSaved) {
            super.onBackPressed();
        } else {
            getSaveDialog().show();
        }
    }

    @Override
    public boolean onActivityStackBackPressed() {
        // Returning true lets the ActivityStack go back; false keeps the editor open while the
        // save prompt is shown.
        boolean result;
        if (isSaved) {
            result = true;
        } else {
            getSaveDialog().show();
            result = false;
        }
        return result;
    }

    private void manageMacroPreviewButton() {
        // The Test button switches to Stop while a macro runs, matching its click handler, which
        // cancels in that state.
        if (MacroExec.isExecuting()) {
            buttonMacroEditorTest.setText(R.string.macro_editor_button_stop);
        } else {
            buttonMacroEditorTest.setText(R.string.macro_editor_button_test);
        }
    }

    protected ActivityStack getParentContext() {
        // This cast requires the editor to be hosted inside an ActivityStack.
        return (ActivityStack) getParent();
    }

    protected void deleteActionAtIndex(int index) {
        // Removing a row can leave the selection pointing elsewhere, so the preview button and the
        // saved state are refreshed too.
        mAdapter.removeItem(index);
        manageMacroPreviewButton();
        setAsSaved(false);
    }

    @Override
    public Macro getMacro() {
        // The macro is built fresh from the current rows and the editor's name each time; save,
        // preview and the scratch file all use it.
        return mAdapter.getMacro(name);
    }

    @Override
    public void addAction(MacroAction ma) {
        // The mark's index is read before any insert shifts it.
        int insertMarkPosition = mAdapter.getInsertMarkPosition();
        //verify param names, assume correct labels
        if (ma != null) {
            // Variables always go to the top of the list. A variable whose name matches an
            // existing one is not added.
            if (ma.getType() == MacroAction.VARIABLE) {
                boolean canAdd = true;
                String nameCmp = ((ParamMacroAction) ma).getName();
                List<MacroActionParentItem> items = mAdapter.getParentItems();
                for (MacroActionParentItem mapi : items) {
                    MacroAction existing = mapi.getMacroAction();
                    if (existing.getType() == MacroAction.VARIABLE) {
                        if (((ParamMacroAction) existing).getName().equals(nameCmp)) {
                            canAdd = false;
                            break;
                        }
                    }
                }
                if (canAdd) {
                    mAdapter.addItem(0, ma);
                }
            } else {
                // Other actions take the mark's index, so successive additions land one after
                // another in front of the mark.
                mAdapter.addItem(insertMarkPosition, ma);
            }
            manageMacroPreviewButton();
            setAsSaved(false);
        }
    }

    @Override
    public void modifiedAction() {
        // The row at selectedIndex is refreshed, so the editor dialog must finish while that row
        // is still the selected one.
        if (mAdapter != null) {
            mAdapter.notifyParentItemChanged(selectedIndex);
        }
        setAsSaved(false);
    }

    /**
     * Every edit path calls this with false, and only a successful save calls it with true; moving
     * the mark through the row menu does not call it.
     */
    private void setAsSaved(boolean value) {
        isSaved = value;
        isTmpSaved = false;
        updateStatusInfo();
        buttonMacroEditorSave.setEnabled(!isSaved);
    }

    private void updateStatusInfo() {
        // For example, name "Macro" with no path and unsaved edits shows "*Macro (" plus the
        // app-memory label plus ")".
        String message = name + " (";
        if (path != null) {
            message = message + MacroDataManager.getPathDisplayText(this, path);
        } else {
            message = message + getString(R.string.macro_location_app_memory);
        }
        message = message + ")";
        if (!isSaved) {
            message = "*" + message;
        }
        textViewMacroEditorInfo.setText(message);
    }

    private AlertDialog getActionMoreDialog() {
        // The menu has one option, so only which == 0 is handled.
        CharSequence[] options = {getString(R.string.macro_editor_insert_mark_text) + " " + getString(R.string.macro_editor_insert_mark_move_text)};

        AlertDialog.Builder builder = new AlertDialog.Builder((ActivityStack) getParent());
        builder.setTitle(R.string.menu);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The mark moves to just after the selected row. With the mark at 5 and
                        // the selection at 2, a new mark goes in at 3, the old one shifts to 6 and
                        // is removed. With the mark at 1 and the selection at 4, the new mark goes
                        // in at 5, index 1 is removed, and the mark ends at 4, right after the
                        // selected row.
                        int insertMarkPosition = mAdapter.getInsertMarkPosition();
                        if ((insertMarkPosition >= 0) && (selectedIndex >= 0)) {
                            mAdapter.addItem(selectedIndex + 1, new InsertMarkMacroAction());
                            if (insertMarkPosition > selectedIndex) {
                                mAdapter.removeItem(insertMarkPosition + 1);
                            } else {
                                mAdapter.removeItem(insertMarkPosition);
                            }
                            // The rows have moved, so the stale selection is dropped by collapsing
                            // everything.
                            collapseAll();
                        }
                        break;
                }
            }
        });
        return builder.create();
    }

    private AlertDialog getDeleteWarningDialog(int messageResId, final int index) {
        // The dialog takes the stack host's context, and the index is fixed when the dialog is
        // created; OK deletes that index and Cancel does nothing.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getParentContext());
        dialog.setTitle(R.string.warning);
        dialog.setMessage(messageResId);

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteActionAtIndex(index);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);

        return dialog.create();
    }

    private void editSelectedAction() {
        Context ctx = getParentContext();
        MacroAction action = mAdapter.getItemAt(selectedIndex).getMacroAction();
        final int type = action.getType();
        // Each branch casts to the concrete type and passes the existing action together with its
        // current values, so the editor opens on that action rather than a new one. Jump opens
        // with only the context and listener, and types without a case open nothing.
        switch (type) {
            case MacroAction.LABEL:
                MacroEditorFlowDialogs.getDefineLabelActionEditor(ctx, this, (LabelMacroAction) action, ((LabelMacroAction) action).getName()).show();
                break;

            case MacroAction.LOOP:
                LoopMacroAction lma = (LoopMacroAction) action;
                MacroEditorFlowDialogs.getLoopActionEditor(ctx, this, lma, lma.getLabel(), lma.getTargetCount()).show();
                break;

            case MacroAction.JUMP:
                MacroEditorFlowDialogs.getJumpActionEditor(ctx, this).show();
                break;

            case MacroAction.VARIABLE: {
                MacroEditorParameterDialogs.getDefineParamActionEditor(ctx, this, (ParamMacroAction) action, ((ParamMacroAction) action).getName()).show();
                break;
            }

            case MacroAction.KEYBOARD:
                KeyboardMacroAction kbma = (KeyboardMacroAction) action;
                MacroEditorKeyDialogs.getKeyboardActionEditor(ctx, this, kbma, kbma.getModifiers(), kbma.getKey()).show();
                break;

            case MacroAction.KEYPRESS:
                KeyPressMacroAction kpma = (KeyPressMacroAction) action;
                MacroEditorKeyDialogs.getKeyPressActionEditor(ctx, this, kpma, kpma.getModifiers(), kpma.getKey()).show();
                break;

            case MacroAction.MOUSE: {
                MouseMacroAction mma = (MouseMacroAction) action;
                MacroEditorMouseDialogs.getMouseReportActionEditor(ctx, this, mma, mma.getButtons(), mma.getX(), mma.getY(), mma.getScroll()).show();
                break;
            }

            case MacroAction.CLICK: {
                MouseClickMacroAction mcma = (MouseClickMacroAction) action;
                MacroEditorMouseDialogs.getMouseClickActionEditor(ctx, this, mcma, mcma.getButtons(), mcma.getCount()).show();
                break;
            }

            case MacroAction.SCROLL:
                MacroEditorMouseDialogs.getMouseScrollActionEditor(ctx, this, (MouseScrollMacroAction) action, ((MouseScrollMacroAction) action).getScroll()).show();
                break;

            case MacroAction.MOVE: {
                MouseMoveMacroAction mmma = (MouseMoveMacroAction) action;
                MacroEditorMouseDialogs.getMouseMoveActionEditor(ctx, this, mmma, mmma.getDx(), mmma.getDy()).show();
                break;
            }

            case MacroAction.TOUCH: {
                TouchMacroAction tma = (TouchMacroAction) action;
                MacroEditorTouchScreenDialogs.getTouchActionEditor(ctx, this, tma, tma.getTipSwitch(), tma.getX(), tma.getY()).show();
                break;
            }

            case MacroAction.CONSUMER:
                MacroEditorConsumerDialogs.getConsumerActionEditor(ctx, this, (ConsumerMacroAction) action, ((ConsumerMacroAction) action).getAction()).show();
                break;

            case MacroAction.STRING:
                MacroEditorTextDialogs.getStringActionEditor(ctx, this, (StringMacroAction) action, ((StringMacroAction) action).getText()).show();
                break;

            case MacroAction.DELAY:
                MacroEditorTimingDialogs.getDelayActionEditor(ctx, this, (DelayMacroAction) action, ((DelayMacroAction) action).getDelay()).show();
                break;

            case MacroAction.TOAST:
                MacroEditorUserDialogs.getToastActionEditor(ctx, this, (ToastMacroAction) action, ((ToastMacroAction) action).getText()).show();
                break;

            case MacroAction.VIBRATE:
                MacroEditorUserDialogs.getVibrateActionEditor(ctx, this, (VibrateMacroAction) action, ((VibrateMacroAction) action).getDuration()).show();
                break;

            case MacroAction.SET_LAYOUT:
                MacroEditorOtherDialogs.getSetLayoutActionEditor(ctx, this, (SetLayoutMacroAction) action, ((SetLayoutMacroAction) action).getLayoutCode()).show();
                break;

            case MacroAction.SET_SPEED:
                MacroEditorOtherDialogs.getSetSpeedActionEditor(ctx, this, (SetSpeedMacroAction) action, ((SetSpeedMacroAction) action).getSpeed()).show();
                break;

            case MacroAction.CLIPBOARD: {
                ClipboardMacroAction cma = (ClipboardMacroAction) action;
                MacroEditorTextDialogs.getClipboardActionEditor(ctx, this, cma, cma.getMaxLength()).show();
                break;
            }

            case MacroAction.COMMENT:
                MacroEditorOtherDialogs.getCommentActionEditor(ctx, this, (CommentMacroAction) action, ((CommentMacroAction) action).getText()).show();
                break;

            case MacroAction.FILE: {
                FileMacroAction fma = (FileMacroAction) action;
                MacroEditorTextDialogs.getFileActionEditor(ctx, this, fma, fma.getPath()).show();
                break;
            }
        }
    }

    /**
     * OK saves and then finishes, No drops the changes and finishes, and Cancel keeps the editor
     * open.
     */
    private AlertDialog getSaveDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getParentContext());
        dialog.setTitle(R.string.macro_editor_title_save);
        dialog.setMessage(R.string.macro_editor_text_save);

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                save(true);
            }});
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }});
        dialog.setNeutralButton(R.string.cancel, null);
        return dialog.create();
    }

    private AlertDialog getMoreMenuDialog() {
        // The option order fixes the cases below: 0 opens the variables screen and 1 opens the
        // help page.
        CharSequence[] options = {getString(R.string.macros_button_variables), getString(R.string.macro_help_title)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentContext());
        builder.setTitle(R.string.menu);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebViewDialog wvd;
                switch (which) {
                    case 0: //variables
                        Intent intent = new Intent();
                        intent.setClass(getParent(), ParamsActivity.class);
                        ((ActivityStack) getParent()).push("ParamsActivity", intent);
                        break;
                    case 1: //help
                        wvd = new WebViewDialog(MainActivity.instance, R.raw.help_macro_editor, R.string.help);
                        wvd.getDialog().show();
                        break;
                }
            }
        });
        return builder.create();
    }


    private void save(boolean finish) {
        Macro m = getMacro();
        boolean stored = false;
        if (path != null) { //file
            File file = new File(path);
            // Whether the file existed is checked before writing, since it always exists
            // afterwards.
            boolean fileExists = file.exists();
            stored = m.saveToFile(path);
            if (stored && (!fileExists)) {
                // A media scan is requested only for a newly created file that saved successfully.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        } else { //DB
            MacroDB dbHelper = MacroDB.getInstance(getApplicationContext());
            // With id 0, a new row is stored and its assigned id is kept, so later saves update
            // that row instead of adding another.
            if (dbId == 0) { //create new
                dbHelper.storeMacro(m);
                dbId = m.id;
            } else {
                // For an existing row, only the actions are replaced and every other stored field
                // is kept.
                Macro storedMacro = dbHelper.fetchMacroById(dbId);
                storedMacro.setActions(m.getActions());
                dbHelper.storeMacro(storedMacro);
            }
            // The database branch always counts as stored; only a failed file write reaches the
            // error toast.
            stored = true;
            dbHelper.close();
        }
        if (stored) {
            setAsSaved(true);
            Toast.makeText(this, R.string.macro_editor_text_saved, Toast.LENGTH_SHORT).show();
            // finish only applies after a successful save, so a failed save from the prompt keeps
            // the editor open.
            if (finish) {
                finish();
            }
        } else {
            Toast.makeText(this, R.string.macro_error_saving_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void runPreview(Macro m) {
        // Nothing runs without an HID connection; the toast is shown through the main activity.
        if (!RaldeFenHID.isReady()) {
            Toast.makeText(MainActivity.instance, R.string.not_connected_toast, Toast.LENGTH_SHORT).show();
        } else {
            // A null macro or an empty one is ignored silently.
            if ((m == null) || (m.getActions().size() == 0)) {
                return;
            }
            // Parameters are filled in first, and any problem is recorded in the log, which blocks
            // the run.
            m.substituteParams();
            if (m.getLog() == null) {
                // The Test button and the rows switch to executing right after the run starts; the
                // finish broadcast switches them back.
                MacroExec.execute((ActivityStack) getParent(), m, layout, typingSpeed, false);
                manageMacroPreviewButton();
                mAdapter.setExecuting(true);
            } else {
                m.showErrorLog();
            }
        }
    }

    /**
     * Each case opens the matching editor with null as the existing action, which creates a new
     * action, and with starting values. A type with no case returns null, which the caller checks.
     */
    private AlertDialog getAddActionDialog(int actionType) {
        AlertDialog dialog = null;
        Context ctx = getParentContext();
        switch (actionType) {
            case MacroAction.KEYBOARD:
                dialog = MacroEditorKeyDialogs.getKeyboardActionEditor(ctx, this, null, (byte) 0, (byte) 0x28);
                break;
            case MacroAction.MOUSE:
                dialog =  MacroEditorMouseDialogs.getMouseReportActionEditor(ctx, this, null, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                break;
            case MacroAction.CONSUMER:
                dialog = MacroEditorConsumerDialogs.getConsumerActionEditor(ctx, this, null, ConsumerMacroAction.USAGE_DEFAULT);
                break;
            case MacroAction.STRING:
                dialog = MacroEditorTextDialogs.getStringActionEditor(ctx, this, null, null);
                break;
            case MacroAction.DELAY:
                dialog = MacroEditorTimingDialogs.getDelayActionEditor(ctx, this, null, 100);
                break;
            case MacroAction.SYNC:
                dialog = MacroEditorTimingDialogs.getSyncActionEditor(ctx, this);
                break;
            case MacroAction.KEYPRESS:
                dialog = MacroEditorKeyDialogs.getKeyPressActionEditor(ctx, this, null, (byte) 0, (byte) 0x28);
                break;
            case MacroAction.CLICK:
                dialog = MacroEditorMouseDialogs.getMouseClickActionEditor(ctx, this, null, (byte)0x01, 1);
                break;
            case MacroAction.PAUSE:
                dialog = MacroEditorTimingDialogs.getPauseActionEditor(ctx, this);
                break;
            case MacroAction.SCROLL:
                dialog = MacroEditorMouseDialogs.getMouseScrollActionEditor(ctx, this, null, (byte)0);
                break;
            case MacroAction.MOVE:
                dialog = MacroEditorMouseDialogs.getMouseMoveActionEditor(ctx, this, null, (byte)0, (byte)0);
                break;
            case MacroAction.LABEL:
                dialog = MacroEditorFlowDialogs.getDefineLabelActionEditor(ctx, this, null, null);
                break;
            case MacroAction.LOOP:
                dialog = MacroEditorFlowDialogs.getLoopActionEditor(ctx, this, null, null, 1);
                break;
            case MacroAction.JUMP:
                dialog = MacroEditorFlowDialogs.getJumpActionEditor(ctx, this);
                break;
            case MacroAction.VARIABLE:
                dialog =  MacroEditorParameterDialogs.getDefineParamActionEditor(ctx, this, null, null);
                break;
            case MacroAction.TYPE_PARAM:
                dialog = MacroEditorParameterDialogs.getTypeParamActionEditor(ctx, this);
                break;
            case MacroAction.TOAST:
                dialog = MacroEditorUserDialogs.getToastActionEditor(ctx, this, null, null);
                break;
            case MacroAction.BEEP:
                dialog = MacroEditorUserDialogs.getBeepActionEditor(ctx, this);
                break;
            case MacroAction.VIBRATE:
                dialog = MacroEditorUserDialogs.getVibrateActionEditor(ctx, this, null, 500);
                break;
            case MacroAction.SET_LAYOUT:
                dialog = MacroEditorOtherDialogs.getSetLayoutActionEditor(ctx, this, null, "en-US");
                break;
            case MacroAction.SET_SPEED:
                dialog = MacroEditorOtherDialogs.getSetSpeedActionEditor(ctx, this, null, 1);
                break;
            case MacroAction.CLIPBOARD:
                dialog =  MacroEditorTextDialogs.getClipboardActionEditor(ctx, this, null, ClipboardMacroAction.LENGTH_DEFAULT);
                break;
            case MacroAction.COMMENT:
                dialog = MacroEditorOtherDialogs.getCommentActionEditor(ctx, this, null, null);
                break;
            case MacroAction.KEYBOARD_RELEASE:
                dialog = MacroEditorKeyDialogs.getReleaseAllKeysAction(ctx, this);
                break;
            case MacroAction.MOUSE_RELEASE:
                dialog = MacroEditorMouseDialogs.getReleaseAllButtonsAction(ctx, this);
                break;
            case MacroAction.FILE:
                dialog = MacroEditorTextDialogs.getFileActionEditor(ctx, this, null, null);
                break;
            case MacroAction.TOUCH:
                dialog = MacroEditorTouchScreenDialogs.getTouchActionEditor(ctx, this, null, false, 0, 0);
                break;
        }
        return dialog;
    }


    @SuppressLint("InflateParams")
    private AlertDialog getAddActionDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getParentContext());
        dialog.setTitle(R.string.macro_editor_add_title);

        View view = getLayoutInflater().inflate(R.layout.dialog_add_macro_action, null);

        ListView listViewAvailableMacroActions = (ListView) view.findViewById(R.id.listViewAvailableMacroActions);
        List<String> names = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        // The empty adapter is only a placeholder; reloadAddActionList below replaces it with
        // category 0 straight away.
        SimpleListAdapter adapter = new SimpleListAdapter(this, names, icons);
        listViewAvailableMacroActions.setAdapter(adapter);

        reloadAddActionList(listViewAvailableMacroActions, 0);

        dialog.setView(view);
        dialog.setNeutralButton(R.string.cancel, null);
        final AlertDialog alertDialog = dialog.create();

        listViewAvailableMacroActions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int pos, long id) {

                // A row with a category index opens that sub-list in place. Any other row opens
                // the editor for its action type and closes this list.
                AddActionInfoItem currentItem = currentCategory[pos];
                if (currentItem.mCategory >= 0) {
                    reloadAddActionList(listViewAvailableMacroActions, currentItem.mCategory);
                } else {
                    AlertDialog dialog = getAddActionDialog(currentItem.mAction);
                    if (dialog != null) {
                        dialog.show();
                    }
                    // The list dialog is dismissed after the editor opens, so cancelling the
                    // editor returns to the rows and not to the list.
                    alertDialog.dismiss();
                }
            }
        });
        return alertDialog;
    }

    private void reloadAddActionList(ListView listViewAvailableMacroActions, int category) {
        // currentCategory is updated together with the shown adapter so that click positions keep
        // matching the visible items.
        currentCategory = listData.get(category);
        List<String> names = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < currentCategory.length; i++) {
            names.add(currentCategory[i].mName);
            icons.add(currentCategory[i].mIcon);
        }
        SimpleListAdapter adapter = new SimpleListAdapter(this, names, icons);
        // A new adapter is set on every category change, replacing the old contents.
        listViewAvailableMacroActions.setAdapter(adapter);
    }
}
