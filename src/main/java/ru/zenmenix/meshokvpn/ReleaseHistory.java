/*
 * Builds a sheet of release notes, newest first, with an accent version heading above each note and
 * a close button that dismisses it.
 */
package ru.zenmenix.meshokvpn;

import android.widget.LinearLayout;

/** Sheet listing the release notes of each version. */
final class ReleaseHistory {
    static void show(MainActivity activity) {
        HiveSheet sheet = new HiveSheet(activity, activity.getString(R.string.release_history),
                activity.getString(R.string.release_history_hint), false);
        // versions and notes are parallel arrays paired by index. The loop runs over
        // versions.length, so an extra note is ignored and a missing one throws
        // ArrayIndexOutOfBoundsException.
        String[] versions = {"0.8.27", "0.8.26", "0.8.23", "0.8.22", "0.8.20", "0.8.19",
                "0.8.18", "0.8.17", "0.8.16", "0.8.15", "0.8.14", "0.8.12", "0.8.11", "0.8.10",
                "0.8.9", "0.8.7", "0.8.5", "0.8.4", "0.8.2", "0.8.1"};
        int[] notes = {R.string.release_0827, R.string.release_0826, R.string.release_0823,
                R.string.release_0822, R.string.release_0820, R.string.release_0819,
                R.string.release_0818, R.string.release_0817, R.string.release_0816,
                R.string.release_0815, R.string.release_0814, R.string.release_0812, R.string.release_0811,
                R.string.release_0810, R.string.release_089, R.string.release_087, R.string.release_085,
                R.string.release_084, R.string.release_082, R.string.release_081};
        for (int i = 0; i < versions.length; i++) {
            LinearLayout item = HiveUi.column(activity);
            item.addView(HiveUi.text(activity, versions[i], 18, HiveUi.ACCENT, true));
            HiveUi.gap(item, 8);
            item.addView(HiveUi.text(activity, activity.getString(notes[i]), 14, HiveUi.INK, false));
            sheet.content.addView(item);
            // A 24dp gap follows every entry, including the last.
            HiveUi.gap(sheet.content, 24);
        }
        sheet.primary(activity.getString(R.string.close), sheet::dismiss); sheet.show();
    }
}
