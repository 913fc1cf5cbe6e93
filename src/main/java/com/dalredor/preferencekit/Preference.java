/*
 * A plain platform preference whose row creation, binding and enabling are handed to a
 * PreferenceDelegate. The DelegateHost methods give the delegate a path back to the platform
 * implementations. Unlike CheckBoxPreference, it adds no widget to the delegate's row.
 */
package com.dalredor.preferencekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class Preference extends android.preference.Preference
        implements PreferenceDelegate.DelegateHost {

    private PreferenceDelegate delegate;

    // Superclass methods are called from delegate

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        delegate = new PreferenceDelegate(this);
        delegate.init(context, attrs);
    }

    public Preference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Preference(Context context) {
        this(context, null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return delegate.createView(parent);
    }

    @Override
    protected void onBindView(View view) {
        delegate.bindView(view);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // setEnabled is overridden to forward to the delegate, so superSetEnabled below is the
        // route to the platform setEnabled.
        delegate.setEnabled(enabled);
    }

    public void setDelegateEnabled(boolean enabled) {
        delegate.setDelegateEnabled(enabled);
    }

    @Override
    public void superSetEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public void superBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public void notifyPreferenceChanged() {
        notifyChanged();
    }
}
