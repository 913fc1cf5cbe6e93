/*
 * Shows a folder's children in a FolderGridView inside a BasePopup, with an editable title field
 * and a trash target. bindView sorts the children by row, which serves as each child's slot index,
 * and builds a FolderAdapter that binds each child through the shared WorkspaceItemBinder with the
 * folder as its container. Swaps and deletions change the child list and the rows directly and
 * mark the folder as edited, and so does editing the title. onDismiss then saves the folder once
 * and refreshes the cell layout's adapter.
 */
package com.dalredor.launcher.view.popup;

import android.appwidget.AppWidgetManager;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.LauncherApplication;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.view.FolderGridTrash;
import com.dalredor.launcher.view.FolderGridView;
import com.dalredor.launcher.view.WorkspaceItemBinder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Popup view allowing content of a {@link LauncherItem} folder to be seen and managed
 */
public class FolderPopup extends BasePopup implements FolderGridTrash.OnDeleteListener,
        FolderGridView.OnItemClickListener, FolderGridView.OnSwapListener {

    private View folderContent;
    private FolderGridView folderGrid;
    private FolderGridTrash trash;
    private EditText labelField;

    private WorkspaceItemBinder itemBinder;

    /**
     * Marks the label as edited the first time the text differs from the title captured at bind.
     * Once set, the flag stays true even if the text is changed back.
     */
    private TextWatcher labelWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!labelEdited && !originalLabel.contentEquals(s))
                labelEdited = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private LauncherItem folder;
    private String originalLabel;
    /**
     * Also serves as a folder-changed flag. Title edits, swaps and deletes set it, and dismissal
     * checks it to decide whether to save.
     */
    private boolean labelEdited;

    public FolderPopup(LauncherActivity activity) {
        super(activity);
    }

    @Override
    protected void onInit(LauncherActivity activity) {
        // Runs from BasePopup's constructor before createView, so the binder is ready before any
        // adapter is built.
        itemBinder = activity.getItemBinder();
    }

    @Override
    protected View createView(LauncherActivity activity) {
        View view = View.inflate(activity, R.layout.popup_folder, null);
        // The first child of the inflated root is made focusable so that focus can be moved there,
        // away from the title field.
        folderContent = ((ViewGroup) view).getChildAt(0);
        folderGrid = (FolderGridView) view.findViewById(R.id.folder_grid);
        labelField = (AppCompatEditText) view.findViewById(R.id.folder_label);
        folderGrid.setOnItemClickListener(this);
        folderGrid.setOnSwapListener(this);
        trash = (FolderGridTrash) view.findViewById(R.id.folder_trash);
        trash.setOnDeleteListener(this);
        folderContent.setFocusable(true);
        folderContent.setFocusableInTouchMode(true);
        return view;
    }

    @Override
    protected void bindView(View view, LauncherItem folder) {
        this.folder = folder;
        List<LauncherItem> children = this.folder.getChildren();
        // Sorts the folder's own list in place, by row only. Row is used as a linear slot index,
        // which onSwap and onDelete keep in step with list order.
        Collections.sort(children, new Comparator<LauncherItem>() {
            @Override
            public int compare(LauncherItem item1, LauncherItem item2) {
                return compareByCoordinate(item1, item2);
            }

            public int compareByCoordinate(LauncherItem item1, LauncherItem item2) {
                return Utils.compareInts(item1.getCoordinates().getRow(), item2.getCoordinates().getRow());
            }
        });

        // Apply scale preferences
        folderGrid.setCellSizeScale(isDockMode() ? LauncherPreferences.getDockIconScale() :
                LauncherPreferences.getHomeIconScale());

        // The adapter holds this same list object, so changes to the folder's children show up
        // through it.
        folderGrid.setAdapter(new FolderAdapter(children));
        trash.setDefaultColorFilter(getTextColor());
        originalLabel = folder.getTitle();
        // The watcher is detached while the stored title is set, so this setText is not counted as
        // an edit.
        labelField.removeTextChangedListener(labelWatcher);
        labelField.setText(originalLabel);
        labelField.addTextChangedListener(labelWatcher);

        final int textColor = getTextColor();
        labelField.setTextColor(textColor);
        trash.setColorFilter(textColor);

        // Reset last, after setText, so any flag left from the previous folder shown in this
        // reused popup is cleared.
        labelEdited = false;
    }

    @Override
    protected void onShown(LauncherActivity activity, View view) {
        // If the title field still has focus from an earlier showing, focus moves to the content
        // so the field does not open focused.
        if (labelField.isFocused())
            folderContent.requestFocus();
    }

    @Override
    public void onDismiss(LauncherActivity activity, View view) {
        // Saves only when something changed. The title is written from the field even when the
        // flag came from a swap or a delete, in which case it holds the unchanged text.
        if (labelEdited) {
            folder.setTitle(labelField.getText().toString());
            ((LauncherApplication) activity.getApplication()).getItemDatabase().saveFolder(folder);
            getCellLayout().getAdapter().notifyDataChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes the folder's child list, which bindView sorted into the order the
        // adapter shows.
        LauncherItem item = folder.getChildren().get(position);
        // The popup closes only when the activity reports that the launch succeeded.
        if (getActivity().launchItem(getCellLayout(), item))
            dismiss();
    }

    @Override
    public void onSwap(int fromPos, int toPos) {
        labelEdited = true;
        // The list positions are swapped first, then the two children whose rows equal fromPos and
        // toPos trade rows, so list order and rows agree again. Example: swapping 0 and 2 moves
        // the child from row 2 to list index 0 and sets its row to 0.
        Collections.swap(folder.getChildren(), fromPos, toPos);
        LauncherItem fromItem = null, toItem = null;
        for (LauncherItem item : folder.getChildren())
            if (item.getCoordinates().getRow() == fromPos)
                fromItem = item;
            else if (item.getCoordinates().getRow() == toPos)
                toItem = item;
        fromItem.getCoordinates().setRow(toPos);
        toItem.getCoordinates().setRow(fromPos);
    }

    @Override
    public void onDelete(int position) {
        labelEdited = true;

        LauncherItem removed = folder.getChildren().remove(position);
        // A type 0 child with a valid app-widget id has that id released through the activity, and
        // is then removed from the database.
        if (removed.getType() == 0 && removed.getAppWidgetId() != AppWidgetManager.INVALID_APPWIDGET_ID)
            getActivity().deleteWidgetId(removed.getAppWidgetId());

        // The adapter shares this list, so the reloaded grid already reflects the removal even
        // though rows are renumbered afterwards.
        folderGrid.reloadChildren();

        ((LauncherApplication) getActivity().getApplication())
                .getItemDatabase().deleteItem(removed);

        // Rows are renumbered from 0 to close the gap. Removing row 1 from rows 0, 1, 2 turns the
        // old row 2 into row 1. This loop changes the rows in memory only.
        for (int i = 0, size = folder.getChildren().size(); i < size; i++) {
            folder.getChildren().get(i).getCoordinates().setRow(i);
        }
    }

    /**
     * Adapter used by {@link FolderGridView} which change construction according to the number
     * of item it contains.
     * For example, if it has 2 items, it is displayed in a single line of two item.
     */
    private class FolderAdapter implements FolderGridView.GridAdapter {

        private List<LauncherItem> items;

        public FolderAdapter(List<LauncherItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Up to three children fit in one row. From four children on, the row count is ceil(n /
         * 4), so 5 children give 2 rows.
         */
        @Override
        public int getRowCount() {
            if (items.size() < 4)
                return 1;
            return (int) Math.ceil(items.size() / 4f);
        }

        @Override
        public int getColumnCount() {
            // Below four children the column count equals the child count, so 2 children form one
            // row of 2. From four children on, the grid is 4 wide.
            return items.size() < 4 ? items.size() : 4;
        }

        @Override
        public View getView(FolderGridView container, int index) {
            // Each cell is a fresh workspace item view bound with the folder as its container, so
            // it gets folder label styling and no widget indicator.
            View view = itemBinder.inflateItem(container);
            itemBinder.bindItemPair(view, items.get(index), folder);
            return view;
        }
    }

}
