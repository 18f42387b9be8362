/*
 * Works out which split-tunnel mode an install uses and which sites and app packages that mode
 * routes, reading everything from VpnSettings preferences. sites, sitesEnabled, packages and
 * excludeOzonFromTunnel all start by calling mode(), so the first of them on an install also saves
 * a mode. The two preset modes supply built-in default lists until the user stores their own.
 * LEGACY keeps the older preference keys, and FULL returns empty lists. The key helpers turn a
 * mode into the preference keys its data lives under.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SplitRoutes {

    /**
     * Values stored under "split_mode". LEGACY maps to the older unprefixed keys, and FULL makes
     * sites() and packages() return empty collections.
     */
    static final String LEGACY = "legacy";
    static final String FULL = "full";

    /**
     * Preset modes. Their strings also serve as key prefixes, as in "vpn_selected_sites" or
     * "direct_selected_packages", so changing a value would leave its stored lists under the old
     * keys.
     */
    static final String SELECTED = "vpn_selected";
    static final String EXCEPT = "direct_selected";

    /**
     * Default site list for EXCEPT mode, separated by spaces and newlines; sites() passes it to
     * VpnSettings.parseDomains only when the mode's own key is absent.
     */
    static final String DIRECT_SITES =
        "music.yandex.ru music.yandex.com music.yandex.kz music.yandex.by music.yandex.net\n" +
        "api.music.yandex.net music-storage.yandex.net passport.yandex.ru yastatic.net gosuslugi.ru mos.ru nalog.gov.ru nalog.ru sfr.gov.ru\n" +
        "sberbank.ru sberbank.com sber.ru sberbusiness.ru domclick.ru tbank.ru tinkoff.ru tinkoffbank.ru\n" +
        "alfabank.ru alfa-bank.ru vtb.ru gazprombank.ru psbank.ru raiffeisen.ru rshb.ru\n" +
        "sovcombank.ru mkb.ru open.ru akbars.ru pochtabank.ru otpbank.ru bankspb.ru\n" +
        "nspk.ru mironline.ru vpsville.ru band.link soundcheck.cc\n" +
        "vpsvillage.ru mosreg.ru pochta.ru rzd.ru mosmetro.ru cbr.ru\n" +
        "mts.ru megafon.ru beeline.ru t2.ru tele2.ru rostelecom.ru\n" +
        "gov.cn 12306.cn alipay.com tenpay.com unionpay.com icbc.com.cn abchina.com boc.cn ccb.com cmbchina.com\n" +
        "snapp.ir digikala.com bmi.ir bankmellat.ir bpi.ir tamin.ir my.gov.ir shaparak.ir\n" +
        "ozon.ru ozonbank.ru wildberries.ru wb.ru avito.ru kinopoisk.ru okko.tv ivi.ru\n";
    /**
     * Default packages for EXCEPT mode, split on whitespace in packages().
     */
    static final String DIRECT_APPS =
        "ru.yandex.music ru.rostel ru.mos.pgu ru.fns.lkfl ru.sberbankmobile com.idamob.tinkoff.android\n" +
        "ru.alfabank.mobile.android ru.vtb24.mobilebank.android ru.gazprombank.android.mobilebank.app\n" +
        "ru.psbank.android.ib ru.raiffeisennews ru.sovcomcard.halva.v1\n" +
        "ru.ozon.app.android com.wildberries.ru com.avito.android ru.russianpost.client.android\n" +
        "ru.kinopoisk ru.mts.mymts ru.megafon.mlk ru.beeline.services ru.tele2.mytele2\n";
    /**
     * Package checked by excludeOzonFromTunnel; it is also listed in DIRECT_APPS.
     */
    static final String OZON = "ru.ozon.app.android";

    /**
     * Default site list for SELECTED mode.
     */
    static final String VPN_SITES =
        "discord.com discordapp.com discordapp.net discord.gg discord.media discordcdn.com\n" +
        "anthropic.com claude.ai claude.com claudeusercontent.com claude.site\n" +
        "telegram.org telegram.me telegram.dog t.me telegra.ph telesco.pe\n" +
        "whatsapp.com whatsapp.net wa.me signal.org signal.art signal.group signal.me\n" +
        "messenger.com facebook.com fb.com fb.me fbcdn.net fbsbx.com instagram.com cdninstagram.com threads.net threads.com\n" +
        "x.com twitter.com t.co twimg.com tweetdeck.com bsky.app bsky.social bsky.network\n" +
        "reddit.com redd.it redditmedia.com redditstatic.com redditspace.com\n" +
        "youtube.com youtu.be googlevideo.com ytimg.com youtube-nocookie.com ggpht.com\n" +
        "google.com googleapis.com gstatic.com googleusercontent.com gmail.com googlemail.com\n" +
        "android.com gvt1.com gvt2.com googleblog.com blogger.com blogspot.com\n" +
        "openai.com chatgpt.com oaistatic.com oaiusercontent.com sora.com\n" +
        "perplexity.ai pplx.ai poe.com quora.com huggingface.co hf.co cohere.com grok.com x.ai\n" +
        "wikipedia.org wikimedia.org wikidata.org wiktionary.org archive.org web.archive.org\n" +
        "proton.me protonmail.com protonmail.ch protonvpn.com tutanota.com tuta.com\n" +
        "github.com github.io githubassets.com githubusercontent.com githubcopilot.com npmjs.com npmjs.org gitlab.com\n" +
        "linkedin.com licdn.com medium.com substack.com substackcdn.com patreon.com\n" +
        "slack.com slack-edge.com slack-files.com notion.so notion.site notion.com figma.com\n" +
        "dropbox.com dropboxapi.com dropboxstatic.com dropboxusercontent.com onedrive.live.com 1drv.ms\n" +
        "spotify.com scdn.co spotifycdn.com soundcloud.com sndcdn.com deezer.com\n" +
        "twitch.tv ttvnw.net jtvnw.net vimeo.com vimeocdn.com dailymotion.com dmcdn.net\n" +
        "netflix.com nflxvideo.net nflximg.net nflxso.net nflxext.com disneyplus.com\n" +
        "tiktok.com tiktokcdn.com tiktokv.com snapchat.com sc-cdn.net pinterest.com pinimg.com tumblr.com\n" +
        "line.me line-scdn.net viber.com viber.net element.io matrix.org zoom.us zoom.com\n" +
        "nytimes.com bbc.com bbc.co.uk bbci.co.uk dw.com rferl.org svoboda.org meduza.io\n" +
        "themoscowtimes.com reuters.com theguardian.com voanews.com currenttime.tv\n" +
        "torproject.org duckduckgo.com brave.com soundofhope.org radiofarda.com\n" +
        "midjourney.com runwayml.com suno.com udio.com elevenlabs.io character.ai c.ai\n" +
        "cursor.com cursor.sh copilot.microsoft.com designer.microsoft.com copilot.cloud.microsoft\n" +
        "canva.com adobe.com behance.net dribbble.com\n" +
        "roblox.com rbxcdn.com steamcommunity.com steampowered.com steamstatic.com epicgames.com\n" +
        "mastodon.social discordstatus.com weverse.io\n" +
        "coursera.org edx.org khanacademy.org duolingo.com ted.com\n" +
        "nyti.ms economist.com ft.com washpost.com washingtonpost.com\n" +
        "radiozamaneh.com iranintl.com rfa.org voachinese.com persianvoa.com\n";

    /**
     * Default packages for SELECTED mode.
     */
    static final String VPN_APPS =
        "com.discord com.anthropic.claude com.openai.chatgpt ai.perplexity.app.android\n" +
        "org.telegram.messenger org.telegram.messenger.web org.thunderdog.challegram\n" +
        "com.whatsapp com.whatsapp.w4b org.thoughtcrime.securesms com.viber.voip jp.naver.line.android\n" +
        "com.facebook.katana com.facebook.lite com.facebook.orca com.instagram.android com.instagram.barcelona\n" +
        "com.twitter.android xyz.blueskyweb.app com.reddit.frontpage com.linkedin.android com.pinterest\n" +
        "com.google.android.youtube com.google.android.apps.youtube.music com.google.android.gm\n" +
        "com.google.android.apps.docs com.google.android.apps.maps com.google.android.apps.photos\n" +
        "com.google.android.apps.translate com.google.android.apps.bard com.google.android.apps.meetings\n" +
        "com.spotify.music com.soundcloud.android tv.twitch.android.app com.netflix.mediaclient\n" +
        "com.zhiliaoapp.musically com.snapchat.android com.tumblr com.vimeo.android.videoapp\n" +
        "com.github.android com.Slack notion.id com.dropbox.android ch.protonmail.android\n" +
        "com.microsoft.copilot com.canva.editor com.roblox.client com.valvesoftware.android.steam.community\n" +
        "org.wikipedia im.vector.app us.zoom.videomeetings com.medium.reader\n";

    static final int LIMIT = 1024;

    /**
     * Returns the saved mode, or derives one on the first call. SELECTED is chosen only when none
     * of the four checked keys exist and SecureStore holds nothing, which marks an install with no
     * earlier state. Any of them present gives LEGACY. For example, an install with only
     * "intro_seen" set becomes LEGACY. The result is saved so it stays fixed even after those keys
     * appear later.
     */
    static synchronized String mode(Context c) {
        SharedPreferences p = VpnSettings.prefs(c);
        String stored = p.getString("split_mode", null);
        if (stored != null) return stored;
        String derived =
            !p.contains("app_mode") &&
            !p.contains("direct_domains") &&
            !p.contains("protocol") &&
            !p.contains("intro_seen") &&
            !SecureStore.hasStored(c)
                ? SELECTED
                : LEGACY;
        // apply() writes to disk asynchronously but updates the in-memory preferences at once.
        // Together with the method being synchronized, this means a second caller reads the stored
        // value instead of deriving the mode again.
        p.edit().putString("split_mode", derived).apply();
        return derived;
    }

    // With selected-app split, Ozon is excluded unless it is in the chosen packages.
    // Otherwise it is excluded only for legacy installs with no app or domain settings.
    static boolean excludeOzonFromTunnel(Context c, boolean selectedSplit,
                                         Set<String> packages) {
        if (selectedSplit) return !packages.contains(OZON);
        SharedPreferences p = VpnSettings.prefs(c);
        // Reaching here calls mode(), which may save a derived mode as a side effect.
        return LEGACY.equals(mode(c)) &&
            !p.contains("app_mode") &&
            !p.contains("apps") &&
            !p.contains("direct_domains") &&
            !p.contains("disabled_domains");
    }

    /**
     * True only for the two modes that have built-in defaults and their own "_sites_enabled" flag.
     */
    static boolean preset(String mode) {
        return SELECTED.equals(mode) || EXCEPT.equals(mode);
    }

    static List<String> sites(Context c) {
        String mode = mode(c);
        if (FULL.equals(mode)) return new ArrayList<>();
        // LEGACY gets an empty default, so it yields no sites until "direct_domains" has been
        // stored.
        String presetValue = SELECTED.equals(mode) ? VPN_SITES : EXCEPT.equals(mode) ? DIRECT_SITES : "";
        // A stored value replaces the preset entirely; the preset is used only while the key is
        // missing.
        return VpnSettings.parseDomains(VpnSettings.prefs(c).getString(sitesKey(mode), presetValue));
    }

    static boolean sitesEnabled(Context c) {
        String mode = mode(c);
        // LEGACY and FULL always report true. Preset modes read a flag such as
        // "vpn_selected_sites_enabled", which defaults to true.
        return !preset(mode) || VpnSettings.prefs(c).getBoolean(mode + "_sites_enabled", true);
    }

    /**
     * LEGACY keeps "direct_domains"; any other mode gets a prefixed key, so FULL maps to
     * "full_sites".
     */
    static String sitesKey(String mode) {
        return LEGACY.equals(mode) ? "direct_domains" : mode + "_sites";
    }

    static String disabledKey(String mode) {
        return LEGACY.equals(mode) ? "disabled_domains" : mode + "_disabled";
    }

    /**
     * Unlike sitesKey, this uses preset(), so FULL shares the plain "apps" key with LEGACY.
     */
    static String appsKey(String mode) {
        return preset(mode) ? mode + "_packages" : "apps";
    }

    static Set<String> packages(Context c) {
        String mode = mode(c);
        if (FULL.equals(mode)) return Collections.emptySet();
        String presetValue = SELECTED.equals(mode) ? VPN_APPS : EXCEPT.equals(mode) ? DIRECT_APPS : "";
        HashSet<String> defaults = new HashSet<>();
        // Trimming first stops leading or trailing whitespace from producing an empty package
        // name, and \\s+ also splits on the newlines between rows.
        if (!presetValue.isEmpty()) Collections.addAll(defaults, presetValue.trim().split("\\s+"));
        // Copies the result so callers can change their set without touching the one
        // SharedPreferences returned.
        return new HashSet<>(VpnSettings.prefs(c).getStringSet(appsKey(mode), defaults));
    }
}
