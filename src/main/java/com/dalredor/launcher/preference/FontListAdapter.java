/*
 * Spinner adapter over font names that styles each row, both in the closed spinner and in the
 * dropdown, with the font code equal to its position.
 */
package com.dalredor.launcher.preference;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalredor.launcher.util.Utils;

import java.util.List;

/**
 * Font names, each shown in its own style. The position is the font code.
 */
class FontListAdapter extends ArrayAdapter<String> {

    FontListAdapter(Context context, List<String> fonts) {
        super(context, android.R.layout.simple_spinner_item, android.R.id.text1, fonts);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super inflates or recycles the standard row and sets text1; the style is applied on
        // every call because a recycled row may still carry another font.
        TextView view = (TextView) super.getView(position, convertView, parent);
        Utils.FontUtils.setFontStyle(view, position);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Same as getView but for dropdown rows, which use simple_spinner_dropdown_item.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        Utils.FontUtils.setFontStyle(view, position);
        return view;
    }
}
