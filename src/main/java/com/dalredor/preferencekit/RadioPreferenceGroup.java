/*
 * Shows a preference as its framework row with a RadioGroup beneath it, rebuilding one button per
 * entry on each bind and persisting the picked index as an int. onCreateView builds the two-child
 * column that onBindView relies on. Button ids are the entry index plus one, so a checked id maps
 * straight back to an index.
 */
package com.dalredor.preferencekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * One radio button per android:entries item under the title; the checked index is stored as an
 * int. Each entry can show an icon.
 */
public class RadioPreferenceGroup extends Preference {

    private CharSequence[] entries;
    private Drawable[] entryIcons;
    private int value;

    public RadioPreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only android:entries, and the XML must supply it, since every bind reads
        // entries.length.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        entries = a.getTextArray(0);
        a.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Without a restore, the XML default read by onGetDefaultValue is used. With one, the
        // persisted int wins, and the current field (0 before any set) is the fallback.
        setValue(restoreValue ? getPersistedInt(value) : (int) defaultValue);
    }

    private void setValue(int value) {
        // A change listener that answers false leaves both the field and the stored int untouched.
        if (callChangeListener(value)) {
            this.value = value;
            persistInt(value);
        }
    }

    /**
     * Icons in the order of the entries; the row shows them when it is next bound.
     */
    public void setEntryIcons(Drawable[] icons) {
        entryIcons = icons;
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(layout));
        RadioGroup group = new RadioGroup(getContext());
        int padding = ViewUtils.dpToPx(getContext(), 16);
        group.setPadding(padding, 0, padding, padding);
        layout.addView(group);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Child 1 is the RadioGroup added second in onCreateView; child 0 is the framework row.
        RadioGroup group = (RadioGroup) ((ViewGroup) view).getChildAt(1);
        // The listener is cleared before rebuilding and checking, so restoring the stored choice
        // does not call setValue and persist again. For example, value 2 checks id 3, and a later
        // tap on the first button gives id 1, stored as 0.
        group.setOnCheckedChangeListener(null);
        group.removeAllViews();
        for (int i = 0; i < entries.length; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(i + 1);
            button.setText(entries[i]);
            if (entryIcons != null && i < entryIcons.length)
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, entryIcons[i], null);
            group.addView(button);
        }
        group.check(value + 1);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setValue(checkedId - 1);
            }
        });
    }
}
