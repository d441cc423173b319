/*
 * Builds a JSON report of the shop's reply wording (the auto-reply flag, every reply template,
 * every string stored in the "offer_replies" preferences, plus what Lang.report adds), and applies
 * such a report received from elsewhere. report hashes the built JSON and withholds it when the
 * same hash went out less than six hours ago. The caller must call sent after delivering a report,
 * because that is what records the hash and time used for skipping. apply writes incoming items
 * through DatabaseHelper, AppPrefs, Lang, Rating, CustomerAsk and OfferReplies, then clears the
 * stored hash so the next report is not held back.
 */
package com.weltaren;

import android.content.SharedPreferences;

/**
 * Shares auto-reply wording across a shop's phones - message templates and
 * package offer replies (automatic replies on/off follows too). Each phone
 * remembers what it last sent, so an unchanged report is skipped for six hours.
 */
public final class RepliesSync {
    private RepliesSync() {}

    private static final String PREFS = "replies_sync";

    /** Current wording report, or null when it matches what was last sent. */
    public static org.json.JSONObject report(android.content.Context ctx) {
        try {
            org.json.JSONObject out = build(ctx);
            // The hash is the hex form of String.hashCode over the whole JSON text, so a change in
            // any field's value changes the text that is hashed.
            String hash = Integer.toHexString(out.toString().hashCode());
            SharedPreferences p = p(ctx);
            // Both conditions must hold to skip: an identical hash sent 7 hours ago is sent again,
            // since 6 * 3600000 is 21,600,000 ms.
            if (hash.equals(p.getString("sent_hash", "")) && System.currentTimeMillis() - p.getLong("sent_at", 0) < 6 * 3600000L) {
                return null;
            }
            // The hash is added after hashing, so it is not part of its own input; sent reads it
            // back from this field.
            out.put("hash", hash);
            return out;
        } catch (Exception e) {
            // A failure while building also returns null, which the caller sees the same way as an
            // unchanged report.
            return null;
        }
    }

    /**
     * A null report is ignored; otherwise its hash and the current time become the baseline for
     * the six-hour skip.
     */
    public static void sent(android.content.Context ctx, org.json.JSONObject report) {
        if (report == null) return;
        p(ctx).edit().putString("sent_hash", report.optString("hash"))
                .putLong("sent_at", System.currentTimeMillis()).apply();
    }

    /** Apply the shop's wording (any subset); returns how many items were set. */
    public static int apply(android.content.Context ctx, org.json.JSONObject t) {
        // Counts only saved templates and offer keys; the auto, language, rate and ai settings add
        // nothing.
        int n = 0;
        try {
            DatabaseHelper db = new DatabaseHelper(ctx);
            if (t.has("auto")) AppPrefs.setAutoReplies(ctx, t.optBoolean("auto", true));
            org.json.JSONArray templates = t.optJSONArray("templates");
            if (templates != null) {
                java.util.List<ReplyTemplate> cur = db.replyTemplates();
                for (int i = 0; i < templates.length(); i++) {
                    org.json.JSONObject o = templates.optJSONObject(i);
                    if (o == null) continue;
                    String key = o.optString("key");
                    String msg = o.optString("message", "").trim();
                    // A template is skipped when its key is empty or its trimmed message is under
                    // 3 or over 600 characters.
                    if (key.isEmpty() || msg.length() < 3 || msg.length() > 600) continue;
                    String title = key;
                    // The incoming title is ignored: the local title of the last template with the
                    // same key is kept, or the key when none exists.
                    for (ReplyTemplate rt : cur) if (key.equals(rt.key) && rt.title != null) title = rt.title;
                    db.saveReplyTemplate(new ReplyTemplate(key, title, msg, o.optBoolean("enabled", true)));
                    n++;
                }
            }
            // Language wording settings.
            Lang.apply(ctx, t);
            // Shop-rating feature flag.
            if (t.has("rate")) Rating.setOn(ctx, t.optBoolean("rate"));
            if (t.has("ai")) CustomerAsk.setOn(ctx, t.optBoolean("ai")); // AI reply flag
            org.json.JSONObject offers = t.optJSONObject("offers");
            if (offers != null) {
                java.util.Iterator<String> keys = offers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A JSON null or a blank message is passed on as null rather than as text.
                    String msg = offers.isNull(key) ? null : offers.optString(key, null);
                    OfferReplies.set(ctx, key, msg == null || msg.trim().isEmpty() ? null : msg);
                    n++;
                }
            }
            // Clearing the stored hash lets the next report go out even if nothing changed within
            // six hours.
            p(ctx).edit().remove("sent_hash").apply();
        } catch (Exception ignored) {
        }
        // If an exception stops the loop midway, earlier items stay applied and the count reached
        // so far is returned.
        return n;
    }

    static org.json.JSONObject build(android.content.Context ctx) throws Exception {
        org.json.JSONObject o = new org.json.JSONObject();
        o.put("auto", AppPrefs.autoReplies(ctx));
        DatabaseHelper db = new DatabaseHelper(ctx);
        org.json.JSONArray templates = new org.json.JSONArray();
        for (ReplyTemplate rt : db.replyTemplates()) {
            // A null title falls back to the key and a null message to an empty string.
            templates.put(new org.json.JSONObject()
                    .put("key", rt.key).put("title", rt.title == null ? rt.key : rt.title)
                    .put("message", rt.message == null ? "" : rt.message).put("enabled", rt.enabled));
        }
        o.put("templates", templates);
        org.json.JSONObject offers = new org.json.JSONObject();
        SharedPreferences op = ctx.getSharedPreferences("offer_replies", android.content.Context.MODE_PRIVATE);
        // Only String values are copied; entries of other types are left out of the report.
        for (java.util.Map.Entry<String, ?> e : op.getAll().entrySet()) {
            if (e.getValue() instanceof String) offers.put(e.getKey(), (String) e.getValue());
        }
        o.put("offers", offers);
        // Language wording settings.
        Lang.report(ctx, o);
        return o;
    }

    private static SharedPreferences p(android.content.Context ctx) {
        return ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
    }
}
