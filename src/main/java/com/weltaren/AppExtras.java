package com.weltaren;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small extras: app shortcuts, notification buttons, a talking cashier, a QR code,
 *  an automatic backup SIM, pay details sync, Sender ID checks and freeze reports. */
public final class AppExtras {

    private static TextToSpeech tts;
    private static boolean ttsReady = false;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static final String PREFS_NAME = "app_extras";

    private AppExtras() { }

    // ---- LONG-PRESS SHORTCUTS on the home-screen icon (SDK 25+) -------------------------------
    public static void installShortcuts(Context c) {
        if (Build.VERSION.SDK_INT < 25) return;
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            if (sm == null) return;
            List<ShortcutInfo> list = new ArrayList<>();
            list.add(shortcut(c, "run", "Run offer", "quickdial", android.R.drawable.ic_menu_send));
            // The label and icon show the state at install time. This must be called again after
            // selling is paused or resumed to keep them right.
            list.add(shortcut(c, "toggle", AppPrefs.isWorkerActive(c) ? "Pause selling" : "Resume selling",
                    "toggle_selling",
                    AppPrefs.isWorkerActive(c) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play));
            list.add(shortcut(c, "today", "Today's sales", "today", android.R.drawable.ic_menu_agenda));
            sm.setDynamicShortcuts(list);
        } catch (Exception e) {
            // shortcuts are cosmetic
        }
    }

    private static ShortcutInfo shortcut(Context c, String id, String label, String screen, int icon) {
        // ShortcutInfo rejects an intent with no action, hence ACTION_VIEW.
        Intent i = new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("open_screen", screen)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new ShortcutInfo.Builder(c, id)
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(Icon.createWithResource(c, icon))
                .setIntent(i)
                .build();
    }

    /** A pending intent that opens MainActivity on a specific screen. */
    public static PendingIntent openScreen(Context c, String screen, int requestCode) {
        Intent i = new Intent(c, MainActivity.class)
                .putExtra("open_screen", screen)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Intents that differ only in extras count as equal. Each screen therefore needs its own
        // requestCode, or FLAG_UPDATE_CURRENT would overwrite one button's target with another's.
        return PendingIntent.getActivity(c, requestCode, i, flags);
    }

    /** Adds Pause/Resume + "Failed orders" buttons to the running notification. */
    public static void addNotificationActions(Context c, Notification.Builder b) {
        try {
            boolean on = AppPrefs.isWorkerActive(c);
            b.addAction(new Notification.Action.Builder(
                    on ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                    on ? "Pause" : "Resume",
                    openScreen(c, "toggle_selling", 7701)).build());
            b.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_menu_revert, "Failed orders",
                    openScreen(c, "failed", 7702)).build());
        } catch (Exception e) {
            // ignore – buttons are optional
        }
    }

    // ---- TALKING CASHIER: speaks each delivered sale -------------------------------------------
    public static boolean talkOn(Context c) { return prefs(c).getBoolean("talk", false); }

    public static void setTalk(Context c, boolean on) {
        prefs(c).edit().putBoolean("talk", on).apply();
        if (on) say(c, "Talking cashier is on");
    }

    public static void say(Context c, String text) {
        try {
            Context app = c.getApplicationContext();
            // A new engine is made while the old one is missing or not ready. Once ready, later
            // calls reuse it.
            if (tts == null || !ttsReady) {
                // The callback speaks on its own engine, which a quick second call may already
                // have replaced in the shared field.
                TextToSpeech[] own = new TextToSpeech[1];
                tts = own[0] = new TextToSpeech(app, status -> {
                    ttsReady = status == TextToSpeech.SUCCESS;
                    if (ttsReady) {
                        // The first text is spoken from the init callback, because speak() before
                        // initialisation succeeds would not be heard. If the status is not
                        // SUCCESS, ttsReady stays false and the next call builds a new engine.
                        try { own[0].setLanguage(new Locale("en", "KE")); }
                        catch (Exception e) { own[0].setLanguage(Locale.ENGLISH); }
                        own[0].speak(text, TextToSpeech.QUEUE_ADD, null,
                                "bw" + System.nanoTime());
                    }
                });
            } else {
                // QUEUE_ADD lets two quick sales both be heard instead of the second cutting off
                // the first. The nanoTime suffix gives each utterance its own id.
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, "bw" + System.nanoTime());
            }
        } catch (Exception e) {
            // Speech must never break a sale
        }
    }

    /** Called when a delivery succeeds: speaks it (if on) and refreshes the widget. */
    public static void onDelivered(Context c, long txId) {
        try {
            if (talkOn(c)) {
                DatabaseHelper db = new DatabaseHelper(c);
                Cursor cursor = db.getReadableDatabase().rawQuery(
                        "SELECT offer_name, amount FROM worker_transactions WHERE id=?",
                        new String[] { String.valueOf(txId) });
                try {
                    if (cursor.moveToFirst()) {
                        String offer = cursor.getString(0) == null ? "bundle" : cursor.getString(0);
                        int amt = cursor.getInt(1);
                        // For example, "1GB" is spoken as "1 gigabytes".
                        say(c, "Sold " + OfferMatcher.coreName(offer)
                                .replace("GB", " gigabytes").replace("MB", " megabytes")
                                + ", " + amt + " shillings");
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // silent
        }
        // This is outside the try, so the widget refreshes even when speaking or the lookup fails.
        SalesWidget.refresh(c);
    }

    // ---- PHONE SETTINGS THAT CAN STOP SELLING ---------------------------------------------------
    /** A plain-words reason if the phone might stop selling, else an empty string. */
    public static String powerIssue(Context c) {
        try {
            android.os.PowerManager pm =
                    (android.os.PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // The first matching setting is returned, so only one reason is shown at a time.
            if (pm != null && pm.isPowerSaveMode())
                return "Battery saver is on – it can stop selling when the screen is off. "
                        + "Turn it off while selling.";
            if (!AutomationKeepAliveService.batteryUnrestricted(c))
                return "Bingwa Link may be stopped by the battery limits. Tap to allow it "
                        + "to work with the screen off.";
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.getRestrictBackgroundStatus()
                    == android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
                return "Data saver is on – the website cannot reach this phone in the "
                        + "background. Allow Bingwa Link in Data saver.";
        } catch (Exception e) { /* a failed check must never stop anything */ }
        return "";
    }

    // ---- QR CODE --------------------------------------------------------------------------------
    /** Builds a QR bitmap for a string, or null if it fails. */
    public static Bitmap qr(String data, int size) {
        try {
            com.google.zxing.common.BitMatrix m =
                    new com.google.zxing.qrcode.QRCodeWriter().encode(data,
                            com.google.zxing.BarcodeFormat.QR_CODE, size, size);
            // RGB_565 has no alpha channel, which is enough for black and white modules. On any
            // encode failure, such as data too long for the size, null is returned.
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int x = 0; x < size; x++)
                for (int y = 0; y < size; y++)
                    b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- AUTO BACKUP SIM ------------------------------------------------------------------------
    /** Whether the selling SIM may be switched to another active SIM. */
    public static boolean backupSimOn(Context c) { return prefs(c).getBoolean("backup_sim", false); }

    public static void setBackupSim(Context c, boolean on) {
        prefs(c).edit().putBoolean("backup_sim", on).apply();
    }

    /** Switches the selling SIM to another active SIM. Returns the new SIM's label, or empty. */
    public static String switchToBackupSim(Context c) {
        if (!backupSimOn(c)) return "";
        long lastSwitch = prefs(c).getLong("backup_switched", 0L);
        // At most one switch every six hours
        if (System.currentTimeMillis() - lastSwitch < 6 * 60 * 60 * 1000L) return "";
        try {
            // Reading the active SIM list needs READ_PHONE_STATE. Without it, nothing is switched.
            if (c.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return "";
            SubscriptionManager sm = c.getSystemService(SubscriptionManager.class);
            if (sm == null || sm.getActiveSubscriptionInfoList() == null) return "";
            int currentSub = AppPrefs.selectedSubscriptionId(c);
            // The first active SIM other than the current one is taken. With only one SIM there is
            // nothing to switch to, so the result is empty.
            for (SubscriptionInfo s : sm.getActiveSubscriptionInfoList()) {
                if (s.getSubscriptionId() == currentSub) continue;
                // The slot index starts at 0, so slot 1 is named "SIM 2".
                String name = s.getDisplayName() == null
                        ? ("SIM " + (s.getSimSlotIndex() + 1)) : String.valueOf(s.getDisplayName());
                AppPrefs.setSelectedSubscriptionId(c, s.getSubscriptionId());
                AppPrefs.setSelectedSimLabel(c, name);
                // The time is saved only after a real switch, so an attempt that finds no other
                // SIM does not start the six-hour wait.
                prefs(c).edit().putLong("backup_switched", System.currentTimeMillis()).apply();
                return name;
            }
        } catch (Exception e) { /* ignore */ }
        return "";
    }

    // ---- PAY DETAILS SYNC -----------------------------------------------------------------------

    /** The pay details as one string, to tell whether they changed since they were last sent. */
    static String payKey(Context c) {
        // The pay number and care phone are trimmed here, as in syncPayDetails, so surrounding
        // spaces alone never count as a change.
        return ShopAccount.payMethod(c) + "|" + AppPrefs.agentTill(c).trim()
                + "|" + ShopAccount.carePhone(c).trim();
    }

    /** If the details changed or were never sent, sends them quietly in the background.
     *  Sends nothing while there is no pay number or no internet. */
    public static void syncPayDetails(final Context ctx) {
        if (ctx == null) return;
        final Context c = ctx.getApplicationContext();
        final SharedPreferences sp = c.getSharedPreferences("pay_sync", Context.MODE_PRIVATE);
        // The key is taken before the thread starts, and only that key is stored as sent. If the
        // details change during the send, the next call still sees a difference and sends again.
        final String want = payKey(c);
        if (want.equals(sp.getString("sent", ""))
                || AppPrefs.agentTill(c).trim().isEmpty() || !ServerSync.connected(c)) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("pay_method", ShopAccount.payMethod(c))
                        .put("pay_number", AppPrefs.agentTill(c).trim())
                        .put("care_phone", ShopAccount.carePhone(c).trim());
                Object[] r = ServerSync.api(c, "/api/profile.php", body);
                // Only HTTP 200 with "ok" true counts as sent. Anything else leaves "sent"
                // unchanged so a later call retries.
                if (((Integer) r[0]) == 200 && ((JSONObject) r[1]).optBoolean("ok"))
                    sp.edit().putString("sent", want).apply();
            } catch (Throwable ignored) { /* not marked as sent, so a later call tries again */ }
        }, "pay-sync").start();
    }

    /** Saves pay details received from the website. A pay number of under four digits is
     *  ignored; a missing care phone keeps the one on the phone. */
    public static void applyPayDetails(Context c, JSONObject p) {
        // Only digits are kept. For example, "0712-345 678" becomes "0712345678", and fewer than
        // four digits leaves everything unchanged.
        String n = p.optString("pay_number", "").replaceAll("[^0-9]", "");
        if (n.length() < 4) return;
        // A care_phone key that is present but empty is saved as empty. Only a missing key keeps
        // the phone's own value.
        String care = p.has("care_phone") ? p.optString("care_phone", "")
                : ShopAccount.carePhone(c);
        AppPrefs.setAgentTill(c, n);
        ShopAccount.savePayDetails(c, p.optString("pay_method", ShopAccount.payMethod(c)),
                ShopAccount.payAccount(c), care);
        // They came FROM the web - do not send them straight back
        c.getSharedPreferences("pay_sync", Context.MODE_PRIVATE).edit()
                .putString("sent", payKey(c)).apply();
    }

    // ---- YOUR OWN SENDER ID: check that it is REALLY working ------------------------------------
    // A failed reply through the SMS company is turned into a plain-words problem, shown for a
    // while and notified now and then; a good reply clears it.

    /** Where the last problem and its times are kept, and how long a problem is shown. */
    private static final String SID_PREF = "sid_check";
    private static final long SID_PROBLEM_LIFE = 3 * 24 * 60 * 60 * 1000L;

    /** Records how a reply went. The same problem is notified at most once in six hours;
     *  a problem with different wording is notified at once. */
    public static void senderIdResult(Context c, boolean worked, String apiResponse) {
        try {
            SharedPreferences p = c.getSharedPreferences(SID_PREF, Context.MODE_PRIVATE);
            if (worked) {
                // One good reply clears a stale warning
                if (p.contains("problem"))
                    p.edit().remove("problem").remove("at").apply();
                return;
            }
            String problem = senderIdPlain(c, apiResponse);
            if (problem.isEmpty()) return;
            long now = System.currentTimeMillis();
            // This is worked out before the new problem is saved, so it compares against the
            // previous wording. For example, the same wording 2 hours after "told" stays quiet,
            // while new wording is notified at once.
            boolean show = (now - p.getLong("told", 0)) > SENDER_CHECK_TELL_EVERY
                    || !problem.equals(p.getString("problem", ""));
            p.edit().putString("problem", problem).putLong("at", now).apply();
            if (show) {
                // "told" moves only when a notification is actually shown, so repeats of the same
                // problem do not keep pushing the six-hour window forward.
                p.edit().putLong("told", now).apply();
                ShopCare.notify(c, 7741,
                        "Your Sender ID is not working", problem);
            }
        } catch (Throwable ignored) { /* the warning is never worth breaking a sale */ }
    }

    /** How often the same problem may be notified. */
    private static final long SENDER_CHECK_TELL_EVERY = 6 * 60 * 60 * 1000L;

    /** The current warning, or empty. It expires, so an old warning does not stay forever. */
    public static String senderIdProblem(Context c) {
        SharedPreferences p = c.getSharedPreferences(SID_PREF, Context.MODE_PRIVATE);
        long at = p.getLong("at", 0);
        // With nothing stored, "at" is 0 and the age is huge, so this returns empty.
        // SID_PROBLEM_LIFE is 3 days, which is 259,200,000 ms.
        if (System.currentTimeMillis() - at >= SID_PROBLEM_LIFE) return "";
        return p.getString("problem", "");
    }

    /** Turns an SMS company's error reply into plain words: a refused sender name, rejected
     *  account keys, or no SMS balance. Empty when the reply matches none of them. */
    static String senderIdPlain(Context c, String apiResponse) {
        // Locale.US keeps lower-casing the same on phones set to any language. A null reply
        // becomes "" and matches nothing.
        String l = apiResponse == null ? "" : apiResponse.toLowerCase(Locale.US);
        String sid = SmsGateway.sender(c);
        if (sid == null || sid.isEmpty()) sid = "your Sender ID";
        // The checks run in order and the first match wins. A reply mentioning both a refused
        // sender name and "401" is reported as a sender-name problem.
        if ((l.contains("source_address") || l.contains("filter"))
                || (l.contains("sender id") && (l.contains("not") || l.contains("invalid")))
                || l.contains("senderid") || l.contains("not approved") || l.contains("unregistered"))
            return "Your SMS company refused the name " + sid + " – it is not approved for "
                    + "your account (or is spelled differently there). Replies are going from "
                    + "your SIM meanwhile. Ask them to approve " + sid + " for your account, "
                    + "or type the exact approved name in Settings › SMS replies.";
        if (l.contains("401") || l.contains("unauthor") || l.contains("api key")
                || l.contains("apikey") || l.contains("client"))
            return "Your SMS company did not accept your account keys. Replies are going from "
                    + "your SIM meanwhile. Check the API key and client ID in Settings › SMS "
                    + "replies.";
        if (l.contains("balance") || l.contains("credit") || l.contains("insufficient"))
            return "Your Sender ID has no SMS balance left. Replies are going from your SIM "
                    + "meanwhile. Buy SMS from your SMS company.";
        return "";
    }

    // ---- FREEZES OF THE APP ITSELF --------------------------------------------------------------

    /**
     * Looks at how earlier runs of the app ended and reports those that ended by freezing
     * (not responding): each is written to the app's log and sent to the website, at most
     * three sent per call. Each exit is handled once. Best-effort and silent.
     */
    public static void reportFreezes(final Context ctx) {
        if (Build.VERSION.SDK_INT < 30 || ctx == null) return;
        final Context c = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
                if (am == null) return;
                SharedPreferences p = c.getSharedPreferences("freeze_report", Context.MODE_PRIVATE);
                long seen = p.getLong("seen", 0);
                long newest = seen;
                int sent = 0;
                // A null package means this app's own exits. Pid 0 means any process, and at most
                // the 10 latest are returned.
                for (android.app.ApplicationExitInfo x : am.getHistoricalProcessExitReasons(null, 0, 10)) {
                    if (x.getReason() != android.app.ApplicationExitInfo.REASON_ANR) continue;
                    // "seen" is the newest freeze timestamp already handled. Only later ones are
                    // processed, which keeps each exit to one report.
                    if (x.getTimestamp() <= seen) continue;
                    newest = Math.max(newest, x.getTimestamp());
                    // Past three, exits are still counted into "newest" but are neither logged nor
                    // sent, so they are skipped for good.
                    if (sent >= 3) continue;                    // at most three sent
                    String stack = mainStack(x);
                    String when = new java.text.SimpleDateFormat("d MMM HH:mm",
                            Locale.US).format(new java.util.Date(x.getTimestamp()));
                    // Into the log on the phone, in plain words
                    try { new DatabaseHelper(c).addLog("The app froze at " + when
                            + " (Android: isn't responding). Stuck at: " + firstOwnFrame(stack)); }
                    catch (Throwable ignore) { }
                    // And to the website
                    try {
                        ServerSync.api(c, "/api/freeze.php", new JSONObject()
                                .put("at", x.getTimestamp())
                                .put("about", String.valueOf(x.getDescription()))
                                .put("stack", stack)
                                .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                                .put("android", Build.VERSION.SDK_INT));
                        sent++;
                    } catch (Throwable ignore) { /* no internet - the record on the phone stays */ }
                }
                // An exit whose send failed is already covered by "newest", so it is not sent
                // again on a later call. Its log line stays on the phone.
                if (newest > seen) p.edit().putLong("seen", newest).apply();
            } catch (Throwable ignored) { /* a report must never matter */ }
        }, "freeze-report").start();
    }

    /** The main thread's part of the freeze trace, at most sixty lines. */
    private static String mainStack(android.app.ApplicationExitInfo x) {
        if (Build.VERSION.SDK_INT < 30) return "";
        StringBuilder out = new StringBuilder();
        try (java.io.InputStream in = x.getTraceInputStream()) {
            if (in == null) return "";
            java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(in, "UTF-8"));
            String line;
            boolean inMain = false;
            int n = 0;
            // Lines are skipped until the line starting with "main" in quotes. Reading stops at
            // the first blank line after it or after 60 lines, whichever comes first.
            while ((line = br.readLine()) != null && n < 60) {
                if (!inMain) { if (line.startsWith("\"main\"")) inMain = true; else continue; }
                else if (line.trim().isEmpty() && n > 0) break;   // the next thread starts
                out.append(line).append('\n'); n++;
            }
        } catch (Throwable ignored) { }
        return out.toString();
    }

    /**
     * The first line of the stack that belongs to the app's own code. When no line does,
     * a short note says whether Android gave no details or the app was inside Android's code.
     */
    private static String firstOwnFrame(String stack) {
        for (String line : stack.split("\n")) {
            // The leading "at " of a stack frame is dropped, so the log reads as just the method
            // and file.
            if (line.contains("com.weltaren.")) return line.trim().replaceFirst("^at ", "");
        }
        return stack.isEmpty() ? "(no details from Android)"
                : "(inside Android - see the website report)";
    }

    // ============ SUPPORT MESSAGES, inside the app ==============================================

    /**
     * Sends a support message when text is given, and returns the messages the website holds
     * for this phone.
     */
    public static JSONArray support(Context c, String text) throws Exception {
        JSONObject body = new JSONObject();
        // With blank or null text, nothing is sent and the call only fetches the messages.
        if (text != null && !text.trim().isEmpty()) body.put("text", text.trim());
        Object[] r = ServerSync.api(c, "/api/support.php", body);
        JSONObject j = (JSONObject) r[1];
        // The error text comes from the website when it gives one.
        if ((int) r[0] != 200 || !j.optBoolean("ok"))
            throw new Exception(j.optString("error", "Could not reach the website"));
        return j.optJSONArray("messages") == null ? new JSONArray() : j.optJSONArray("messages");
    }

    /**
     * Records an amount a customer owes, by their phone number. Returns the total now owed.
     */
    public static int addCredit(Context c, String phone, int amount, String name, String note)
            throws Exception {
        Object[] r = ServerSync.api(c, "/api/debt.php", new JSONObject()
                .put("phone", phone).put("amount", amount)
                .put("name", name == null ? "" : name)
                .put("note", note == null ? "" : note));
        JSONObject j = (JSONObject) r[1];
        if ((int) r[0] != 200 || !j.optBoolean("ok"))
            throw new Exception(j.optString("error", "Could not save it"));
        // If the reply has no "owed", the amount just added is returned.
        return j.optInt("owed", amount);
    }
}
