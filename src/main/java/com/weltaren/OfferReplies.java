package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-offer customer SMS texts, stored under the offer CODE. An empty text means
 * the general "bundle delivered" message is used.
 */
public final class OfferReplies {

    /** Stored value meaning "no customer SMS for this offer". */
    public static final String OFF = "__OFF__";

    private OfferReplies() { }

    private static SharedPreferences replyPrefs(Context context) {
        return context.getSharedPreferences("offer_replies", Context.MODE_PRIVATE);
    }

    /** The template to use, or null if the general delivered template applies. */
    public static String get(Context context, String code) {
        if (context == null || code == null || code.isEmpty()) return null;
        String value = replyPrefs(context).getString(code, null);
        // A whitespace-only value counts as unset.
        return (value == null || value.trim().isEmpty()) ? null : value;
    }

    public static void set(Context context, String code, String template) {
        if (context == null || code == null || code.isEmpty()) return;
        // A blank template removes the entry so that get() returns null. Other templates are
        // stored trimmed.
        if (template == null || template.trim().isEmpty()) {
            replyPrefs(context).edit().remove(code).apply();
        } else {
            replyPrefs(context).edit().putString(code, template.trim()).apply();
        }
    }

    public static String label(Context context, String code) {
        String template = get(context, code);
        if (template == null) return "Uses your general \u201cbundle delivered\u201d message";
        // get() returns OFF unchanged, so callers must compare against it themselves.
        if (OFF.equals(template)) return "No SMS for this offer";
        // For example, a 100-character template shows its first 70 characters followed by an
        // ellipsis.
        return template.length() > 70 ? template.substring(0, 70) + "\u2026" : template;
    }
}
