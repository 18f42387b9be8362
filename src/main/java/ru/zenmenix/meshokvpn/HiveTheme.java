/*
 * Holds the app's colour palette in static fields and swaps it wholesale between "light", "dark"
 * and "ultra" modes. The static initializer fills the fields with dark values, so they are usable
 * before load reads the saved "theme" preference.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;

final class HiveTheme {
    static String mode = "dark";
    static int BG, SURFACE, RAISED, INPUT, INK, MUTED, LINE, BRAND, ACCENT, ACCENT_TOP, ACCENT_BOTTOM, ON_ACCENT;
    static int HERO_TOP, HERO_BOTTOM, SELECTED, ICE;

    static {
        set("dark");
    }

    static void load(Context c) {
        set(VpnSettings.prefs(c).getString("theme", "dark"));
    }

    static void set(String value) {
        // Any value other than "light" or "ultra", including null, falls back to "dark".
        mode = "light".equals(value) ? "light" : "ultra".equals(value) ? "ultra" : "dark";
        boolean light = mode.equals("light"), ultra = mode.equals("ultra");
        BG = light ? 0xfff4faf8 : ultra ? 0xff000000 : 0xff101e20;
        SURFACE = light ? 0xffffffff : ultra ? 0xff091210 : 0xff172a2b;
        RAISED = light ? 0xffffffff : ultra ? 0xff12231d : 0xff203735;
        INPUT = light ? 0xffedf6f3 : ultra ? 0xff050c09 : 0xff112321;
        INK = light ? 0xff102e31 : 0xffedf8f4;
        MUTED = light ? 0xff4a6669 : 0xffadc7c0;
        LINE = light ? 0xffcfe3df : 0xff35564e;
        BRAND = light ? 0xffa66d12 : 0xffe5b451;
        ACCENT = light ? 0xff00745a : 0xff8cd5bc;
        // The accent gradient ends and ON_ACCENT are the same in every mode; INK, MUTED, LINE and
        // the rest below differ only between light and the two dark modes.
        ACCENT_TOP = 0xff007a5e;
        ACCENT_BOTTOM = 0xff005544;
        ON_ACCENT = 0xffffffff;
        HERO_TOP = light ? 0xffdff5eb : ultra ? 0xff091710 : 0xff19372e;
        HERO_BOTTOM = light ? 0xffe4f3ff : ultra ? 0xff081218 : 0xff162c37;
        SELECTED = light ? 0xffdbf5e9 : 0xff21473c;
        ICE = light ? 0xffe4f3ff : 0xff204e4d;
    }

    /**
     * Swaps in a new top byte, e.g. alpha(0xff35564e, 90) gives 0x5a35564e; only the low eight
     * bits of alpha survive the shift.
     */
    static int alpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00ffffff);
    }
}
