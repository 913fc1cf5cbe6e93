/*
 * Runs a settings screen that shows either a list of headers or one fragment in its place,
 * switching on whether the fragment back stack is empty. Headers come from an XML resource through
 * loadHeaders or from addHeader, live in one list that the inner adapter reads, and are redrawn
 * through notifyHeadersChanged after each change. A click on a header either pushes its fragment
 * onto the back stack, which fires updatePanes to hide the list and set the title, or starts the
 * header's intent for a result. applyHeaderColor retints the themed headers and the action bar,
 * then calls the onThemeChanged hook.
 */
package com.dalredor.preferencekit;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings activity with a list of headers. A header opens its fragment in place of the list (the
 * fragment's tag is its class name) or starts its intent for a result.
 */
public class BasePreferenceActivity extends AppCompatActivity {

    /**
     * The adapter and the click handler both index this list, so list positions are row positions.
     */
    private final List<PreferenceHeader> headers = new ArrayList<>();
    private HeaderAdapter adapter;
    private ListView headerList;
    private View fragmentContainer;
    private CharSequence defaultTitle;
    /**
     * Colour given to every header that loadHeaders creates; it starts as the theme's colorAccent
     * and is replaced by applyHeaderColor.
     */
    private int headerColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.pk_activity_preference);
        // Read before any setTitle call, so getHeaderTitle can restore the activity's own title
        // once the back stack is empty again.
        defaultTitle = getTitle();
        headerColor = ViewUtils.getAttrColor(this, ResourceIds.attr.colorAccent);

        headerList = (ListView) findViewById(ResourceIds.id.pk_headerList);
        fragmentContainer = findViewById(ResourceIds.id.pk_fragmentContainer);
        adapter = new HeaderAdapter();
        headerList.setAdapter(adapter);
        headerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onHeaderClick(headers.get(position));
            }
        });

        // Each back stack change, push or pop, re-runs updatePanes, so the visible pane and the
        // title follow the stack.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updatePanes();
            }
        });
        // Run once here because the listener fires only on later changes, and a recreated activity
        // may start with a non-empty restored stack.
        updatePanes();
    }

    /**
     * Shows the header list when no fragment is open, else the open fragment under its header's
     * title.
     */
    private void updatePanes() {
        FragmentManager fragmentManager = getFragmentManager();
        // For the title only the top entry counts: with two entries, the title is the breadcrumb
        // of entry 1, which onHeaderClick set from the header's title.
        int count = fragmentManager.getBackStackEntryCount();
        headerList.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        fragmentContainer.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        setTitle(count == 0 ? getHeaderTitle() : fragmentManager.getBackStackEntryAt(count - 1).getBreadCrumbTitle());
    }

    /**
     * Title shown over the header list.
     */
    protected String getHeaderTitle() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(defaultTitle);
    }

    /**
     * Appends the headers of a preference-headers XML: each header has android:id, title, summary,
     * icon and either android:fragment or an intent child, plus an optional requestCode.
     */
    public void loadHeaders(int xmlRes) {
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            // Only a start tag named header begins a header; every other event at this level is
            // skipped.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG || !"header".equals(parser.getName()))
                    continue;
                // attrs reads from the parser's current position, so the attributes must be taken
                // now, while the parser sits on the header tag.
                TypedArray a = getResources().obtainAttributes(attrs, ResourceIds.styleable.pk_header);
                PreferenceHeader header = PreferenceHeader.create(
                        a.getString(ResourceIds.styleable.pk_header_android_title),
                        a.getString(ResourceIds.styleable.pk_header_android_summary),
                        a.getResourceId(ResourceIds.styleable.pk_header_android_icon, 0),
                        true,
                        a.getString(ResourceIds.styleable.pk_header_android_fragment),
                        a.getResourceId(ResourceIds.styleable.pk_header_android_id, 0),
                        headerColor);
                // Stays -1 when the attribute is absent, and startActivityForResult with a
                // negative code returns no result to this activity.
                header.requestCode = a.getInt(ResourceIds.styleable.pk_header_requestCode, -1);
                a.recycle();

                // Consumes the header's children up to its own end tag (same depth) or the
                // document end; the last intent child found wins, and nested header tags are
                // swallowed here, never reaching the outer loop.
                int depth = parser.getDepth();
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                        && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
                    if (type == XmlPullParser.START_TAG && "intent".equals(parser.getName()))
                        header.intent = Intent.parseIntent(getResources(), parser, attrs);
                }
                // Appended after any existing headers, so a second call adds its headers again at
                // the end.
                headers.add(header);
            }
        } catch (XmlPullParserException | IOException e) {
            // Headers parsed before the failure stay in the list; the parser is still closed by
            // the finally block.
            throw new RuntimeException("Error parsing headers", e);
        } finally {
            parser.close();
        }
        // Runs only after a successful parse, so the list redraws once per loaded file.
        notifyHeadersChanged();
    }

    /**
     * Gives the themed headers and the action bar this colour, then calls onThemeChanged.
     */
    public void applyHeaderColor(int color) {
        // Stored so headers loaded later are created in this colour too.
        headerColor = color;
        for (PreferenceHeader header : headers) {
            // Headers created with themed false keep the colour passed to create or setColor.
            if (header.themed)
                header.color = color;
        }
        // The theme may have no action bar, in which case only the header icons change.
        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        notifyHeadersChanged();
        onThemeChanged(color);
    }

    /**
     * Empty hook for subclasses, called with the new colour after the header list has been asked
     * to redraw.
     */
    protected void onThemeChanged(int color) {
    }

    public void addHeader(PreferenceHeader header, int index) {
        // index must lie in 0..size or ArrayList throws; later headers shift up one position,
        // which changes what getHeader returns for them.
        headers.add(index, header);
        notifyHeadersChanged();
    }

    public PreferenceHeader getHeader(int index) {
        return headers.get(index);
    }

    public void notifyHeadersChanged() {
        // Only the header list redraws; an open fragment is not touched.
        adapter.notifyDataSetChanged();
    }

    public void onHeaderClick(PreferenceHeader header) {
        // A header with both a fragment and an intent opens the fragment; one with neither does
        // nothing on click.
        if (header.fragment != null) {
            // The class name serves as both the fragment tag and the back stack name, and the
            // breadcrumb title is what updatePanes shows while this fragment is on top.
            getFragmentManager().beginTransaction()
                    .replace(ResourceIds.id.pk_fragmentContainer,
                            Fragment.instantiate(this, header.fragment), header.fragment)
                    .setBreadCrumbTitle(header.title)
                    .addToBackStack(header.fragment)
                    .commit();
        } else if (header.intent != null) {
            startActivityForResult(header.intent, header.requestCode);
        }
    }

    /**
     * Fields are private, yet the enclosing activity and its adapter read and write them directly,
     * which Java allows inside the outer class.
     */
    public static class PreferenceHeader {

        private String title;
        private String summary;
        private int icon;
        private boolean themed;
        private String fragment;
        private Intent intent;
        private int requestCode = -1;
        private int id;
        private int color;

        /**
         * fragment is a fragment class name, or null when the activity handles the click itself
         * (loadHeaders sets the intent of an intent header). A themed header takes the colour of
         * applyHeaderColor, the others keep theirs until setColor.
         */
        public static PreferenceHeader create(String title, String summary, int icon, boolean themed,
                                              String fragment, int id, int color) {
            // intent and requestCode are not parameters; they stay null and -1 unless set
            // afterwards, as loadHeaders does.
            PreferenceHeader header = new PreferenceHeader();
            header.title = title;
            header.summary = summary;
            header.icon = icon;
            header.themed = themed;
            header.fragment = fragment;
            header.id = id;
            header.color = color;
            return header;
        }

        public int getId() {
            return id;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    private class HeaderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return headers.size();
        }

        @Override
        public PreferenceHeader getItem(int position) {
            return headers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The header's android:id, or 0 when none was given, so several rows can share an id.
            return headers.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is rebound in full below, so each visibility is set on every call.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(ResourceIds.layout.pk_preference, parent, false);
            PreferenceHeader header = headers.get(position);
            ImageView iconView = (ImageView) convertView.findViewById(android.R.id.icon);
            TextView titleView = (TextView) convertView.findViewById(android.R.id.title);
            TextView summaryView = (TextView) convertView.findViewById(android.R.id.summary);
            // Icon 0 means no icon; hiding the view keeps a recycled row from showing another
            // header's image.
            iconView.setVisibility(header.icon != 0 ? View.VISIBLE : View.GONE);
            if (header.icon != 0) {
                iconView.setImageResource(header.icon);
                // The single-colour filter tints the whole icon with the header's colour,
                // replacing its own colours.
                iconView.setColorFilter(header.color);
            }
            titleView.setText(header.title);
            summaryView.setText(header.summary);
            // A null summary hides the line, so rows without one are not taller than needed.
            summaryView.setVisibility(header.summary != null ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
