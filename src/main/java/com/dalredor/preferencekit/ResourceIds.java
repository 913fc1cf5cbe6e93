/*
 * Forwards each resource the kit uses to the launcher application's R class, grouped into nested
 * holders named after R's own groups. Kit code therefore reads names such as
 * ResourceIds.layout.pk_preference rather than the app's R directly. The outer class holds only
 * nested constant holders and has a private constructor.
 */
package com.dalredor.preferencekit;

import com.dalredor.launcher.R;

/**
 * The kit's view of the application's R class: every resource the kit uses, under the names the
 * kit refers to it by.
 */
final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * View ids looked up with findViewById in the kit's layouts, such as pk_stub, where
     * PreferenceDelegate adds its prime mark.
     */
    static final class id {
        static final int pk_stub = R.id.pk_stub;
        static final int pk_circlePicker = R.id.pk_circlePicker;
        static final int pk_circlePicker1 = R.id.pk_circlePicker1;
        static final int pk_circlePicker2 = R.id.pk_circlePicker2;
        static final int pk_colorPicker = R.id.pk_colorPicker;
        static final int pk_opacityBar = R.id.pk_opacityBar;
        static final int pk_svBar = R.id.pk_svBar;
        static final int pk_headerList = R.id.pk_headerList;
        static final int pk_fragmentContainer = R.id.pk_fragmentContainer;
    }

    /**
     * Layouts inflated by the kit; pk_preference is the row that PreferenceDelegate.createView
     * inflates.
     */
    static final class layout {
        static final int widget_checkbox = R.layout.widget_checkbox;
        static final int dialog_circle_picker = R.layout.dialog_circle_picker;
        static final int double_dialog_circle_picker = R.layout.double_dialog_circle_picker;
        static final int dialog_colorpicker = R.layout.dialog_colorpicker;
        static final int pk_preference = R.layout.pk_preference;
        static final int pk_activity_preference = R.layout.pk_activity_preference;
    }

    /**
     * Each int[] is an attribute set to pass to obtainStyledAttributes. Each int after it is an
     * index into the TypedArray that call returns, not an attribute id.
     */
    static final class styleable {
        static final int[] preference_circlepicker = R.styleable.preference_circlepicker;
        static final int preference_circlepicker_maxValue = R.styleable.preference_circlepicker_maxValue;
        static final int preference_circlepicker_minValue = R.styleable.preference_circlepicker_minValue;
        static final int preference_circlepicker_showValueInSummary = R.styleable.preference_circlepicker_showValueInSummary;

        /**
         * The double picker keeps a separate range per circle, with names suffixed 1 and 2.
         */
        static final int[] preference_doublecirclepicker = R.styleable.preference_doublecirclepicker;
        static final int preference_doublecirclepicker_maxValue1 = R.styleable.preference_doublecirclepicker_maxValue1;
        static final int preference_doublecirclepicker_minValue1 = R.styleable.preference_doublecirclepicker_minValue1;
        static final int preference_doublecirclepicker_maxValue2 = R.styleable.preference_doublecirclepicker_maxValue2;
        static final int preference_doublecirclepicker_minValue2 = R.styleable.preference_doublecirclepicker_minValue2;
        static final int preference_doublecirclepicker_showValueInSummary = R.styleable.preference_doublecirclepicker_showValueInSummary;

        static final int[] preference_colorpicker = R.styleable.preference_colorpicker;
        static final int preference_colorpicker_alphaAllowed = R.styleable.preference_colorpicker_alphaAllowed;
        static final int preference_colorpicker_saturationAndValueAllowed = R.styleable.preference_colorpicker_saturationAndValueAllowed;

        /**
         * The pk_header indices with android_ in their names refer to framework attributes such as
         * android:title, gathered in the kit's own set alongside requestCode.
         */
        static final int[] pk_header = R.styleable.pk_header;
        static final int pk_header_android_id = R.styleable.pk_header_android_id;
        static final int pk_header_android_title = R.styleable.pk_header_android_title;
        static final int pk_header_android_summary = R.styleable.pk_header_android_summary;
        static final int pk_header_android_icon = R.styleable.pk_header_android_icon;
        static final int pk_header_android_fragment = R.styleable.pk_header_android_fragment;
        static final int pk_header_requestCode = R.styleable.pk_header_requestCode;
    }

    /**
     * A theme attribute, resolved to a colour at run time, for example through
     * ViewUtils.getAttrColor.
     */
    static final class attr {
        static final int colorAccent = R.attr.colorAccent;
    }

    static final class color {
        static final int pk_window_light = R.color.pk_window_light;
    }

    static final class dimen {
        static final int pk_circlepicker_radius = R.dimen.pk_circlepicker_radius;
    }
}
