/*
 * Handles all traffic with the shop's website along one path: public calls build a JSON body, api
 * wraps post, post picks a network route through AnyNet, and send makes the single HTTP POST and
 * reads the reply. The token that signIn saves goes with every later request and is what connected
 * checks. Background work runs on new threads: alert fires once and forgets, and kick runs sync in
 * a loop that the static flags keep to one thread at a time.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Talks to the shop's website: alerts, sync, server SMS and API calls.
 *
 * Every call is a JSON POST to the website's address (setting "url" in the "server_sync" prefs,
 * "https://shop.example" unless set) with the token the website gave at sign-in. Requests go
 * through AnyNet, so they still work on a Wi-Fi that has no internet.
 */
public class ServerSync {

    private static final String PREFS = "server_sync";
    /** Set while a sync thread runs; again asks it for one more round, with the latest app. */
    private static boolean syncing;
    private static boolean again;
    /**
     * The application context from the latest kick, which the loop reads at the start of each
     * round; it and the two flags change only under the class lock.
     */
    private static Context syncApp;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Tells the website about something the shop should see. Never blocks: it is called from receivers. */
    public static void alert(Context context, String kind, String text) {
        // The application context outlives the caller, which may be a short-lived receiver.
        final Context app = context.getApplicationContext();
        // Before sign-in the alert is dropped, not queued.
        if (!connected(app)) return;
        new Thread(() -> {
            try {
                api(app, "/api/alert.php", new JSONObject().put("kind", kind).put("text", text)
                        .put("at", System.currentTimeMillis()));
            } catch (Exception ignored) { /* an alert is never worth more than one try */ }
        }, "server-alert").start();
    }

    /** A sync soon, in the background. A kick during a sync runs one more after it. */
    public static void kick(Context context) {
        // Whether a thread exists is decided under the class lock, so two kicks at the same time
        // start at most one thread.
        synchronized (ServerSync.class) {
            syncApp = context.getApplicationContext();
            if (syncing) {
                again = true;
                return;
            }
            // syncing is set before the thread starts, so a kick that arrives in between only sets
            // again.
            syncing = true;
        }
        new Thread(() -> {
            boolean more = true;
            while (more) {
                Context c;
                synchronized (ServerSync.class) {
                    c = syncApp;
                    // Cleared before the round so a kick during it is not lost; three kicks during
                    // one round still cause only one more round.
                    again = false;
                }
                // A failing sync stops neither the loop nor the thread, and its result is not used
                // here.
                try { sync(c); } catch (Throwable ignored) { }
                synchronized (ServerSync.class) {
                    more = again;
                    // syncing is cleared in the same locked step that reads again. A later kick
                    // either sees syncing false and starts a new thread, or sets again before this
                    // check.
                    if (!more) syncing = false;
                }
            }
        }, "server-sync").start();
    }

    /** True once the shop is signed in on the website. */
    public static boolean connected(Context context) {
        // The token alone decides this; signIn stores one only after a 200 reply with ok and a
        // non-empty token.
        return !prefs(context).getString("token", "").isEmpty();
    }

    /** The shop's code on the website, "" before sign-in. */
    public static String shopCode(Context context) {
        return prefs(context).getString("code", "");
    }

    /** Remote switch from the last sync: no backup offers when a daily limit is hit. */
    public static boolean noFallback(Context context) {
        return prefs(context).getBoolean("no_fallback", false);
    }

    /** From the last sync: the website's own Sender ID can send the shop's SMS. */
    public static boolean senderIdReady(Context context) {
        return prefs(context).getBoolean("sender_id_ready", false);
    }

