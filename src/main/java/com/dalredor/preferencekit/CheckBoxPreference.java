/*
 * A platform checkbox preference whose row is built, bound and enabled through a
 * PreferenceDelegate. The delegate reaches the platform behaviour back through the DelegateHost
 * methods superSetEnabled, superBindView and notifyPreferenceChanged, and the checkbox widget is
 * inflated into the delegate's row.
 */
package com.dalredor.preferencekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CheckBoxPreference extends android.preference.CheckBoxPreference
        implements PreferenceDelegate.DelegateHost {

    private PreferenceDelegate delegate;

    // Superclass methods are called from delegate

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        delegate = new PreferenceDelegate(this);
        delegate.init(context, attrs);

    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = delegate.createView(parent);
        // The delegate's row must contain a pk_stub container; the checkbox layout is inflated
        // into it and attached there.
        ViewGroup stub = (ViewGroup) v.findViewById(ResourceIds.id.pk_stub);
        LayoutInflater.from(getContext()).inflate(ResourceIds.layout.widget_checkbox, stub);
        return v;
    }

    @Override
    protected void onBindView(View view) {
        delegate.bindView(view);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling goes through the delegate; superSetEnabled is the way back to the platform
        // setEnabled, since this override no longer calls it.
        delegate.setEnabled(enabled);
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

    public void setDelegateEnabled(boolean enabled) {
        delegate.setDelegateEnabled(enabled);
    }
}
