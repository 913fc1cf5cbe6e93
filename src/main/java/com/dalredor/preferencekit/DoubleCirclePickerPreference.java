/*
 * Stores two integers as one persisted string of the form "AxB", each picked on its own
 * CirclePickerView with its own range. applyValues is the write path: it serialises the pair,
 * consults the change listener, persists it, updates value1 and value2 and optionally the summary.
 * The dialog loads both pickers on binding and writes both back on a positive close.
 */
package com.dalredor.preferencekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

public class DoubleCirclePickerPreference extends BasePreference {

    private boolean showValueInSummary;

    private int maxValue1 = 10;
    private int minValue1 = 1;

    private int maxValue2 = 10;
    private int minValue2 = 1;

    private int value1;
    private int value2;

    private CirclePickerView pickerView1;
    private CirclePickerView pickerView2;

    /**
     * For example, 3 and 7 give "3x7", which parsePair reads back.
     */
    public static String formatPair(int val1, int val2) {
        return val1 + "x" + val2;
    }

    public static Pair<Integer, Integer> parsePair(String serializedPair) {
        // Splitting on 'x' must give exactly two parts: "3x7" yields (3, 7), while "3x7x1" or "37"
        // yields null. Parts that are not integers, as in "ax7", throw NumberFormatException.
        String[] split = serializedPair.split("x");
        if (split.length != 2)
            return null;
        return new Pair<>(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
    }

    public DoubleCirclePickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.styleable.preference_doublecirclepicker, defStyleAttr, 0);
            maxValue1 = a.getInteger(ResourceIds.styleable.preference_doublecirclepicker_maxValue1, 10);
            minValue1 = a.getInteger(ResourceIds.styleable.preference_doublecirclepicker_minValue1, 1);
            maxValue2 = a.getInteger(ResourceIds.styleable.preference_doublecirclepicker_maxValue2, 10);
            minValue2 = a.getInteger(ResourceIds.styleable.preference_doublecirclepicker_minValue2, 1);
            showValueInSummary = a.getBoolean(ResourceIds.styleable.preference_doublecirclepicker_showValueInSummary, false);
            a.recycle();
        }
    }

    public DoubleCirclePickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleCirclePickerPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The stored string, or the default when nothing is stored, must be two integers joined by
        // 'x', because the result of parsePair is dereferenced without a null check.
        String raw = restoreValue ? getPersistedString((String) defaultValue) : (String) defaultValue;
        Pair<Integer, Integer> pair = parsePair(raw);
        applyValues(pair.first, pair.second);
    }

    private void applyValues(int value1, int value2) {
        String stringValue = formatPair(value1, value2);
        // The pair is persisted as one string. A change listener that rejects it leaves the
        // stored pair, the fields and the summary as they are.
        if (isPersistent() && !callChangeListener(stringValue))
            return;
        persistString(stringValue);
        this.value1 = value1;
        this.value2 = value2;
        // The summary joins the two values with a dash, for example "3 - 7".
        if (showValueInSummary)
            setSummary(this.value1 + " - " + this.value2);
    }

    @Override
    protected View onCreateDialogView() {
        View view = LayoutInflater.from(getContext()).inflate(ResourceIds.layout.double_dialog_circle_picker, null);
        pickerView1 = (CirclePickerView) view.findViewById(ResourceIds.id.pk_circlePicker1);
        pickerView2 = (CirclePickerView) view.findViewById(ResourceIds.id.pk_circlePicker2);
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Each range is set before its value, so the value is clamped into that range.
        pickerView1.setRange(minValue1, maxValue1);
        pickerView1.setValue(value1);
        pickerView2.setRange(minValue2, maxValue2);
        pickerView2.setValue(value2);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            applyValues(pickerView1.getValue(), pickerView2.getValue());
        }
    }

    /**
     * Values pass through unclamped; the pickers clamp them only when the dialog is shown.
     */
    public void setValues(int value1, int value2) {
        applyValues(value1, value2);
    }

}
