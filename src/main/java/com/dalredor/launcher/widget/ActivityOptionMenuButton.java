/*
 * An overflow-style image button that holds a popup menu anchored to itself at the start edge. The
 * menu is filled by the hosting activity's own onCreateOptionsMenu, and item clicks go back to
 * that activity's onOptionsItemSelected, so the activity handles them as ordinary options-menu
 * selections.
 */
package com.dalredor.launcher.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageButton;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.Utils;

public class ActivityOptionMenuButton extends ImageButton implements PopupMenu.OnMenuItemClickListener {

    Activity activity;
    PopupMenu popupMenu;

    public ActivityOptionMenuButton(Context context) {
        this(context, null);
    }

    public ActivityOptionMenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityOptionMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        this.activity = (Activity) context;
        popupMenu = new PopupMenu(context, this, Gravity.START);

        activity.onCreateOptionsMenu(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);

        setImageResource(R.drawable.ic_action_overflow);
        setBackgroundDrawable(Utils.getThemeDrawable(context, android.R.attr.selectableItemBackground));

        setOnClickListener(new OverflowClickListener(this));

    }

    public void dismissMenu() {
        if (popupMenu != null)
            popupMenu.dismiss();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns whatever the activity reports, so unhandled items give false.
        return activity.onOptionsItemSelected(item);
    }
}
