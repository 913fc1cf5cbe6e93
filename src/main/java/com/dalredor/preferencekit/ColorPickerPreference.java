/*
 * An int colour preference edited in a dialog with a ColorPicker wheel and optional opacity and
 * saturation/value bars, and shown in its row as a round swatch. When the dialog is bound, the
 * stored colour is loaded into the picker. A positive close sends the picker's colour through
 * setColor, which consults the change listener, persists the colour, keeps it in color and
 * repaints the swatch if one exists. The theme's accent colour is used when nothing is stored yet.
 */
package com.dalredor.preferencekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalredor.launcher.widget.RoundView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

public class ColorPickerPreference extends BasePreference {

    private ColorPicker colorPicker;
    private RoundView swatchView;

    private int accentColor;

    private int color;
    /**
     * Both flags default to true when the attribute is missing, but stay false when the preference
     * is built without attributes.
     */
    private boolean alphaAllowed;
    private boolean svAllowed;

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.styleable.preference_colorpicker, defStyleAttr, 0);
            alphaAllowed = a.getBoolean(ResourceIds.styleable.preference_colorpicker_alphaAllowed, true);
            svAllowed = a.getBoolean(ResourceIds.styleable.preference_colorpicker_saturationAndValueAllowed, true);
            a.recycle();
        }
        accentColor = ViewUtils.getAttrColor(context, ResourceIds.attr.colorAccent);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerPreference(Context context) {
        this(context, null);
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        TypedValue typedValue = a.peekValue(index);
        // A string default beginning with '#' is parsed as a colour literal; any other value is
        // read with getColor.
        if (typedValue.type == TypedValue.TYPE_STRING && typedValue.string.charAt(0) == '#')
            return Color.parseColor(typedValue.string.toString());
        return a.getColor(index, accentColor);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setColor(restoreValue ? getPersistedInt(accentColor) : (int) defaultValue);
    }

    private void setColor(int color) {
        // A change listener that rejects the colour leaves the stored colour, the field and the
        // swatch as they are.
        if (isPersistent() && !callChangeListener(color))
            return;
        persistInt(color);
        this.color = color;
        // swatchView is null until the row is first created; onBindView later paints the stored
        // colour on it.
        if (swatchView != null)
            swatchView.setRoundColor(color);
    }

    @Override
    protected View onCreateDialogView() {
        View view = LayoutInflater.from(getContext()).inflate(ResourceIds.layout.dialog_colorpicker, null);
        colorPicker = (ColorPicker) view.findViewById(ResourceIds.id.pk_colorPicker);
        OpacityBar opacityBar = (OpacityBar) view.findViewById(ResourceIds.id.pk_opacityBar);
        SVBar svBar = (SVBar) view.findViewById(ResourceIds.id.pk_svBar);
        // The picker and each bar are linked both ways, so changes on a bar reach the picker and
        // picker changes update the bars.
        opacityBar.setColorPicker(colorPicker);
        svBar.setColorPicker(colorPicker);
        colorPicker.addOpacityBar(opacityBar);
        colorPicker.addSVBar(svBar);
        // Hidden bars stay linked and are only set to GONE.
        opacityBar.setVisibility(alphaAllowed ? View.VISIBLE : View.GONE);
        svBar.setVisibility(svAllowed ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The old centre colour and the current colour both start at the stored one, so the dialog
        // opens unchanged.
        colorPicker.setOldCenterColor(color);
        colorPicker.setColor(color);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            setColor(colorPicker.getColor());
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        swatchView = new RoundView(getContext());
        // The row from the base class must contain a pk_stub container. A 40dp round swatch is
        // added to it, and swatchView tracks the most recently created row.
        ViewGroup stub = (ViewGroup) view.findViewById(ResourceIds.id.pk_stub);
        int side = ViewUtils.dpToPx(getContext(), 40);
        stub.addView(swatchView, new ViewGroup.LayoutParams(side, side));
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        swatchView.setRoundColor(color);
    }
}
