package com.dalredor.launcher.util;

import android.database.Observable;

/**
 * Tasks that re-read the settings; notifySettingsChanged runs each of them in the order they were
 * registered, so the activity's renderers re-read the settings before the pages redraw.
 */
public class SettingsObservers extends Observable<Task> {

    public void notifySettingsChanged() {
        synchronized (mObservers) {
            for (Task observer : mObservers)
                observer.run();
        }
    }
}
