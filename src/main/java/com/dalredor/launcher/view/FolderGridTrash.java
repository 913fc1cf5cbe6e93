package com.dalredor.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.ImageView;

import com.dalredor.launcher.R;

/**
 * Drop target for FolderGridView drags: turns the hover colour while a dragged item is over it and
 * reports the item's position when it is dropped.
 */
public class FolderGridTrash extends ImageView {

    public interface OnDeleteListener {
        void onDelete(int position);
    }

    private OnDeleteListener deleteListener;
    private int defaultColor;

    public FolderGridTrash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Tint shown while no dragged item hovers.
     */
    public void setDefaultColorFilter(int color) {
        defaultColor = color;
        setColorFilter(color);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // FolderGridView drags carry the dragged position as local state.
        if (!(event.getLocalState() instanceof Integer))
            return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                setColorFilter(getResources().getColor(R.color.trash_hover));
                break;
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                setColorFilter(defaultColor);
                break;
            case DragEvent.ACTION_DROP:
                deleteListener.onDelete((Integer) event.getLocalState());
                break;
        }
        return true;
    }
}
