/*
 * Decides whether a customer's incoming SMS gets an automatic answer and, if so, fetches a reply
 * from the server on a background thread and texts it back. The checks in handle run in a fixed
 * order: the on switch, the number format, the text length and topic, an order from that number in
 * the last 60 days, the blacklist, and then the daily caps. Caps are counted in the "customer_ask"
 * preferences only after every earlier check passes.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Answers customers' SMS questions about offers, prices and payments through the server. */
public final class CustomerAsk {

    private CustomerAsk() {}

    private static SharedPreferences customerAskPrefs(Context c) {
        return c.getSharedPreferences("customer_ask", Context.MODE_PRIVATE);
    }

    public static boolean on(Context c) { return customerAskPrefs(c).getBoolean("on", false); }
    public static void setOn(Context c, boolean yes) {
        customerAskPrefs(c).edit().putBoolean("on", yes).apply();
    }

    private static final String TOPIC =
            ".*(bundle|bando|data|gb|mb|sms|min|dakika|bei|price|cost|ngapi|offer|ofa|"
                    + "sija|haija|bado|not received|received|pata|refund|rudish|till|paybill|"
                    + "lipa|pay|mpesa|m-pesa|nimetuma|sent|send|tuma|\\?).*";

    /** Returns true if a reply is being sent or the sender is blocked; false otherwise. */
    public static boolean handle(Context c, String phone, String text) {
        if (!on(c) || text == null) return false;
        phone = MpesaParser.normalizePhone(phone);
        // After normalizing, only ten-digit numbers starting 07 or 01 pass, such as 0712345678.
        if (!phone.matches("0[17]\\d{8}")) return false;
        text = text.trim();
        if (text.length() < 2 || text.length() > 300) return false;
        // The match must cover the whole text, so any message containing one of these words or a
        // question mark qualifies, while a text with a line break fails because . does not match
        // newlines.
        if (!text.toLowerCase(Locale.US).matches(TOPIC)) return false; // not an offer/pay question
        // only answer numbers with an app order in the last 60 days
        if (new DatabaseHelper(c).ordersForPhoneSince(phone,
                System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000) < 1) return false;
        // Returning true lets the caller treat the blocked message as handled.
        if (Blacklist.isBlocked(c, phone)) return true;        // blocked sender — stay silent
        // per-phone and overall daily caps
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        SharedPreferences p = customerAskPrefs(c);
        // A stored day that differs from today makes the count read as 0, so counts restart each
        // day.
        int nPhone = day.equals(p.getString("d_" + phone, "")) ? p.getInt("n_" + phone, 0) : 0;
        int nAll   = day.equals(p.getString("day", "")) ? p.getInt("all", 0) : 0;
        // The limits are 3 replies per phone and 60 in total per day.
        if (nPhone >= 3 || nAll >= 60) return false;
        p.edit().putString("d_" + phone, day).putInt("n_" + phone, nPhone + 1)
                .putString("day", day).putInt("all", nAll + 1).apply();

        Context app = c.getApplicationContext();
        String to = phone;
        String question = text;
        // The method returns true before the server answers, and a failed call or empty reply
        // sends nothing but still counts against the caps.
        new Thread(() -> {
            try {
                JSONObject req = new JSONObject()
                        .put("phone", to).put("text", question)
                        .put("lang", Lang.isSw(app, to) ? "sw" : "en");
                JSONObject r = ServerSync.callApi(app, "/api/ask.php", req);
                String reply = r == null ? "" : r.optString("reply", "").trim();
                if (!reply.isEmpty()) {
                    CustomerSms.sendText(app, to, reply, "ai_answer");
                    new DatabaseHelper(app).addLog("AI answered " + to + ": "
                            + (reply.length() > 80 ? reply.substring(0, 80) + "…" : reply));
                }
            } catch (Exception ignored) { /* stay silent on network failure */ }
        }, "ai-answer").start();
        return true;
    }
}
