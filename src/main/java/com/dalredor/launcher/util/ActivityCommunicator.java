/*
 * Links a launching activity to the one it starts, by hashCode, so the started activity can leave
 * int results for the launcher. The source calls launchTargetActivity, the target then
 * notifyTargetActivityLaunched and addTargetResults, and the source later consumeTargetResults,
 * which removes the pair. All pairs live in one static list shared across calls.
 */
package com.dalredor.launcher.util;

import android.app.Activity;
import android.content.Intent;

import com.dalredor.util.ArrayUtils;

import java.util.LinkedList;
import java.util.List;

public final class ActivityCommunicator {

    private static List<TargetEntry> entries;

    static {
        entries = new LinkedList<>();
    }

    public static void launchTargetActivity(Activity source, Intent targetIntent) {
        targetIntent.putExtra("communicator_source_hashcode", source.hashCode());
        source.startActivity(targetIntent);
    }

    public static void notifyTargetActivityLaunched(Activity target, Intent intent) {
        TargetEntry entry = new TargetEntry();
        // -1 marks a missing extra, meaning the intent did not come through launchTargetActivity.
        entry.sourceHash = intent.getIntExtra("communicator_source_hashcode", -1);
        if (entry.sourceHash == -1)
            throw new IllegalStateException(
                    "No source activity attached, make sure you called launchTargetActivity()");
        entry.targetHash = target.hashCode();
        // A target made again, e.g. after a turn of the screen, takes over its source's entry.
        for (TargetEntry e : entries)
            if (e.sourceHash == entry.sourceHash) {
                e.targetHash = entry.targetHash;
                return;
            }
        entries.add(entry);
    }

    public static void addTargetResults(Activity target, int... results) {
        TargetEntry entry = findEntryForTarget(target);
        // Each call appends to earlier results, then the array goes through ArrayUtils.distinct.
        // Throws NullPointerException if the target was never registered.
        entry.results = ArrayUtils.appendAll(entry.results, results);
        entry.results = ArrayUtils.distinct(entry.results);
    }

    public static int[] consumeTargetResults(Activity source) {
        int[] results = null;
        // Returns null if no entry matches, including a second call after the entry was consumed,
        // since the thrown NullPointerException is swallowed.
        try {
            TargetEntry entry = findEntryForSource(source);
            entries.remove(entry);
            results = entry.results;
        }catch (NullPointerException ignored) {

        }
        return results;
    }

    private static TargetEntry findEntryForTarget(Activity target) {
        for (TargetEntry entry : entries)
            if (entry.targetHash == target.hashCode())
                return entry;
        throw new NullPointerException("No entry found for " + target.toString()
                + ", make sure you called notifyTargetActivityLaunched()");
    }

    private static TargetEntry findEntryForSource(Activity source) {
        for (TargetEntry entry : entries)
            if (entry.sourceHash == source.hashCode())
                return entry;
        throw new NullPointerException("No entry found for " + source.toString()
                + ", make sure you called launchTargetActivity()");
    }

    private static class TargetEntry {
        int sourceHash, targetHash;
        int[] results;

        TargetEntry() {
            // Starting empty lets appendAll extend it and makes a target that added nothing yield
            // an empty array, not null.
            results = new int[0];
        }
    }

}
