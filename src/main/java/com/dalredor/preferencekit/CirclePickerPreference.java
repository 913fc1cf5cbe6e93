/*
 * An integer preference picked in a dialog on a circular picker. The range comes from XML
 * attributes. When the dialog is bound, its CirclePickerView is given that range and the current
 * value. A positive close sends the picked value through setValue, which consults the change
 * listener, persists the value, keeps it in currentValue and optionally shows it as the summary.
 */
package com.dalredor.preferencekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class CirclePickerPreference extends BasePreference {

    private static final int LIMITED_MAX_VALUE = 5;

    protected int maxValue = 10;
    protected int minValue = 1;
    protected int currentValue;

    private boolean showValueInSummary;

    private CirclePickerView pickerView;

    public CirclePickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without attributes, min and max keep their defaults 1..10.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.styleable.preference_circlepicker, defStyleAttr, 0);
            maxValue = a.getInteger(ResourceIds.styleable.preference_circlepicker_maxValue, 10);
            minValue = a.getInteger(ResourceIds.styleable.preference_circlepicker_minValue, 1);
            showValueInSummary = a.getBoolean(ResourceIds.styleable.preference_circlepicker_showValueInSummary, false);
            a.recycle();
        }
    }

    public CirclePickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePickerPreference(Context context) {
        this(context, null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring reads the stored int, or minValue when nothing is stored; otherwise the
        // default value is unboxed, so it must be an Integer.
        setValue(restoreValue ? getPersistedInt(minValue) : (int) defaultValue);
    }

    protected void setValue(int value) {
        // A change listener that rejects the value leaves the stored value, the field and the
        // summary as they are.
        if (isPersistent() && !callChangeListener(value))
            return;
        // Only a persistent preference reaches the change listener; a non-persistent one applies
        // the value directly.
        persistInt(value);
        currentValue = value;
        if (showValueInSummary)
            setSummary(String.valueOf(currentValue));
    }

    @Override
    protected View onCreateDialogView() {
        View view = LayoutInflater.from(getContext()).inflate(ResourceIds.layout.dialog_circle_picker, null);
        pickerView = (CirclePickerView) view.findViewById(ResourceIds.id.pk_circlePicker);
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        if (pickerView != null) {
            pickerView.setRange(minValue, maxValue);
            // The range is set before the value, so the value is clamped into the new range.
            pickerView.setValue(currentValue);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult)
            setValue(pickerView.getValue());
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Lowering the maximum below the current value pulls the value down through setValue, so
        // the listener and persistence apply; for example, a current value of 8 and a new maximum
        // of 5 store 5.
        if (currentValue > maxValue)
            setValue(maxValue);
    }

    /**
     * A limited picker offers at most LIMITED_MAX_VALUE; otherwise the XML maximum stays.
     */
    public void setMaxValue(boolean limited) {
        // For example, a maximum of 10 becomes 5 and a maximum of 3 stays 3; false leaves the
        // range untouched.
        if (limited)
            setMaxValue(Math.min(maxValue, LIMITED_MAX_VALUE));
    }
}
