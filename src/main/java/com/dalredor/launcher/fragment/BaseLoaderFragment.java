/*
 * Wraps the platform LoaderManager so a subclass only supplies a loader and handles its results:
 * the three loader callbacks are final and forward to createLoader, onDataLoaded and onDataReset.
 * One loader id per fragment is saved in the instance state, so after recreation initLoader
 * reconnects to the same loader instead of making a new one.
 */
package com.dalredor.launcher.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import com.dalredor.launcher.util.Utils;

public abstract class BaseLoaderFragment<T> extends Fragment implements LoaderManager.LoaderCallbacks<T> {

    private int loaderId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new id is drawn only on first creation; until this runs, loaderId is still 0, which
        // restartLoader and getLoader would then use.
        this.loaderId = savedInstanceState == null ? Utils.IdGenerator.nextFallbackId()
                : savedInstanceState.getInt("loader_id");
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("loader_id", loaderId);
    }

    public void restartLoader() {
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    public Loader<T> getLoader() {
        return getLoaderManager().getLoader(loaderId);
    }

    @Override
    public final Loader<T> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    @Override
    public final void onLoadFinished(Loader<T> loader, T data) {
        onDataLoaded(data);
    }

    @Override
    public final void onLoaderReset(Loader<T> loader) {
        onDataReset();
    }

    protected abstract Loader<T> createLoader();

    protected abstract void onDataLoaded(T data);

    protected abstract void onDataReset();

}