    /** Sends one SMS through the website's Sender ID. Blocks until the website answers. */
    public static boolean sendSmsViaServer(Context context, String phone, String text) {
        try {
            Object[] r = api(context, "/api/sms.php", new JSONObject().put("to", phone).put("message", text));
            // Needs both HTTP 200 and ok true; a website that cannot be reached gives false.
            return (Integer) r[0] == 200 && ((JSONObject) r[1]).optBoolean("ok");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * POSTs the JSON to the path and returns {Integer HTTP status, JSONObject body}. A body that
     * is not JSON comes back as an empty object. Throws when the website cannot be reached.
     */
    public static Object[] api(Context context, String path, JSONObject body) throws Exception {
        Object[] r = post(context, path, body == null ? new JSONObject() : body);
        JSONObject json;
        // An empty reply or an HTML error page becomes {}, so callers read it with opt methods and
        // never get a null body.
        try { json = new JSONObject((String) r[1]); }
        catch (Exception e) { json = new JSONObject(); }
        return new Object[]{r[0], json};
    }

    /** The body of a 200 answer, or null for any other status. */
    public static JSONObject callApi(Context context, String path, JSONObject body) throws Exception {
        Object[] r = api(context, path, body);
        // A website that answers with a status other than 200 gives null, while api would still
        // return its body.
        return (Integer) r[0] == 200 ? (JSONObject) r[1] : null;
    }

    /** Signs the shop in on the website. Returns null when it worked, else the reason to show. */
    public static String signIn(Context context, String code, String pin) {
        try {
            Object[] r = api(context, "/api/login.php", new JSONObject().put("shop", code).put("pin", pin));
            JSONObject j = (JSONObject) r[1];
            // Shows the website's own error text when it sends one; otherwise the status, such as
            // 401, is put into the default message.
            if ((Integer) r[0] != 200 || !j.optBoolean("ok") || j.optString("token").isEmpty())
                return j.optString("error", "The website did not accept it (HTTP " + r[0] + ")");
            // The website's spelling of the code is kept, e.g. "DEMO01" for "demo01".
            String shop = j.optString("shop", code);
            prefs(context).edit().putString("code", shop).putString("token", j.optString("token")).apply();
            // ShopAccount gets the same code and marks this phone signed in, and the name the
            // website sends is stored as the agent name.
            ShopAccount.signIn(context, shop, true);
            AppPrefs.setAgentName(context, j.optString("name"));
        } catch (Exception e) {
            return "Could not reach the website – check the internet and try again";
        }
        // Outside the try, so only a successful sign-in starts the first sync.
        kick(context);
        return null;
    }

    /**
     * One sync: sends the reply wording when it changed and the shared fraud list's hash, then
     * applies what comes back (wording, a new fraud list, pay details, remote switches) and
     * offers waiting orders to other phones. False when the website could not be reached.
     */
    static boolean sync(Context c) {
        if (!connected(c)) return false;
        try {
            // report is null when the reply wording has not changed, and then no replies key is
            // sent.
            JSONObject report = RepliesSync.report(c);
            JSONObject req = new JSONObject().put("fraud_hash", SharedFraud.hash(c));
            if (report != null) req.put("replies", report);
            Object[] r = api(c, "/api/sync.php", req);
            JSONObject j = (JSONObject) r[1];
            if ((Integer) r[0] != 200 || !j.optBoolean("ok")) return false;
            // The report is marked sent only after a 200 reply with ok, so a failed round sends it
            // again next time.
            RepliesSync.sent(c, report);
            if (j.optJSONObject("replies") != null) RepliesSync.apply(c, j.optJSONObject("replies"));
            // Passed null when the reply carries no fraud object.
            SharedFraud.save(c, j.optJSONObject("fraud"));
            if (j.optJSONObject("pay") != null) AppExtras.applyPayDetails(c, j.optJSONObject("pay"));
            JSONObject sw = j.optJSONObject("switches");
            // Both switches are rewritten every round, so a missing switches object or key turns
            // them off.
            prefs(c).edit().putBoolean("no_fallback", sw != null && sw.optBoolean("no_fallback"))
                    .putBoolean("sender_id_ready", j.optBoolean("sender_id_ready")).apply();
        } catch (Exception e) {
            return false;
        }
        // Outside the try, so an error from it is not turned into false.
        GiveBack.maybe(c);
        return true;
    }

    /**
     * Returns {Integer status, String body}. AnyNet.open takes the cell network while its window
     * is open; if that fails the window closes and the default route is tried. If the default
     * route fails on a Wi-Fi, the cell network is tried once and, when it works, opens the window.
     */
    private static Object[] post(Context c, String path, JSONObject body) throws IOException {
        URL url = new URL(prefs(c).getString("url", "https://shop.example") + path);
        boolean viaCell = AnyNet.onCell();
        try {
            return send(AnyNet.open(url), body, token(c));
        } catch (IOException e) {
            if (viaCell) {
                AnyNet.cellFailed();
                return send(AnyNet.open(url), body, token(c));
            }
            // A retry is made only when the default route is Wi-Fi and a cellular network is
            // available; otherwise the first error is rethrown.
            Network cell = AnyNet.defaultIsWifi(c) ? AnyNet.cellular(c) : null;
            if (cell == null) throw e;
            Object[] r = send((HttpURLConnection) cell.openConnection(url), body, token(c));
            // An HTTP error status still counts as working, because send returned a reply.
            AnyNet.cellWorked();
            return r;
        }
    }

    private static String token(Context c) {
        return prefs(c).getString("token", "");
    }

    /** POSTs the JSON on the connection, with the bearer token unless it is "". Returns {Integer status, String body}. */
    static Object[] send(HttpURLConnection con, JSONObject body, String token) throws IOException {
        try {
            // 15 s to connect and 30 s to read, so a silent network fails the call instead of
            // holding the thread.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Before sign-in the token is "", so the sign-in call goes out without an
            // Authorization header.
            if (!token.isEmpty()) con.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            // A status of 400 or more is read from the error stream, so the website's JSON error
            // text still reaches the caller; a null stream gives an empty body.
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    byte[] b = new byte[4096];
                    for (int n; (n = i.read(b)) > 0; ) text.write(b, 0, n);
                }
            }
            return new Object[]{status, text.toString("UTF-8")};
        } finally {
            // Always disconnects, even when writing or reading throws; the IOException still
            // reaches post.
            con.disconnect();
        }
    }
}
