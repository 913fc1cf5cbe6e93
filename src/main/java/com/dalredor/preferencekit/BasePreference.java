package com.dalredor.preferencekit;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog preference shown in the kit's row, whose pk_stub holds the subclass's widget.
 */
public class BasePreference extends DialogPreference {

    public BasePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without dialogPreferenceStyle the dialog would have no buttons.
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(ResourceIds.layout.pk_preference, parent, false);
    }
}
