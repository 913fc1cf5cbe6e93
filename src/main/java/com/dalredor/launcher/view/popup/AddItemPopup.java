/*
 * Popup shown for a cell that offers three actions: create a folder directly, or pass the cell's
 * layout, position and page to the activity to pick a shortcut or an app widget. The CellItemInfo
 * given to the activity records where the picked item should go. Folder creation writes to the
 * item database and the cell layout's adapter itself.
 */
package com.dalredor.launcher.view.popup;

import android.view.View;
import android.widget.ImageButton;

import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.LauncherApplication;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.util.CellItemInfo;

/**
 * Popup allowing adding item to specific position in {@link CellLayout}
 * It provides add folder, add shortcut and add widget actions.
 */
public class AddItemPopup extends BasePopup {

    public AddItemPopup(LauncherActivity activity) {
        super(activity);
    }

    @Override
    protected View createView(LauncherActivity activity) {
        // Inflated with no parent, because BasePopup wraps this view in its ShadowFrame.
        return activity.getLayoutInflater().inflate(R.layout.popup_add, null);
    }

    @Override
    protected void bindView(View view, final LauncherItem item) {
        // Icons are tinted with the contrast color of the popup background, so they follow the
        // dock or home color in use.
        final int textColor = getTextColor();

        ImageButton createFolder = (ImageButton) view.findViewById(R.id.add_folder);
        createFolder.setColorFilter(textColor);
        createFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFolder(item);
            }
        });

        ImageButton addShortcut = (ImageButton) view.findViewById(R.id.add_shortcut);
        addShortcut.setColorFilter(textColor);
        addShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is captured before dismiss, because getCellLayout returns null once
                // the popup has been dismissed.
                CellItemInfo cellInfo = new CellItemInfo();
                cellInfo.layout = getCellLayout();
                cellInfo.position = item.getCoordinates();
                cellInfo.page = item.getPage();
                getActivity().pickShortcut(cellInfo);
                dismiss();
            }
        });

        ImageButton addFwidget = (ImageButton) view.findViewById(R.id.add_f_widget);
        addFwidget.setColorFilter(textColor);
        addFwidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CellItemInfo cellInfo = new CellItemInfo();
                cellInfo.layout = getCellLayout();
                cellInfo.position = item.getCoordinates();
                cellInfo.page = item.getPage();
                getActivity().pickAppWidget(cellInfo);
                getActivity().pendingShortcutFlag = true;
                dismiss();
            }
        });
    }

    /**
     * Create a new {@link LauncherItem} folder and add it to specify position
     *
     * @param item The {@link LauncherItem} dummy item whose position will be used
     */
    private void addFolder(LauncherItem item) {
        // Type 1 is a folder
        LauncherItem folder = new LauncherItem(1);
        // The folder takes the dummy item's page and cell. It is inserted into the database first
        // and then added to the adapter, so it appears without a reload.
        folder.setPage(item.getPage());
        folder.getCoordinates().setPosition(item.getCoordinates());
        folder.setTitle(getActivity().getString(R.string.folder));
        ((LauncherApplication) getActivity().getApplication()).getItemDatabase().insertItem(folder, item.getPage());
        getCellLayout().getAdapter().addItem(folder);
        dismiss();
    }

}
