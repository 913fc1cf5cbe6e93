/*
 * Builds the header shown on the About settings screen. It reads a format template from a raw
 * resource and fills it with five string resources in a fixed order. The result is displayed as
 * styled HTML with clickable links.
 */
package com.dalredor.launcher.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.Utils;

public class AboutHeaderPreference extends Preference {

    public AboutHeaderPreference(Context context, AttributeSet attrs) {
        // The XML attributes are not passed on, so attributes set in a layout are not applied by
        // the superclass.
        this(context);
    }

    public AboutHeaderPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.preference_about_header, parent, false);
        String details = Utils.readRawResource(getContext().getResources(), R.raw.application_about);
        // Arguments fill the template's specifiers in this order, so the template's first
        // specifier gets app_name. A template needing more than five arguments makes String.format
        // throw, and extra arguments are ignored.
        details = formatWithResources(details, R.string.app_name, R.string.ver_title, R.string.ver,
                R.string.dev_title, R.string.dev_details);
        TextView txtDetails = (TextView) header.findViewById(R.id.text_details);
        // Without a LinkMovementMethod, links in the HTML would display but not respond to taps.
        txtDetails.setMovementMethod(new LinkMovementMethod());
        txtDetails.setText(Utils.fromHtmlStyled(getContext(), details));
        return header;
    }

    private String formatWithResources(String string, int... ids) {
        // The array is passed as the whole varargs array, so each resource string becomes its own
        // format argument.
        Object[] strings = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            strings[i] = getContext().getString(ids[i]);
        return String.format(string, strings);
    }
}
