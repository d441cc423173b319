/*
 * Keeps the SMS company's gateway settings as strings in private shared preferences and posts
 * customer texts to the gateway as JSON. ready and webAllowed answer from the stored values. send
 * builds its request from them and records the outcome under last_error, which lastError reads
 * back. sendSub turns the stored SIM choice into a subscription id. send blocks on the network, so
 * callers must keep it off the main thread.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;

import org.json.JSONObject;

/**
 * Sends customer SMS through the SMS company's gateway, under the shop's own sender ID.
 * The settings are kept for the SMS setup screen in "sms_gateway": provider, url, api_key,
 * partner_id, username, password, sender, web_allowed ("1"/"0") and sim (a subscription id,
 * "" for the default SIM).
 */
public class SmsGateway {

    /**
     * Preferences file name; every key here, last_error included, lives in it.
     */
    private static final String PREFS = "sms_gateway";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void set(Context c, String key, String value) {
        // A null value is stored as "", so get never has to tell a missing key from a cleared one.
        prefs(c).edit().putString(key, value == null ? "" : value).apply();
    }

    /** The stored value, "" when there is none. */
    public static String get(Context c, String key) {
        return prefs(c).getString(key, "");
    }

    /** The gateway is used once its address, API key and sender name are all set. */
    public static boolean ready(Context context) {
        return !get(context, "url").isEmpty() && !get(context, "api_key").isEmpty()
                && !sender(context).isEmpty();
    }

    /** The website's sender ID may be used unless the shop turned it off. */
    public static boolean webAllowed(Context context) {
        // An unset key reads as "", which is not "0", so the website's sender ID stays allowed
        // until the shop stores "0".
        return !"0".equals(get(context, "web_allowed"));
    }

    public static String sender(Context context) {
        return get(context, "sender");
    }

    /**
     * Posts the SMS to {url}/sms/send and waits for the answer, so it must not run on the main
     * thread. True when the company took it; otherwise lastError holds its error text.
     */
    public static boolean send(Context context, String phone, String text) {
        try {
            JSONObject body = new JSONObject()
                    .put("api_key", get(context, "api_key"))
                    .put("partner_id", get(context, "partner_id"))
                    .put("username", get(context, "username"))
                    .put("password", get(context, "password"))
                    .put("sender", sender(context))
                    .put("to", phone)
                    .put("message", text);
            String url = get(context, "url");
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            Object[] r = ServerSync.send(AnyNet.open(new URL(url + "/sms/send")), body, "");
            int code = (Integer) r[0];
            String reply = (String) r[1];
            JSONObject answer = null;
            // A reply that is not JSON leaves answer null; the raw reply text then becomes the
            // error below.
            try { answer = new JSONObject(reply); } catch (Exception ignored) { }
            if (code == 200 && answer != null && answer.optBoolean("ok", false)) {
                setError(context, "");
                return true;
            }
            // The company's own words when it gave any, else the HTTP status.
            String error = answer == null ? reply.trim() : answer.optString("error", "").trim();
            // An empty error becomes the status instead, e.g. a 500 with {"ok":false} is stored as
            // "HTTP 500".
            setError(context, error.isEmpty() ? "HTTP " + code : error);
            return false;
        } catch (Exception e) {
            // A failure before any reply, such as an unset url making new URL throw, is stored by
            // its message, or by its class name when it has none.
            setError(context, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            return false;
        }
    }

    /** The error text of the last failed send, "" after a good one. */
    public static String lastError(Context context) {
        return get(context, "last_error");
    }

    /** The subscription id to send SIM messages from, or -1 for the phone's default SIM. */
    public static int sendSub(Context context) {
        try {
            String sim = get(context, "sim");
            // A stored value that is not a number also falls back to -1 through the catch.
            return sim.isEmpty() ? -1 : Integer.parseInt(sim);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void setError(Context context, String error) {
        prefs(context).edit().putString("last_error", error).apply();
    }
}
