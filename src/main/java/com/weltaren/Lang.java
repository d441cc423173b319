package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Language of the messages sent to customers.
 *
 * How it works:
 *   - The shop's chosen language comes from the website and becomes the
 *     DEFAULT for every customer.
 *   - A customer who texts SW (or KISWAHILI / SWAHILI) gets Swahili
 *     messages; a customer who texts EN (or ENGLISH / KIINGEREZA) gets
 *     English regardless of the default.
 *   - Messages the shop does not customise fall back to the built-in Swahili
 *     text below.
 *   - Customised wording comes from the website too, with the
 *     {placeholders} in place.
 */
public final class Lang {

    private Lang() { }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("lang", Context.MODE_PRIVATE);
    }

    /**
     * Built-in Swahili text for each message key. Used while the shop has not
     * customised that message.
     */
    static final String[][] SW = {
        {"payment_received", "Habari {name}, KES {amount} imepokelewa (M-Pesa {receipt}). {offer} yako inatumwa kwa {phone}. {shop}"},
        {"bundle_delivered", "Habari {name}, {offer} imetumwa kwa {phone}. {deal} Nunua tena leo kwa {payto}. Asante, {shop}!"},
        {"unmatched_amount", "Habari {name}, KES {amount} imepokelewa (M-Pesa {receipt}) lakini hakuna ofa ya bei hiyo. Piga {care} tukusaidie. {shop}"},
        {"offer_unavailable", "Habari {name}, {offer} haipatikani sasa. KES {amount} yako iko salama - piga {care} tukusaidie. {shop}"},
        {"worker_paused", "Habari {name}, KES {amount} imepokelewa (M-Pesa {receipt}). {offer} yako itatumwa kwa {phone} hivi karibuni. {shop}"},
        {"failed_transaction", "Habari {name}, hatukuweza kutuma {offer} kwa {phone}. KES {amount} yako (M-Pesa {receipt}) iko salama - piga {care}. {shop}"},
        {"insufficient_token", "Habari {name}, KES {amount} imepokelewa (M-Pesa {receipt}). {offer} yako itatumwa kwa {phone} hivi karibuni. {shop}"},
        {"daily_limit_tomorrow", "Habari {name}, {phone} tayari imepata ofa ya Bingwa leo. KES {amount} yako iko salama: {offer} itatumwa baada ya saa sita usiku. {shop}"},
        {"daily_limit_refund", "Habari {name}, {phone} tayari imepata ofa ya Bingwa leo, kwa hivyo {offer} haikutumwa. KES {amount} yako iko salama - piga {care}. {shop}"},
        {"daily_limit_fallback", "Habari {name}, {phone} tayari imepata ofa ya Bingwa leo, kwa hivyo tumekutumia {offer} badala yake. {shop}"},
    };

    /** The built-in Swahili text for a message key (no shop override). */
    public static String swDefault(String key) {
        // Returns null for an unknown key. text() then returns null too.
        for (String[] s : SW) if (s[0].equals(key)) return s[1];
        return null;
    }

    /** The shop-wide default language: "sw" or "en". */
    public static String shopDefault(Context ctx) {
        // "en" when the website has never set a default.
        return prefs(ctx).getString("default", "en");
    }

    /** True if this customer gets Swahili messages. */
    public static boolean isSw(Context ctx, String phone) {
        String p = MpesaParser.normalizePhone(phone);
        // Keyed by normalised phone. An empty value means this customer follows the shop default.
        String forced = prefs(ctx).getString("c_" + p, "");
        if (forced.isEmpty()) return "sw".equals(shopDefault(ctx));
        return "sw".equals(forced);
    }

    /** The customised Swahili text for a key, or the built-in default. */
    public static String text(Context ctx, String key) {
        String custom = prefs(ctx).getString("sw_" + key, "");
        return custom.isEmpty() ? swDefault(key) : custom;
    }

    /**
     * Applies a language block such as
     * {"lang":"sw","sw":{"payment_received":"...","daily_limit_refund":"..."}}.
     * Keys are added and REMOVED both ways, so a message reverted to default on
     * the website goes back to the built-in wording here too.
     */
    public static void apply(Context ctx, JSONObject lang) {
        SharedPreferences.Editor ed = prefs(ctx).edit();
        String def = lang.optString("lang", "");
        // Any other value leaves the stored default unchanged.
        if (def.equals("sw") || def.equals("en")) ed.putString("default", def);
        JSONObject sw = lang.optJSONObject("sw");
        // Keys missing from the block keep their stored text. Only a key sent blank or equal to
        // the default is removed.
        if (sw != null) {
            Iterator<String> it = sw.keys();
            while (it.hasNext()) {
                String k = it.next();
                String v = sw.optString(k, "").trim();
                // a value that is blank, or identical to the built-in default,
                // means "use the default": store nothing
                if (v.isEmpty() || v.equals(swDefault(k))) {
                    ed.remove("sw_" + k);
                } else if (v.length() <= 600) {    // longer texts are ignored
                    ed.putString("sw_" + k, v);
                }
            }
        }
        // One apply, so all changes from this block land together.
        ed.apply();
    }

    /**
     * Adds this phone's language settings and texts to the given JSON body.
     */
    public static void report(Context ctx, JSONObject body) throws Exception {
        body.put("lang", shopDefault(ctx));
        JSONObject sw = new JSONObject();
        // Reports the text in use, custom or built-in.
        for (String[] s : SW) sw.put(s[0], text(ctx, s[0]));
        body.put("sw", sw);
        // rating and customer-question switches
        body.put("rate", Rating.on(ctx))
            .put("ai", CustomerAsk.on(ctx));
    }

    /**
     * Customer texted SW / KISWAHILI / SWAHILI or EN / ENGLISH / KIINGEREZA:
     * remember their language. Acknowledges once per customer per day, in
     * their NEW language. Returns true if the text was a language command.
     */
    public static boolean handle(Context ctx, String phone, String body) {
        // Checked before trimming, so padded text over 12 characters is not a command. The longest
        // word, KIINGEREZA, has 10.
        if (body == null || body.length() > 12) return false;
        // e.g. "Sw." becomes "SW" and "Ki swahili" becomes "KISWAHILI".
        String txt = body.trim().toUpperCase(Locale.US).replaceAll("[^A-Z]", "");
        boolean sw = txt.equals("SW") || txt.equals("KISWAHILI") || txt.equals("SWAHILI");
        boolean en = txt.equals("EN") || txt.equals("ENGLISH") || txt.equals("KIINGEREZA");
        if (!sw && !en) return false;
        String to = MpesaParser.normalizePhone(phone);
        // After normalisation, only 10-digit numbers starting 07 or 01 are accepted.
        if (!to.matches("0[17]\\d{8}")) return false;
        // Stored even when no acknowledgement is sent.
        prefs(ctx).edit().putString("c_" + to, sw ? "sw" : "en").apply();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date());
        // The date uses the device time zone. A second switch on the same day changes the language
        // but sends no reply.
        if (!today.equals(prefs(ctx).getString("told_" + to, ""))) {
            prefs(ctx).edit().putString("told_" + to, today).apply();
            CustomerSms.sendText(ctx, to, sw
                    ? "Sawa! Tutakutumia ujumbe kwa Kiswahili. Tuma EN kwa Kiingereza. {shop}"
                    : "OK! We will text you in English. Send SW for Kiswahili. {shop}",
                    "language");
        }
        return true;
    }
}
