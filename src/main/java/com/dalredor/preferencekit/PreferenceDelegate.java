package com.dalredor.preferencekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shared row view and enabling logic of the kit's preferences. A locked preference (one that needs
 * prime) stays disabled whatever setEnabled asks, and shows a prime mark in its pk_stub.
 */
public class PreferenceDelegate {

    /**
     * The framework behaviour the delegate builds on, reached past the host's own overrides.
     */
    public interface DelegateHost {
        void superSetEnabled(boolean enabled);

        void superBindView(View view);

        void notifyPreferenceChanged();
    }

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final Object PRIME_MARK_TAG = new Object();

    private final DelegateHost host;
    private Context context;
    private boolean enabled = true;
    private boolean locked;

    public PreferenceDelegate(DelegateHost host) {
        this.host = host;
    }

    public void init(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs != null)
            enabled = attrs.getAttributeBooleanValue(ANDROID_NS, "enabled", true);
    }

    public View createView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(ResourceIds.layout.pk_preference, parent, false);
    }

    public void bindView(View view) {
        host.superBindView(view);
        ViewGroup stub = (ViewGroup) view.findViewById(ResourceIds.id.pk_stub);
        View mark = stub.findViewWithTag(PRIME_MARK_TAG);
        if (locked && mark == null) {
            ImageView markView = new ImageView(context);
            markView.setImageResource(android.R.drawable.star_big_on);
            markView.setTag(PRIME_MARK_TAG);
            int side = ViewUtils.dpToPx(context, 24);
            stub.addView(markView, 0, new ViewGroup.LayoutParams(side, side));
        } else if (!locked && mark != null) {
            stub.removeView(mark);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        host.superSetEnabled(enabled && !locked);
    }

    /**
     * True locks the preference: it is disabled and marked until unlocked with false.
     */
    public void setDelegateEnabled(boolean locked) {
        this.locked = locked;
        host.superSetEnabled(enabled && !locked);
        host.notifyPreferenceChanged();
    }
}
