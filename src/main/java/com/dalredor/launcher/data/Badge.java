/*
 * Keeps notification-count badges per app component and stores them in a private SharedPreferences
 * file. Each Badge serializes to "{package|class|count}". BadgeStore joins these with a euro-sign
 * separator into one string under "badges_list". It loads that string at construction and writes
 * it back only when save() is called. Badges compare equal by component alone, so the count plays
 * no part in equality.
 */
package com.dalredor.launcher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class Badge {

    private ComponentName component;
    private int count;


    public Badge(String packageName, String className, int defaultCount) {
        component = new ComponentName(packageName, className);
        count = defaultCount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public ComponentName getComponent() {
        return component;
    }

    public String serialize() {
        return "{" + component.getPackageName() + "|" + component.getClassName() + "|" + count + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof  Badge && component.equals(((Badge) o).component);
    }

    public static Badge deserialize(String from) {
        // Strips the outer braces and splits on a literal '|'; Pattern.quote is needed because '|'
        // means alternation in a regex. "{a|b|3}" gives [a, b, 3]. A count that is not a number
        // throws NumberFormatException.
        String[] fields = from.substring(1, from.length() - 1).split(Pattern.quote("|"));
        if (fields.length != 3) return null;
        return new Badge(fields[0], fields[1], Integer.parseInt(fields[2]));
    }



    public static class BadgeStore {

        private List<Badge> badges = new LinkedList<>();
        private SharedPreferences prefs;

        public BadgeStore(Context context) {
            prefs = context.getSharedPreferences("badges_data", Context.MODE_PRIVATE);
            load();
        }

        public void reload() {
            badges.clear();
            load();
        }

        public void load() {
            String raw = prefs.getString("badges_list", "");
            String[] serializedBadges = raw.split("\u20ac");
            // An empty string still splits into one empty element, which deserialize cannot parse,
            // so the raw check is what ends the load.
            if (serializedBadges.length == 0 || raw.equals("")) {
                return;
            }
            for (String serializedBadge : serializedBadges) badges.add(Badge.deserialize(serializedBadge));
        }

        public BadgeStore setBadgeCount(ComponentName component, int count) {
            Badge badge = findBadge(component);
            // A count of 0 for an unknown component still adds a badge; a badge is removed only
            // when it already exists and is set to 0.
            if (badge == null)
                badges.add(new Badge(component.getPackageName(), component.getClassName(), count));
            else if (count == 0)
                badges.remove(badge);
            else
                badge.setCount(count);
            return this;
        }

        private Badge findBadge(ComponentName component) {
            for (Badge badge : badges) {
                if (component.equals(badge.getComponent())) return badge;
            }
            return null;
        }

        public void save() {
            StringBuilder builder = new StringBuilder();
            for(Badge badge : badges) {
                builder.append(badge.serialize()).append("\u20ac");
            }
            // The separator after the last badge adds no extra entry on load, because split drops
            // trailing empty strings.
            prefs.edit().putString("badges_list", builder.toString()).apply();
        }

        public int getBadgeCount(ComponentName component) {
            Badge badge = findBadge(component);
            if(badge != null)
                return badge.getCount();
            return 0;
        }
    }
}
