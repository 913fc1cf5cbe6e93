package com.dalredor.launcher.util;

import android.database.Observable;

/**
 * Tasks that re-read the settings; notifySettingsChanged runs each of them, the last registered
 * first, as the framework's observables do.
 */
public class SettingsObservers extends Observable<Task> {

    public void notifySettingsChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--)
                mObservers.get(i).run();
        }
    }
}
