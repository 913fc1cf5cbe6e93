/*
 * An overflow-icon ImageButton that owns a PopupMenu anchored at its start edge; clicks are handed
 * to MenuButtonClickListener. setMenuResId must be called before setOnMenuItemClickListener, which
 * otherwise throws IllegalStateException.
 */
package com.dalredor.launcher.widget;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.Utils;

public class DropDownMenuButton extends ImageButton {

    PopupMenu popupMenu;

    public DropDownMenuButton(Context context) {
        this(context, null);
    }

    public DropDownMenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropDownMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageResource(R.drawable.ic_action_overflow);
        setBackgroundDrawable(Utils.getThemeDrawable(context, android.R.attr.selectableItemBackground));
        setOnClickListener(new MenuButtonClickListener(this));
    }

    public void dismissPopup() {
        // Does nothing until setMenuResId has created a menu.
        if (popupMenu != null) popupMenu.dismiss();
    }

    public void setMenuResId(int menuResId) {
        // Each call builds a new PopupMenu, so a listener set earlier is dropped and must be set
        // again afterward.
        popupMenu = new PopupMenu(getContext(), this, Gravity.START);
        popupMenu.inflate(menuResId);
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        if (popupMenu == null)
            throw new IllegalStateException("menuResId has not been set");
        popupMenu.setOnMenuItemClickListener(listener);
    }

}
