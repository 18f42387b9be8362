/*
 * Resolves the chosen display language from the stored language preference, where an empty value
 * means follow the system locale. It also builds a Context whose resources and layout direction
 * use that language.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

final class Language {
    /**
     * Tags offered for selection; the empty tag stands for the system language.
     */
    static final String[] TAGS = new String[]{"", "ru", "en", "zh", "ar", "fa"};
    static String effective(Context context) {
        String tag = VpnSettings.prefs(context).getString("language", "");
        if (tag.isEmpty()) return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return tag;
    }
    /**
     * Locale.ROOT keeps the upper-casing independent of the current default locale.
     */
    static String code(Context context) { return effective(context).toUpperCase(Locale.ROOT); }
    static String name(Context context) {
        String tag = VpnSettings.prefs(context).getString("language", "");
        if (tag.isEmpty()) return context.getString(R.string.system_language);
        switch (tag) {
            // Each language is named in its own script; an unknown stored tag is shown as the raw
            // tag.
            case "ru": return "Русский"; case "en": return "English";
            case "zh": return "简体中文"; case "ar": return "العربية";
            case "fa": return "فارسی"; default: return tag;
        }
    }
    static Context context(Context base) {
        String tag = VpnSettings.prefs(base).getString("language", "");
        if (tag.isEmpty()) return base;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        Locale locale = Locale.forLanguageTag(tag);
        configuration.setLocale(locale);
        // Setting the layout direction from the locale gives right-to-left layouts for ar and fa.
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }
}
