package com.dalredor.launcher.widget;

import android.util.Property;

/**
 * Background colour of a WorkspaceExtrasView, for the colour animator: read from the colour last
 * shown, written through setBackgroundColor.
 */
class BackgroundProperty extends Property<WorkspaceExtrasView, Integer> {

    BackgroundProperty(WorkspaceExtrasView view, Class<Integer> type, String name) {
        super(type, name);
    }

    @Override
    public Integer get(WorkspaceExtrasView view) {
        return view.backgroundColor;
    }

    @Override
    public void set(WorkspaceExtrasView view, Integer value) {
        view.setBackgroundColor(value);
    }
}
