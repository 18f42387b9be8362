/*
 * Shows a bottom sheet for choosing which installed apps a routing mode applies to, editing a
 * Draft copy of the saved selection until Save. The constructor builds the search field, counter
 * and list, then loads launchable apps on a background thread and hands them back to the UI
 * thread. all holds every loaded Entry and shown holds the subset matching the search text. filter
 * rebuilds shown, and the adapter renders it, reading check state from the draft on each bind.
 * Save stays disabled until loading completes, and commit writes preferences only for a valid
 * draft.
 */
package ru.zenmenix.meshokvpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AppsPicker {
    /**
     * Pending selection for one mode. The input set is copied, so toggles never touch the caller's
     * set.
     */
    static final class Draft {
        final String mode;
        final Set<String> selected;

        Draft(String mode, Set<String> input) {
            this.mode = mode;
            selected = new HashSet<>(input);
        }

        void toggle(String pkg) {
            // remove returns false when the package was not selected, and in that case it is
            // added.
            if (!selected.remove(pkg)) selected.add(pkg);
        }

        /**
         * Only "include" requires at least one package; any other mode may be saved empty.
         */
        boolean valid() { return !mode.equals("include") || !selected.isEmpty(); }

        void commit(SharedPreferences prefs) {
            if (!valid()) throw new IllegalStateException("Empty include policy");
            // Preset modes store only their own package set under a per-mode key and leave
            // app_mode unchanged. Other modes write both the mode and the set, each time as a
            // fresh copy of the draft's set.
            if (SplitRoutes.preset(mode)) {
                prefs.edit().putStringSet(SplitRoutes.appsKey(mode), new HashSet<>(selected)).apply();
                return;
            }
            prefs.edit().putString("app_mode", mode).putStringSet("apps", new HashSet<>(selected)).apply();
        }
    }

    static final class Entry {
        final String pkg;
        final String name;
        final Drawable icon;

        Entry(String pkg, String name, Drawable icon) {
            this.pkg = pkg;
            this.name = name;
            this.icon = icon;
        }

        boolean matches(String query) {
            // Case-insensitive substring match on the label or the package name. A blank query
            // trims to empty and matches every entry.
            String value = query.trim().toLowerCase(Locale.ROOT);
            return name.toLowerCase(Locale.ROOT).contains(value) || pkg.toLowerCase(Locale.ROOT).contains(value);
        }
    }

    final MainActivity activity;
    final Draft draft;
    final HiveSheet sheet;
    final EditText search;
    final TextView count;
    final TextView empty;
    final TextView save;
    final BaseAdapter adapter;
    /**
     * Every loaded entry, filled once on the UI thread after loading.
     */
    final List<Entry> all = new ArrayList<>();
    /**
     * Entries matching the current search, in the sorted order of all; this list backs the
     * adapter.
     */
    final List<Entry> shown = new ArrayList<>();

    AppsPicker(MainActivity activity, String mode) {
        this.activity = activity;
        draft = new Draft(mode, VpnSettings.apps(activity));
        sheet = new HiveSheet(activity, activity.t(R.string.choose_apps),
                activity.t(mode.equals("include") || "vpn_selected".equals(mode)
                        ? R.string.include_apps : R.string.exclude_apps), true);
        search = HiveUi.input(activity, activity.t(R.string.search_apps));
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        sheet.content.addView(search, new LinearLayout.LayoutParams(-1, -2));
        HiveUi.gap(sheet.content, 12);
        count = HiveUi.text(activity, "", 12, HiveUi.MUTED, false);
        sheet.content.addView(count);
        HiveUi.gap(sheet.content, 8);

        FrameLayout frame = new FrameLayout(activity);
        // Zero height with weight 1 makes the list frame take the space left in the sheet.
        sheet.content.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
        ListView list = new ListView(activity);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setClipToPadding(false);
        list.setVerticalScrollBarEnabled(false);
        frame.addView(list, new FrameLayout.LayoutParams(-1, -1));
        empty = HiveUi.text(activity, activity.t(R.string.loading), 14, HiveUi.MUTED, false);
        empty.setGravity(Gravity.CENTER);
        frame.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // The empty view first reads as loading, then switches to the no-apps text or the load
        // error.
        list.setEmptyView(empty);

        adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Entry getItem(int index) { return shown.get(index); }
            @Override public long getItemId(int index) { return index; }
            @Override public View getView(int index, View reused, ViewGroup parent) {
                LinearLayout row;
                Holder holder;
                // New rows build their child views once and keep them in a Holder tag; recycled
                // rows reuse that holder.
                if (reused == null) {
                    row = HiveUi.row(activity);
                    row.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10));
                    row.setMinimumHeight(activity.dp(72));
                    row.setBackground(HiveUi.ripple(activity, HiveUi.round(activity, HiveUi.SURFACE, 16), 16));
                    holder = new Holder();
                    holder.icon = new ImageView(activity);
                    holder.icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    row.addView(holder.icon, new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38)));
                    LinearLayout labels = HiveUi.column(activity);
                    holder.name = HiveUi.text(activity, "", 14, HiveUi.INK, true);
                    holder.pkg = HiveUi.text(activity, "", 11, HiveUi.MUTED, false);
                    holder.name.setMaxLines(2);
                    holder.pkg.setSingleLine(true);
                    holder.pkg.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    labels.addView(holder.name);
                    HiveUi.gap(labels, 4);
                    labels.addView(holder.pkg);
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
                    labelParams.setMargins(activity.dp(12), 0, activity.dp(8), 0);
                    row.addView(labels, labelParams);
                    holder.check = new HiveUi.Check(activity, false);
                    row.addView(holder.check, new LinearLayout.LayoutParams(activity.dp(32), activity.dp(40)));
                    row.setTag(holder);
                } else {
                    row = (LinearLayout) reused;
                    holder = (Holder) row.getTag();
                }
                Entry entry = getItem(index);
                holder.icon.setImageDrawable(entry.icon);
                holder.name.setText(entry.name);
                holder.pkg.setText(entry.pkg);
                // Check state comes from the draft on every bind, so a recycled row never shows
                // another app's check.
                holder.check.selected(draft.selected.contains(entry.pkg));
                row.setContentDescription(entry.name);
                // Reports the row to accessibility services as a checkable box carrying the
                // draft's current state.
                row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName("android.widget.CheckBox");
                        info.setCheckable(true);
                        info.setChecked(draft.selected.contains(entry.pkg));
                    }
                });
                HiveMotion.click(row, () -> {
                    draft.toggle(entry.pkg);
                    // Redraws all visible rows so the toggled check appears, then refreshes the
                    // counter.
                    adapter.notifyDataSetChanged();
                    updateCount();
                });
                return row;
            }
        };
        list.setAdapter(adapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { filter(value.toString()); }
            @Override public void afterTextChanged(Editable value) { }
        });
        save = sheet.primary(activity.t(R.string.save), () -> {
            if (!draft.valid()) {
                activity.message(R.string.choose_one_app);
                return;
            }
            // The selection is saved before the sheet closes and before applyChanges and render
            // run.
            draft.commit(activity.prefs());
            sheet.dismiss();
            activity.applyChanges();
            activity.render();
        });
        // Kept off until the app list arrives, so nothing can be saved before the list is loaded.
        save.setEnabled(false);
        updateCount();
        sheet.show();
        sheet.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Snapshot of the selection for the worker thread, which must not read the draft while the
        // UI thread toggles it.
        Set<String> initial = new HashSet<>(draft.selected);
        new Thread(() -> {
            List<Entry> loaded = new ArrayList<>();
            PackageManager pm = activity.getPackageManager();
            Map<String, ApplicationInfo> packages = new HashMap<>();
            try {
                // Keyed by package name, so an app with several launcher activities appears only
                // once.
                for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                    packages.put(info.activityInfo.packageName, info.activityInfo.applicationInfo);
                }
                // Previously selected packages are added even without a launcher entry, so they
                // can still be unchecked. Packages that are no longer installed are skipped.
                for (String pkg : initial) {
                    try { packages.put(pkg, pm.getApplicationInfo(pkg, 0)); }
                    catch (PackageManager.NameNotFoundException ignored) { }
                }
                // This app's own package is never listed.
                packages.remove(activity.getPackageName());
                for (ApplicationInfo app : packages.values()) {
                    loaded.add(new Entry(app.packageName, pm.getApplicationLabel(app).toString(), pm.getApplicationIcon(app)));
                }
                // Selected apps sort first, because false orders before true, then by lower-cased
                // label.
                loaded.sort(Comparator.comparing((Entry entry) -> !initial.contains(entry.pkg))
                        .thenComparing(entry -> entry.name.toLowerCase(Locale.ROOT)));
                activity.runOnUiThread(() -> {
                    // Drops the result if the sheet was closed or the activity destroyed while
                    // loading.
                    if (!sheet.active() || activity.isDestroyed()) return;
                    all.addAll(loaded);
                    empty.setText(R.string.no_apps_found);
                    // Applies whatever the user typed while the list was loading.
                    filter(search.getText().toString());
                    updateCount();
                    save.setEnabled(true);
                });
            } catch (Exception ignored) {
                // Any failure, including in the label or icon calls, leaves an empty list with the
                // error text and Save still disabled.
                activity.runOnUiThread(() -> { if (sheet.active()) empty.setText(R.string.apps_load_error); });
            }
        }, "hive-app-list").start();
    }

    /**
     * Rebuilds shown from all for the query; while nothing is loaded, it stays empty.
     */
    void filter(String query) {
        shown.clear();
        for (Entry entry : all) if (entry.matches(query)) shown.add(entry);
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts only selected packages present in the loaded list, so it shows 0 before loading
     * finishes. Selections for apps no longer installed stay in the draft but are not counted.
     */
    void updateCount() {
        int selected = 0;
        for (Entry entry : all) if (draft.selected.contains(entry.pkg)) selected++;
        count.setText(activity.getString(R.string.selected_apps, selected));
    }

    /**
     * Child views cached on each list row so recycled rows need no rebuilding.
     */
    static final class Holder {
        ImageView icon;
        TextView name;
        TextView pkg;
        HiveUi.Check check;
    }
}
