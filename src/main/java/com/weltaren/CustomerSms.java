/*
 * Builds customer text messages for mobile-money bundle orders and sends them. For each event key
 * it picks a stored or built-in template, or composes wording from interchangeable line variants.
 * It fills the placeholders with the customer's name, offer, amount, receipt and shop details, and
 * shortens the result to an SMS length limit. Each message is logged, then routed through a
 * sender-ID gateway, a website relay or the device SIM. A per-thread receipt set through
 * useReceipt feeds the fill and the log, so callers set it before sending and clear it afterwards.
 * Remembered names and the reply version live in shared preferences.
 */
package com.weltaren;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomerSms {

    /**
     * Compared by pushOnUpdate with the "replies_version" stored in preferences. Raising this
     * number makes the next pushOnUpdate overwrite every saved reply template with the built-in
     * default.
     */
    public static final int REPLIES_VERSION = 1021;

    /**
     * Cheapest variant of the "choose" line in sendDailyLimitWait, so it is the wording used
     * whenever the message has room for it.
     */
    public static final String CHOOSE_US = "Choose us first next time!";

    /**
     * Current built-in wording for each key. defaultFor reaches these through the third column of
     * UPGRADES, so changing one changes what new and reset templates say.
     */
    public static final String NEW_RECEIVED = "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}";
    public static final String NEW_DELIVERED = "Hi {name}, {offer} sent to {phone}. {deal} Buy again today on {payto}. Thanks, {shop}!";
    public static final String NEW_FAILED = "Hi {name}, we could not send {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe - call {care} to sort it out. {shop}";
    public static final String NEW_UNAVAILABLE = "Hi {name}, {offer} is not available now. Your KES {amount} is safe - call {care} to sort it out. {shop}";
    public static final String NEW_UNMATCHED = "Hi {name}, KES {amount} received (M-Pesa {receipt}) but no offer costs that. Call {care} for help. {shop}";
    public static final String NEW_NO_TOKENS = "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}";
    public static final String NEW_PAUSED = "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}";
    public static final String NEW_LIMIT_TOMORROW = "Hi {name}, {phone} already got a Bingwa offer today. Your KES {amount} is safe: {offer} goes out after midnight. {shop}";
    public static final String NEW_LIMIT_REFUND = "Hi {name}, {phone} already got a Bingwa offer today, so {offer} was not sent. Your KES {amount} is safe - call {care} to sort it out. {shop}";
    public static final String NEW_LIMIT_FALLBACK = "Hi {name}, {phone} already got a Bingwa offer today, so we sent you {offer} instead. Safaricom may show it under another name. {shop}";

    /**
     * Each row is {key, earlier wording, current wording}. The second column is matched exactly,
     * after trimming, against a stored template to recognise untouched old text that may be
     * replaced. The third column is the default returned by defaultFor. Every row for a given key
     * carries the same third column, so it does not matter which row defaultFor finds first. A key
     * must appear here at least once to have a default at all.
     */
    private static final String[][] UPGRADES = {
        {"payment_received",
            "Payment received successfully. Your request is being processed. Please wait shortly.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}"},
        {"payment_received",
            "Hi {name}, we have received your KES {amount} for {offer}. It is being sent now, please wait a moment.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}"},
        {"bundle_delivered",
            "Your bundle has been sent successfully. Thank you for using our service.",
            "Hi {name}, {offer} sent to {phone}. {deal} Buy again today on {payto}. Thanks, {shop}!"},
        {"bundle_delivered",
            "Hi {name}, your purchase of {offer} was successful. Thank you for buying from {shop}.",
            "Hi {name}, {offer} sent to {phone}. {deal} Buy again today on {payto}. Thanks, {shop}!"},
        {"unmatched_amount",
            "Payment received, but the amount does not match any active offer. Please contact support.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}) but no offer costs that. Call {care} for help. {shop}"},
        {"unmatched_amount",
            "Hi {name}, we received KES {amount} but no offer costs that amount. Please call {shop} on {care} for help.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}) but no offer costs that. Call {care} for help. {shop}"},
        {"offer_unavailable",
            "Sorry, the selected offer is currently unavailable. We will assist you shortly.",
            "Hi {name}, {offer} is not available now. Your KES {amount} is safe - call {care} to sort it out. {shop}"},
        {"offer_unavailable",
            "Hi {name}, sorry, {offer} is not available right now. Please call {shop} on {care} and we will help you.",
            "Hi {name}, {offer} is not available now. Your KES {amount} is safe - call {care} to sort it out. {shop}"},
        {"worker_paused",
            "Payment received. Processing is temporarily paused. Your request will be handled shortly.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"worker_paused",
            "Hi {name}, we have received your KES {amount}. Your {offer} will be sent shortly.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"failed_transaction",
            "Sorry, your request could not be completed at the moment. Please contact support for assistance.",
            "Hi {name}, we could not send {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe - call {care} to sort it out. {shop}"},
        {"failed_transaction",
            "Hi {name}, sorry, we could not send your {offer} right now. Please call {shop} on {care} for help.",
            "Hi {name}, we could not send {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe - call {care} to sort it out. {shop}"},
        {"insufficient_token",
            "Request received, but agent credits are low. Processing will continue after credits are topped up.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"insufficient_token",
            "Hi {name}, we have received your KES {amount}. Your {offer} will be sent shortly.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"daily_limit_tomorrow",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today. Your KES {amount} is safe: we will send your {offer} tomorrow morning.",
            NEW_LIMIT_TOMORROW},
        {"daily_limit_tomorrow",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today. Your KES {amount} is safe: we will send your {offer} just after midnight.",
            NEW_LIMIT_TOMORROW},
        {"daily_limit_refund",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today, so we could not send your {offer}. Your KES {amount} will be sent back to you shortly.",
            NEW_LIMIT_REFUND},
        {"payment_received",
            "Hi {name}, we have received KES {amount} (M-Pesa {receipt}) for {offer}. It is being sent to {phone} now. - {shop}",
            NEW_RECEIVED},
        {"bundle_delivered",
            "Hi {name}, your {offer} has been sent to {phone}. M-Pesa {receipt}, KES {amount}. Thank you for buying from {shop}! Help: {care}",
            NEW_DELIVERED},
        {"bundle_delivered",
            "Dear {name}, your {offer} has been sent to {phone}. M-Pesa {receipt}. Thank you for choosing {shop}.",
            NEW_DELIVERED},
        {"unmatched_amount",
            "Hi {name}, we received KES {amount} (M-Pesa {receipt}) but no offer costs that amount. Call {shop} on {care} and we will sort it out.",
            NEW_UNMATCHED},
        {"offer_unavailable",
            "Hi {name}, sorry, {offer} is not available on Safaricom right now. Your KES {amount} (M-Pesa {receipt}) is safe. Call {shop} on {care} for help.",
            NEW_UNAVAILABLE},
        {"worker_paused",
            "Hi {name}, we have received KES {amount} (M-Pesa {receipt}). Your {offer} will be sent to {phone} shortly. - {shop}",
            NEW_PAUSED},
        {"failed_transaction",
            "Hi {name}, sorry, we could not send your {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe. Call {shop} on {care} for help.",
            NEW_FAILED},
        {"insufficient_token",
            "Hi {name}, we have received KES {amount} (M-Pesa {receipt}). Your {offer} will be sent to {phone} shortly. - {shop}",
            NEW_NO_TOKENS},
        {"daily_limit_tomorrow",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today. Your KES {amount} (M-Pesa {receipt}) is safe: we will send your {offer} just after midnight. - {shop}",
            NEW_LIMIT_TOMORROW},
        {"daily_limit_refund",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today, so we could not send your {offer}. Your KES {amount} (M-Pesa {receipt}) will be sent back to you shortly. - {shop}",
            NEW_LIMIT_REFUND},
        {"daily_limit_fallback",
            "Hi {name}, Safaricom says {phone} is already recommended today (one Bingwa offer per number per day). We have an alternative offer: we have redeemed {offer} for you, the same package, for your KES {amount} (M-Pesa {receipt}). - {shop}",
            NEW_LIMIT_FALLBACK},
        {"payment_received",
            "Dear {name}, payment of KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}",
            NEW_RECEIVED},
        {"bundle_delivered",
            "Hello {name}, great news! Your {offer} has been successfully delivered to {phone}. Thank you for trusting {shop}. We truly appreciate your support! Need help? Call our friendly customer support team on {care}. M-Pesa Till: {till}. We're always happy to serve you!",
            NEW_DELIVERED},
        {"unmatched_amount",
            "Dear {name}, we received KES {amount} (M-Pesa {receipt}) but it does not match any offer. Please call {care} for assistance. {shop}",
            NEW_UNMATCHED},
        {"offer_unavailable",
            "Dear {name}, {offer} is currently unavailable. Your KES {amount} is safe. Call {care} for an alternative or a refund. {shop}",
            NEW_UNAVAILABLE},
        {"worker_paused",
            "Dear {name}, payment of KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} shortly. {shop}",
            NEW_PAUSED},
        {"failed_transaction",
            "Dear {name}, we could not send {offer} to {phone}. Your KES {amount} is safe. Please call {care}. {shop}",
            NEW_FAILED},
        {"insufficient_token",
            "Dear {name}, payment of KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} shortly. {shop}",
            NEW_NO_TOKENS},
        {"daily_limit_tomorrow",
            "Dear {name}, {phone} already received a Bingwa offer today. Your {offer} will be sent after midnight. {shop}",
            NEW_LIMIT_TOMORROW},
        {"daily_limit_refund",
            "Dear {name}, {phone} already received a Bingwa offer today, so {offer} was not sent. KES {amount} will be refunded. {shop}",
            NEW_LIMIT_REFUND},
        {"daily_limit_fallback",
            "Dear {name}, {phone} already received a Bingwa offer today, so we have sent you {offer} instead. Thank you, {shop}.",
            NEW_LIMIT_FALLBACK},
        {"bundle_delivered",
            "Hi {name}, {offer} sent to {phone}. {deal} Buy anytime on {payto}. Thanks, {shop}!", NEW_DELIVERED}
    };

    /**
     * Pairs each reply key with its display title. resetAllDefaults writes one template per row,
     * and every key listed here has a default in UPGRADES, so a reset saves all ten.
     */
    private static final String[][] TITLES = {
        {"bundle_delivered", "Bundle Delivered"},
        {"daily_limit_fallback", "Daily Limit – Alternative Offer"},
        {"daily_limit_refund", "Daily Limit – Call Us"},
        {"failed_transaction", "Failed Transaction"},
        {"offer_unavailable", "Offer Unavailable"},
        {"unmatched_amount", "Unmatched Amount"},
        {"worker_paused", "Worker Paused"},
        {"insufficient_token", "Insufficient Token"},
        {"payment_received", "Payment Received"},
        {"daily_limit_tomorrow", "Daily Limit – Sends Tomorrow"},
    };

    /**
     * Preferences file mapping a normalized phone number to the name saved by rememberName.
     * fullName reads it when the contacts give no usable name.
     */
    private static final String NAMES = "customer_names";

    /**
     * Required phrase for compactWrite in sendDailyLimitWait. Every variant of the "betray" line
     * contains it, so a candidate passes only if that line survives as text.
     */
    private static final String BETRAYED = "betrayed us";

    /**
     * Scans UPGRADES in order and returns the current wording for the first row whose key matches.
     * An unknown key gives null, which makes template() return null, so sendTemplate sends nothing
     * for that key.
     */
    public static String defaultFor(String key) {
        for (String[] row : UPGRADES) {
            if (row[0].equals(key)) {
                return row[2];
            }
        }
        return null;
    }

    /**
     * Stores the trimmed name only when a context is given, the name has non-blank text and the
     * phone normalizes to ten digits starting 07 or 01. Anything else is dropped silently, and a
     * later call for the same number overwrites the earlier name.
     */
    public static void rememberName(Context context, String phone, String name) {
        String p = MpesaParser.normalizePhone(phone);
        if (context == null || name == null || name.trim().isEmpty() || !p.matches("0[17]\\d{8}")) {
            return;
        }
        context.getSharedPreferences(NAMES, Context.MODE_PRIVATE).edit()
                .putString(p, name.trim()).apply();
    }

    /**
     * Prefers the device contact name. If the contact ends with a space followed by the configured
     * suffix from CustomerContacts.ending, compared without case, that suffix is cut off: "Jane
     * Wanjiku client" with suffix "Client" becomes "Jane Wanjiku". A contact with no Latin letters
     * left, such as an empty one or one saved as just a number, falls back to the remembered name.
     * That can be empty as well, and the result is title-cased.
     */
    public static String fullName(Context context, String phone) {
        String p = MpesaParser.normalizePhone(phone);
        String contact = contactName(context, p);
        if (!contact.isEmpty()) {
            String ending = CustomerContacts.ending(context);
            if (ending != null && !ending.trim().isEmpty()
                    && contact.toLowerCase(Locale.US).endsWith(" " + ending.trim().toLowerCase(Locale.US))) {
                contact = contact.substring(0, contact.length() - ending.trim().length()).trim();
            }
        }
        String name = contact.replaceAll("[^A-Za-z]", "").isEmpty()
                ? context.getSharedPreferences(NAMES, Context.MODE_PRIVATE).getString(p, "")
                : contact;
        return CustomerNames.titleCase(name);
    }

    /**
     * Uses the first space-separated word of the full name. An empty name or the word "customer"
     * in any case becomes "there", so a greeting reads "Hi there".
     */
    public static String firstName(Context context, String phone) {
        String first = fullName(context, phone).split(" ")[0];
        return first.isEmpty() || first.equalsIgnoreCase("customer") ? "there" : first;
    }

    /**
     * Receipt used by fill and by the message log on the current thread only. When it is null,
     * fill looks up the latest receipt in the database. An empty string or a code under six
     * characters suppresses the receipt without any lookup.
     */
    private static final ThreadLocal<String> RECEIPT = new ThreadLocal<String>();

    /**
     * A null argument removes the value rather than storing null. Callers wrap a send in
     * useReceipt(code) and useReceipt(null) in a finally block, so a later message on the same
     * thread cannot pick up this order's receipt.
     */
    public static void useReceipt(String receipt) {
        if (receipt == null) {
            RECEIPT.remove();
        } else {
            RECEIPT.set(receipt);
        }
    }

    /**
     * Finds the newest transaction in the last 72 hours (259,200,000 ms) for this number in either
     * form: 0712345678 is also searched as 254712345678. Numbers that do not normalize to 07/01
     * plus eight digits return "" without touching the database. A code starting "QD" or shorter
     * than six characters counts as no receipt, and any database error also yields "".
     */
    private static String lastReceipt(Context context, String phone) {
        String p = MpesaParser.normalizePhone(phone);
        if (!p.matches("0[17]\\d{8}")) {
            return "";
        }
        try {
            SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
            Cursor c = db.rawQuery(
                    "SELECT mpesa_code FROM worker_transactions WHERE (phone=? OR phone=?) AND created_at>=? "
                            + "ORDER BY created_at DESC LIMIT 1",
                    new String[]{p, "254" + p.substring(1), String.valueOf(System.currentTimeMillis() - (72L * 3600000L))});
            try {
                if (c.moveToFirst()) {
                    String code = c.getString(0) == null ? "" : c.getString(0).trim();
                    return code.startsWith("QD") || code.length() < 6 ? "" : code.toUpperCase(Locale.US);
                }
            } finally {
                c.close();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns "" unless the phone has exactly ten characters and READ_CONTACTS is granted. It then
     * looks the number up first in local form and then in international form, for example
     * 0712345678 and then +254712345678. It returns the first match's display name, with null
     * mapped to "". Errors from one form are ignored and the next form is tried.
     */
    private static String contactName(Context context, String phone) {
        if (phone.length() != 10
                || context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String after254 = "+254" + phone.substring(1);
        String[] forms = new String[]{phone, after254};
        for (String p : forms) {
            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(p));
                Cursor c = context.getContentResolver().query(uri
                        , new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                        null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            return c.getString(0) == null ? "" : c.getString(0);
                        }
                    } finally {
                        c.close();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Sends the bundle_delivered template, or the Swahili text for that key when Lang selects it.
     */
    public static void sendConfirmation(Context context, String phone, String offer, String amount) {
        sendTemplate(context, "bundle_delivered", phone, offer, amount);
    }

    /**
     * Passes an empty offer, so fill rewrites offer phrases such as "your {offer}" into "your
     * bundle".
     */
    public static void sendUnmatched(Context context, String phone, int amount, String ignored) {
        sendTemplate(context, "unmatched_amount", phone, "", String.valueOf(amount));
    }

    /**
     * Gives "" when no till is set, and fill then strips the "Buy again today on {payto}."
     * sentence. With the PAYBILL method the result is "Paybill 123456, account 789", or just
     * "Paybill 123456" without an account. Otherwise it is "Till 123456", and the till is trimmed
     * in every case.
     */
    public static String payTo(Context context) {
        String till = AppPrefs.agentTill(context);
        if (till == null || till.trim().isEmpty()) {
            return "";
        }
        if ("PAYBILL".equals(ShopAccount.payMethod(context))) {
            String account = ShopAccount.payAccount(context);
            return "Paybill " + till.trim()
                    + (account == null || account.trim().isEmpty() ? "" : ", account " + account.trim());
        }
        return "Till " + till.trim();
    }

    /**
     * Builds a one-sentence upsell from the offer catalogue. It skips offers that are inactive,
     * unpriced, callback-type, disallowed by policy, closed at this hour, or whose letters contain
     * "patamore". It also skips the offer just sent, compared by short label without case. Offers
     * with the same amount and the same short label count once. Any exception, or an empty pool,
     * returns "", so the {deal} placeholder disappears.
     */
    public static String deal(String phone, String justSent) {
        String skip = justSent == null ? "" : SmsFit.shortOffer(justSent).toLowerCase(Locale.US);
        List<Offer> pool = new ArrayList<Offer>();
        try {
            for (Offer o : OfferRules.all()) {
                if (o == null || o.name == null || !o.active || o.amount <= 0
                        || OfferMatcher.isCallback(o.type)
                        || !OfferPolicy.allowed(o) || !OfferHours.openNow(o.code)) {
                    continue;
                }
                if (o.name.toLowerCase(Locale.US).replaceAll("[^a-z]", "").contains("patamore")) {
                    continue;
                }
                String label = SmsFit.shortOffer(offerLabel(o.code, o.name));
                if (!skip.isEmpty() && label.toLowerCase(Locale.US).equals(skip)) {
                    continue;
                }
                boolean dup = false;
                for (Offer q : pool) {
                    if (q.amount == o.amount
                            && SmsFit.shortOffer(offerLabel(q.code, q.name)).equalsIgnoreCase(label)) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    pool.add(o);
                }
            }
        } catch (Exception ignored) {
            return "";
        }
        if (pool.isEmpty()) {
            return "";
        }
        // Orders by price and then by code, so the minute-based pick below walks the pool in a
        // stable order.
        Collections.sort(pool, (a, b) -> a.amount != b.amount ? a.amount - b.amount
                : String.valueOf(a.code).compareTo(String.valueOf(b.code)));
        // Rotates through the suggestions once a minute.
        int pick = (int) ((System.currentTimeMillis() / 60000L) % pool.size());
        // With three offers in the pool and the clock at minute 1000, 1000 % 3 = 1 selects the
        // second-cheapest offer.
        Offer o = pool.get(pick);
        return "Try " + SmsFit.shortOffer(offerLabel(o.code, o.name)) + " for KES " + o.amount + ".";
    }

    /**
     * Has no just-sent offer to exclude, so any eligible offer may be suggested.
     */
    public static String deal(String phone) {
        return deal(phone, null);
    }

    /**
     * When the offer name has a " – " separator, the text after it is taken as a brand.
     * Star-and-hash dial codes are removed from it. A brand of 1 to 14 characters is put in front
     * of the plain label, so a name ending " – Bingwa *180#" gives "Bingwa " followed by the
     * label. An empty or longer brand leaves just the plain label, and a null offer gives "".
     */
    public static String brandLabel(Offer o) {
        if (o == null) {
            return "";
        }
        String plain = offerLabel(o.code, o.name);
        int cut = o.name == null ? -1 : o.name.indexOf(" – ");
        if (cut < 0) {
            return plain;
        }
        String brand = o.name.substring(cut + 3).replaceAll("\\*[0-9*#]+#?", "").trim();
        return brand.isEmpty() || brand.length() > 14 ? plain : brand + " " + plain;
    }

    /**
     * Uses the worker_paused template, with the amount passed as text.
     */
    public static void sendPaused(Context context, String phone, String offer, int amount) {
        sendTemplate(context, "worker_paused", phone, offer, String.valueOf(amount));
    }

    /**
     * Uses the insufficient_token template, with the amount passed as text.
     */
    public static void sendNoTokens(Context context, String phone, String offer, int amount) {
        sendTemplate(context, "insufficient_token", phone, offer, String.valueOf(amount));
    }

    /**
     * Uses the offer_unavailable template, with the amount passed as text.
     */
    public static void sendUnavailable(Context context, String phone, String offer, int amount) {
        sendTemplate(context, "offer_unavailable", phone, offer, String.valueOf(amount));
    }

    /**
     * The refund flag only chooses which template key to use. Returns false when auto replies are
     * off or that template is disabled.
     */
    public static boolean sendDailyLimit(Context context, String phone, String offer, String amount, boolean refund) {
        return sendTemplate(context, refund ? "daily_limit_refund" : "daily_limit_tomorrow", phone, offer, amount);
    }

    /**
     * Composes the daily-limit waiting message from line variants, each with a cost. compactWrite
     * keeps the cheapest combination that fits the SMS limit, so cost 0 marks the preferred,
     * longer wording. Returns false only when auto replies are off. Otherwise something is always
     * delivered: an upsell version, a plain waiting version, or the NEW_LIMIT_TOMORROW template as
     * a last resort.
     */
    public static boolean sendDailyLimitWait(Context context, String phone, String offer, String amount,
                                             String nextOffer, boolean overHour, int topUp) {
        if (!AppPrefs.autoReplies(context)) {
            return false;
        }
        String payto = payTo(context);
        String care = ShopAccount.carePhone(context);
        // Falls back to the agent's own phone when no customer-care number is set. Without either,
        // the help line offers only an empty variant.
        if (care == null || care.trim().isEmpty()) {
            care = AppPrefs.agentPhone(context);
        }
        boolean callMsg = care != null && !care.trim().isEmpty();
        // Each wording array has a parallel cost array of the same length, and the two must stay
        // aligned when a variant is added or removed.
        String[] greet = {"Hi {name},", ""};
        int[] greetCost = {0, 2};
        String[] betray = {"you betrayed us by buying Bingwa elsewhere first today!",
            "you betrayed us by buying Bingwa elsewhere first!", "you betrayed us by buying Bingwa elsewhere!",
            "you betrayed us!"};
        int[] betrayCost = {0, 1, 2, 9};
        String[] choose = {CHOOSE_US, "Choose us next time!", ""};
        int[] chooseCost = {0, 1, 6};
        String[] help = callMsg ? new String[]{"Help: {care}", ""} : new String[]{""};
        int[] helpCost = callMsg ? new int[]{0, 7} : new int[]{0};
        String message = null;
        // The top-up upsell is attempted only when a next offer, a positive top-up and a payment
        // destination all exist. Without a payment destination the customer would have nowhere to
        // pay.
        if (nextOffer != null && topUp > 0 && !payto.isEmpty()) {
            String bundleLabel = SmsFit.shortOffer(nextOffer);
            String topUpSentence = "or pay KES " + topUp + " more to {payto} ";
            String[] wait = {"Your {offer} comes at midnight,", "{offer} comes at midnight,",
                "Your bundle comes at midnight,"};
            // When the flag is set the sentence says "to get it now". Otherwise it names the next
            // bundle: a top-up of 20 gives "or pay KES 20 more to {payto} for <bundle> now.".
            String[] transfer = overHour
                    ? new String[]{topUpSentence + "to get it now.", topUpSentence + "now."}
                    : new String[]{topUpSentence + "for " + bundleLabel + " now."};
            int[] transferCost = overHour ? new int[]{0, 4} : new int[]{0};
            // These phrases must survive in the final text: the betrayal phrase, the cleaned
            // payment destination, the exact top-up amount and, when not overHour, the bundle
            // label. A combination that lost any of them through trimming is rejected.
            String[] must = overHour
                    ? new String[]{BETRAYED, SmsFit.clean(payto), "KES " + topUp + " more"}
                    : new String[]{BETRAYED, SmsFit.clean(payto), "KES " + topUp + " more",
                            SmsFit.clean(bundleLabel)};
            // With every optional line present there are 2×4×3×2×3×2 = 288 combinations for each
            // offer-name form, or 576 in total.
            message = compactWrite(context, new String[][]{greet, betray, wait, transfer, choose, help},
                    new int[][]{greetCost, betrayCost, {0, 1, 3}, transferCost, chooseCost, helpCost},
                    phone, offer, amount, must);
            // The second attempt keeps only the midnight line and the top-up sentence. It drops
            // BETRAYED from the required phrases by copying from index 1, but the payment and
            // amount must still appear.
            if (message == null) {
                message = compactWrite(context, new String[][]{{"Your bundle comes at midnight,"}, transfer},
                        new int[][]{{0}, transferCost}, phone, offer, amount,
                        Arrays.copyOfRange(must, 1, must.length));
            }
        }
        // Reached when there is no upsell or neither upsell version fits. Only the betrayal phrase
        // is required here.
        if (message == null) {
            message = compactWrite(context, new String[][]{greet, betray,
                            {"Your KES {amount} is safe: {offer} comes at midnight.", "{offer} comes at midnight.",
                                "Your bundle comes at midnight."}, choose, help},
                    new int[][]{greetCost, betrayCost, {0, 2, 4}, chooseCost, helpCost},
                    phone, offer, amount, BETRAYED);
        }
        deliver(context, phone,
                message == null ? fillOne(context, NEW_LIMIT_TOMORROW, phone, offer, amount) : message,
                "daily_limit_wait");
        return true;
    }

    /**
     * Same composition idea as sendDailyLimitWait, with no required phrases. If even the shortest
     * combination does not fit, a fixed sentence is filled and then shortened by fillOne, so a
     * message is always delivered once auto replies are on.
     */
    public static boolean sendDailyLimitOwnWait(Context context, String phone, String offer, String amount) {
        if (!AppPrefs.autoReplies(context)) {
            return false;
        }
        String[] greet = new String[]{"Hi {name},", ""};
        String[] limit = {"{phone} already got a Bingwa offer today.", "Bingwa allows one offer a day."};
        String[] wait = {"Your KES {amount} is safe: {offer} comes at midnight.",
            "{offer} comes at midnight.", "Your bundle comes at midnight."};
        String[] thanks = {"Thank you for buying from us!", ""};
        String[] call = careLine(context);
        String[][] chosen = {greet, limit, wait, thanks, call};
        // careCost(context) yields {0, 6} when careLine has a help variant and {0} otherwise,
        // which keeps it the same length as the call array.
        int[][] costs = {{0, 2}, {0, 2}, {0, 2, 4}, {0, 3}, careCost(context)};
        String message = compactWrite(context, chosen, costs, phone, offer, amount);
        if (message == null) {
            message = fillOne(context,
                "Hi {name}, {phone} already got a Bingwa offer today. Your KES {amount} is safe: " +
                "{offer} goes out after midnight. {shop}", phone, offer, amount);
        }
        deliver(context, phone, message, "daily_limit_own_wait");
        return true;
    }

    /**
     * Tells a customer whose order is delayed that the bundle will still come. Row fields used are
     * index 1 receipt, 2 phone, 3 amount, 4 offer name, 5 offer code and 9, which skips the send
     * when it contains "TEST". The outOfBundle flag chooses between "not on the menu" and "busy"
     * wording. Unlike the daily-limit senders, nothing is sent if no combination fits.
     */
    public static void sendStillComing(Context context, long failedId, boolean outOfBundle) {
        if (!AppPrefs.autoReplies(context)) {
            return;
        }
        String[] o = new DatabaseHelper(context).orderById(failedId);
        if (o == null) {
            return;
        }
        // Checks the row length before reading index 9, so a shorter row is treated as a non-test
        // order.
        String t = o.length > 9 && o[9] != null ? o[9].toUpperCase(Locale.US) : "";
        if (t.contains("TEST")) {
            return;
        }
        String phone = o[2];
        String amount = o[3];
        String offer = offerLabel(o[5], o[4]);
        String[] greet = new String[]{"Hi {name},", ""};
        String[] waiting = outOfBundle
                ? new String[]{"{offer} is not on Safaricom's menu right now.",
                    "Safaricom is not selling it right now."}
                : new String[]{"Safaricom is busy right now."};
        String[] safe = outOfBundle
                ? new String[]{"Your KES {amount} is safe: it goes to {phone} as soon as it is back.",
                    "Your KES {amount} is safe: it goes out as soon as it is back."}
                : new String[]{"Your KES {amount} is safe: {offer} goes to {phone} as soon as it answers.",
                    "Your KES {amount} is safe: {offer} goes out as soon as it answers.",
                    "Your bundle goes out as soon as Safaricom answers."};
        String code = o[1];
        // A null receipt becomes "", which suppresses the receipt in fill rather than triggering a
        // database lookup.
        useReceipt(code == null ? "" : code);
        try {
            String message = compactWrite(context, new String[][]{greet, waiting, safe, careLine(context)},
                    new int[][]{{0, 2}, outOfBundle ? new int[]{0, 2} : new int[]{0},
                            outOfBundle ? new int[]{0, 2} : new int[]{0, 1, 3}, careCost(context)},
                    phone, offer, amount);
            if (message != null) {
                deliver(context, phone, message, "still_coming");
            }
        } finally {
            useReceipt(null);
        }
    }

    /**
     * Uses the care number, falling back to the agent phone. The result is {"Help: {care}", ""}
     * when either exists, so compactWrite may drop the line for space, and a single empty variant
     * when neither exists.
     */
    private static String[] careLine(Context context) {
        String care = ShopAccount.carePhone(context);
        if (care == null || care.trim().isEmpty()) {
            care = AppPrefs.agentPhone(context);
        }
        return care != null && !care.trim().isEmpty() ? new String[]{"Help: {care}", ""} : new String[]{""};
    }

    /**
     * Must return exactly one cost per careLine variant. compactWrite indexes costs by variant
     * position, and a length mismatch would read past the end.
     */
    private static int[] careCost(Context context) {
        return careLine(context).length == 2 ? new int[]{0, 6} : new int[]{0};
    }

    // Tries every combination of line variants, with the full and the short offer name, and keeps the
    // cheapest one that fits the SMS limit and contains every required phrase.
    private static String compactWrite(Context context, String[][] parts, int[][] costs, String phone,
                                       String offer, String amount, String... mustHave) {
        // The limit is 145 or 160 depending on the sending route, computed once for all
        // candidates.
        int limit = limit(context);
        Map<String, String> memo = new HashMap<String, String>();
        String bestText = null;
        int bestCost = Integer.MAX_VALUE;
        // Tries the offer as given (try 0) and then its short form (try 1). A null or blank offer
        // gives a single try, and fill turns the missing offer into "the bundle".
        String[] tries = offer != null && !offer.trim().isEmpty()
                ? new String[]{offer, SmsFit.shortOffer(offer)}
                : new String[]{offer};
        for (int ti = 0; ti < tries.length; ti++) {
            String[][] filled = new String[parts.length][];
            for (int l = 0; l < parts.length; l++) {
                filled[l] = new String[parts[l].length];
                for (int v = 0; v < parts[l].length; v++) {
                    String word = parts[l][v];
                    if (word.indexOf('{') < 0) {
                        filled[l][v] = word;
                        continue;
                    }
                    // Keyed by try index and variant text, so each placeholder variant is filled
                    // once per offer form. Name, receipt and deal lookups are not repeated for
                    // every combination.
                    String key = ti + "|" + word;
                    String out = memo.get(key);
                    if (out == null) {
                        out = fill(context, word, phone, tries[ti], amount).trim();
                        memo.put(key, out);
                    }
                    filled[l][v] = out;
                }
            }
            int[] pick = new int[parts.length];
            int at;
            do {
                // Starting the cost at the try index makes the short offer name cost one extra
                // point. At an equal line cost the full name therefore wins.
                int cost = ti;
                for (int l = 0; l < parts.length; l++) {
                    cost += costs[l][pick[l]];
                }
                // Only a strictly lower cost replaces the best so far, so among ties the first
                // combination enumerated is kept. Combinations that cannot beat the best are not
                // even built.
                if (cost < bestCost) {
                    StringBuilder text = new StringBuilder();
                    for (int l = 0; l < parts.length; l++) {
                        String piece = filled[l][pick[l]];
                        if (!piece.isEmpty()) {
                            text.append(text.length() == 0 ? "" : " ").append(piece);
                        }
                    }
                    // Empty pieces are skipped and the rest joined with single spaces. The first
                    // character is upper-cased because dropping the greeting can leave a line such
                    // as "you betrayed us!" at the start.
                    String built = text.length() == 0 ? ""
                            : SmsFit.clean(Character.toUpperCase(text.charAt(0)) + text.substring(1));
                    // A candidate must be non-empty, fit the limit and contain every required
                    // phrase. If none qualifies the method returns null, and each caller has its
                    // own fallback.
                    boolean works = !built.isEmpty() && SmsFit.fits(built, limit);
                    for (String must : mustHave) {
                        works = works && built.contains(must);
                    }
                    if (works) {
                        bestText = built;
                        bestCost = cost;
                    }
                }
                // Advances the choices like an odometer from the last line backwards. With lines
                // of 2 and 3 variants it visits [0,0], [0,1], [0,2], [1,0] … [1,2], then the index
                // drops below zero and the loop ends.
                for (at = parts.length - 1; at >= 0 && ++pick[at] == parts[at].length; at--) {
                    pick[at] = 0;
                }
            } while (at >= 0);
        }
        return bestText;
    }

    /**
     * Tells a customer who bought elsewhere today that this shop still sent the offer. If no
     * combination fits, it hands over to the daily_limit_fallback template, whose return value may
     * be false when that template is disabled.
     */
    public static boolean sendDailyLimitLoyal(Context context, String phone, String offer, String amount) {
        if (!AppPrefs.autoReplies(context)) {
            return false;
        }
        String[] greet = new String[]{"Hi {name},", ""};
        String[] sent = {"{phone} already got Bingwa elsewhere today, but we still sent you {offer}!",
            "you got Bingwa elsewhere today, but we still sent you {offer}!",
            "we still sent you {offer}!"};
        String[] scold = {"Stay loyal to us - buy here first!", "Stay loyal to us!", ""};
        String[] brand = {"{shop}", ""};
        String[][] chosen = {greet, sent, scold, brand};
        int[][] costs = {{0, 2}, {0, 2, 5}, {0, 1, 8}, {0, 3}};
        String message = compactWrite(context, chosen, costs, phone, offer, amount);
        if (message == null) {
            return sendDailyLimitFallback(context, phone, offer, amount);
        }
        deliver(context, phone, message, "daily_limit_loyal");
        return true;
    }

    /**
     * Returns false when auto replies are off or the daily_limit_fallback template is disabled.
     */
    public static boolean sendDailyLimitFallback(Context context, String phone, String offer, String amount) {
        return sendTemplate(context, "daily_limit_fallback", phone, offer, amount);
    }

    public static void sendFailed(Context context, String phone, String offer, int amount) {
        sendTemplate(context, "failed_transaction", phone, offer, String.valueOf(amount));
    }

    /**
     * Sends the template named by status for a stored order. Row fields used are index 1 receipt,
     * 2 phone, 3 amount, 4 offer name, 5 offer code and 9, where "TEST" skips sending. Every
     * exception is swallowed, so a bad order never breaks the caller.
     */
    public static void sendForOrder(Context context, String status, long orderId) {
        try {
            String[] o = new DatabaseHelper(context).orderById(orderId);
            if (o == null) {
                return;
            }
            String t = o[9] == null ? "" : o[9].toUpperCase(Locale.US);
            if (t.contains("TEST")) {
                return;
            }
            String code = o[1];
            useReceipt(code == null ? "" : code);
            try {
                // Only delivery messages may use a per-offer reply looked up by offer code.
                // "__OFF__" turns the message off for that offer, and turning auto replies off
                // also stops it.
                String saved = "bundle_delivered".equals(status) ? OfferReplies.get(context, o[5]) : null;
                if (saved != null) {
                    if (!AppPrefs.autoReplies(context) || "__OFF__".equals(saved)) {
                        return;
                    }
                    deliver(context, o[2], fillOne(context, saved, o[2], offerLabel(o[5], o[4]), o[3]), status);
                    return;
                }
                // A rating request follows only a delivery message that sendTemplate actually
                // produced, and failures there are ignored.
                if (sendTemplate(context, status, o[2], offerLabel(o[5], o[4]), o[3])
                        && "bundle_delivered".equals(status)) {
                    try {
                        Rating.maybeAsk(context, o[2]);
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                useReceipt(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends free text with no offer or amount, so any {offer} or {amount} in it becomes "the
     * bundle" or "your payment".
     */
    public static void sendText(Context context, String phone, String text, String key) {
        if (!AppPrefs.autoReplies(context) || text == null || text.trim().isEmpty()) {
            return;
        }
        deliver(context, phone, fillOne(context, text, phone, "", ""), key);
    }

    /**
     * An unknown or null code falls back to the given name up to " – ". A known offer uses its
     * catalogue name up to " – " plus its validity in brackets, unless the name already contains
     * that validity once case and non-alphanumerics are ignored. "1GB Data" with validity "1 Hour"
     * gives "1GB Data (1 Hour)", but "1GB 1 Hour" stays as it is.
     */
    public static String offerLabel(String offerCode, String offerName) {
        Offer o = offerCode == null ? null : OfferRules.findByCode(offerCode);
        if (o == null) {
            return offerName == null ? "" : offerName.split(" – ")[0];
        }
        String base = o.name.split(" – ")[0].trim();
        String duration = o.validity == null ? "" : o.validity.trim();
        boolean inBase = duration.isEmpty()
                || base.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "")
                .contains(duration.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", ""));
        return base + (inBase ? "" : " (" + duration + ")");
    }

    /**
     * Returns false when template() gives null: auto replies off, an unknown key or a disabled
     * template. When Lang says the customer reads Swahili and has text for the key, that text
     * replaces the English. Errors there keep the English text. True means the message was handed
     * to deliver, which can still drop it for an invalid number.
     */
    private static boolean sendTemplate(Context context, String key, String phone, String offer, String amount) {
        String message = template(context, key);
        if (message == null) {
            return false;
        }
        try {
            if (Lang.isSw(context, phone)) {
                String s = Lang.text(context, key);
                if (s != null) {
                    message = s;
                }
            }
        } catch (Exception ignored) {
        }
        deliver(context, phone, fillOne(context, message, phone, offer, amount), key);
        return true;
    }

    /**
     * Walks the progressively shorter variants from SmsFit.shorter. Each variant is tried first
     * with the full offer name and then with the short one. The first result that fits the limit
     * wins, and if none fits the last variant with the short name is hard-cut to the limit.
     */
    public static String fillOne(Context context, String template, String phone, String offer, String amount) {
        int limit = limit(context);
        String shortOffer = SmsFit.shortOffer(offer);
        List<String> variants = SmsFit.shorter(template);
        for (String t : variants) {
            String msg = SmsFit.clean(fill(context, t, phone, offer, amount));
            if (SmsFit.fits(msg, limit)) {
                return msg;
            }
            if (offer != null && !shortOffer.equals(offer.trim())) {
                msg = SmsFit.clean(fill(context, t, phone, shortOffer, amount));
                if (SmsFit.fits(msg, limit)) {
                    return msg;
                }
            }
        }
        return SmsFit.cut(fill(context, variants.get(variants.size() - 1), phone, shortOffer, amount), limit);
    }

    /**
     * Returns 145 when a sender-ID route is available, either the gateway is ready or the website
     * relay is allowed with a ready sender ID, and 160 for the SIM route. Any error gives 160.
     * deliver uses the same test to choose its route.
     */
    public static int limit(Context context) {
        try {
            Context c = context.getApplicationContext();
            if (SmsGateway.ready(c) || (SmsGateway.webAllowed(c) && ServerSync.senderIdReady(c))) {
                return 145;
            }
        } catch (Exception ignored) {
        }
        return 160;
    }

    /**
     * The fixed text has no {offer}, so the empty offer only matters through fill's general rules.
     */
    public static void sendClosed(Context context, String phone, int amount) {
        if (!AppPrefs.autoReplies(context)) {
            return;
        }
        String message = "Hi {name}, KES {amount} received. {shop} is closed now; " +
                "your bundle goes out when we open. Help: {care}";
        deliver(context, phone, fillOne(context, message, phone, "", String.valueOf(amount)), "closed");
    }

    /**
     * Phrase-level rewrites for missing values run before the generic replacements, so sentences
     * stay grammatical. With no offer, "Your {offer} is being sent" becomes "Your bundle is being
     * sent". With no amount, "Your KES {amount} is safe" becomes "Your payment is safe". The final
     * pass collapses runs of spaces and removes spaces before periods and commas.
     */
    public static String fill(Context context, String template, String phone, String offer, String amount) {
        String message = template;
        String name = AppPrefs.agentName(context);
        String care = ShopAccount.carePhone(context);
        if (care == null || care.isEmpty()) {
            care = AppPrefs.agentPhone(context);
        }
        if (offer == null || offer.trim().isEmpty()) {
            message = message.replace(" for {offer}", "").replace("your {offer}", "your bundle").replace("Your {offer}", "Your bundle")
                    .replace("{offer}", "the bundle");
        }
        if (amount == null || amount.trim().isEmpty()) {
            message = message.replace(", KES {amount}", "").replace(" your KES {amount}", " your payment").replace("Your KES {amount}", "Your payment")
                    .replace("KES {amount}", "your payment");
        }
        // The receipt is resolved only when the text uses {receipt}. A thread-local value is used
        // as set, with QD-prefixed or short codes blanked; otherwise the latest database receipt
        // for the phone is used.
        String code = message.contains("{receipt}")
                ? (RECEIPT.get() == null ? lastReceipt(context, phone)
                    : (RECEIPT.get().trim().startsWith("QD") || RECEIPT.get().trim().length() < 6
                        ? "" : RECEIPT.get().trim().toUpperCase(Locale.US)))
                : "";
        // With no receipt, the surrounding "(M-Pesa …)" wording goes too. "KES 19 received (M-Pesa
        // {receipt})." becomes "KES 19 received.".
        if (code.isEmpty()) {
            message = message.replace(" (M-Pesa {receipt})", "").replace("M-Pesa {receipt}, ", "")
                    .replace("M-Pesa {receipt}. ", "").replace("M-Pesa {receipt}", "")
                    .replace("{receipt}", "");
        }
        String till = AppPrefs.agentTill(context);
        String payto = payTo(context);
        // The deal is computed only when {deal} appears, because it scans the whole offer
        // catalogue. The offer just sent is excluded from the suggestion.
        String deal = message.contains("{deal}") ? deal(phone, offer) : "";
        // With no payment destination, the known "buy again" sentences in English and Swahili are
        // removed whole. Any other {payto} is simply blanked.
        if (payto.isEmpty()) {
            message = message.replace(" Buy again anytime: {payto}.", "").replace("Buy again anytime: {payto}. ", "")
                    .replace(" Buy again today on {payto}.", "").replace(" Nunua tena leo kwa {payto}.", "").replace("{payto}", "");
        }
        // A shop link exists only when server sync is connected and a shop code is set. Otherwise
        // the sentences that introduce the link are removed with it.
        String link = ServerSync.connected(context) && !ServerSync.shopCode(context).isEmpty()
                ? "https://shop.example/s.php?c=" + ServerSync.shopCode(context) : "";
        if (link.isEmpty()) {
            message = message.replace(" Order again: {link}", "")
                    .replace(" Buy more from {shop}: {link}", "").replace(" Buy more anytime: {link}", "")
                    .replace("{link}", "");
        }
        long now = System.currentTimeMillis();
        // Unset shop names and care numbers read "us" and "our number". The phone appears in
        // normalized local form, and date and time use the device clock, for example "14 Oct" and
        // "3:15 PM".
        return message.replace("{fullname}", fullOr(context, phone)).replace("{name}", firstName(context, phone))
                .replace("{offer}", offer == null ? "" : offer).replace("{amount}", amount == null ? "" : amount)
                .replace("{receipt}", code)
                .replace("{phone}", phone == null ? "" : MpesaParser.normalizePhone(phone))
                .replace("{shop}", name == null || name.isEmpty() ? "us" : name)
                .replace("{care}", care == null || care.isEmpty() ? "our number" : care)
                .replace("{till}", till == null ? "" : till).replace("{payto}", payto).replace("{deal}", deal)
                .replace("{date}", String.valueOf(DateFormat.format("dd MMM", now)))
                .replace("{time}", String.valueOf(DateFormat.format("h:mm a", now)))
                .replace("{link}", link)
                .replaceAll("\\s{2,}", " ").replace(" .", ".").replace(" ,", ",").trim();
    }

    /**
     * Used for {fullname}, where "Customer" reads better than the "there" that firstName gives.
     */
    private static String fullOr(Context context, String phone) {
        String name = fullName(context, phone);
        return name.isEmpty() ? "Customer" : name;
    }

    /**
     * Overwrites the saved template for every titled key with its current default. All are saved
     * enabled except payment_received and daily_limit_tomorrow, which are saved switched off. It
     * then records REPLIES_VERSION, so pushOnUpdate stops resetting, and logs the count, which is
     * 10 with the present tables.
     */
    public static int resetAllDefaults(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        int fixed = 0;
        for (String[] title : TITLES) {
            String body = defaultFor(title[0]);
            if (body != null) {
                boolean on = !"payment_received".equals(title[0])
                        && !"daily_limit_tomorrow".equals(title[0]);
                db.saveReplyTemplate(new ReplyTemplate(title[0], title[1], body, on));
                fixed++;
            }
        }
        context.getSharedPreferences("customer_names_v", Context.MODE_PRIVATE).edit()
                .putInt("replies_version", REPLIES_VERSION).apply();
        db.addLog("SMS replies set to the latest built-in wording (" + fixed + " messages)");
        return fixed;
    }

    /**
     * A missing stored version reads as 0, so a fresh install resets too. Once the stored version
     * reaches REPLIES_VERSION this does nothing, and errors are swallowed.
     */
    public static void pushOnUpdate(Context context) {
        try {
            SharedPreferences meta = context.getSharedPreferences("customer_names_v", Context.MODE_PRIVATE);
            if (meta.getInt("replies_version", 0) >= REPLIES_VERSION) return;
            resetAllDefaults(context);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces a stored message only when it exactly matches, after trimming, an older built-in
     * wording for its key. Text a shop has edited is left alone, and so are empty messages, which
     * template() handles at send time.
     */
    public static void upgradeDefaults(Context context) {
        try {
            DatabaseHelper db = new DatabaseHelper(context);
            for (ReplyTemplate t : db.replyTemplates()) {
                String current = t.message == null ? "" : t.message.trim();
                String latest = defaultFor(t.key);
                if (latest == null || current.equals(latest)) {
                    continue;
                }
                for (String[] pair : UPGRADES) {
                    if (pair[0].equals(t.key) && pair[1].equals(current)) {
                        t.message = latest;
                        db.saveReplyTemplate(t);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when auto replies are off, the key has no default, or the first stored row for
     * the key is disabled. A stored row that is empty or still in an older built-in wording is
     * rewritten to the default in the database during this call. With no stored row, or a database
     * error, the built-in default is used.
     */
    private static String template(Context context, String key) {
        if (!AppPrefs.autoReplies(context)) {
            return null;
        }
        String fallback = defaultFor(key);
        if (fallback == null) {
            return null;
        }
        try {
            DatabaseHelper db = new DatabaseHelper(context);
            for (ReplyTemplate t : db.replyTemplates()) {
                if (!key.equals(t.key)) {
                    continue;
                }
                if (!t.enabled) {
                    return null;
                }
                String stored = t.message == null ? "" : t.message.trim();
                boolean oldWording = false;
                for (String[] pair : UPGRADES) {
                    if (pair[0].equals(key) && pair[1].equals(stored)) {
                        oldWording = true;
                    }
                }
                if (stored.isEmpty() || oldWording) {
                    t.message = fallback;
                    db.saveReplyTemplate(t);
                    return fallback;
                }
                return stored;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Cuts the text to the route's limit and drops it unless the number normalizes to 07/01 plus
     * eight digits. It logs the message before sending, so the log id exists for the result. The
     * receipt is read here on the caller's thread, because the background threads below would not
     * see this thread's value.
     */
    private static void deliver(Context context, String phone, String message, String key) {
        String cut = SmsFit.cut(message, limit(context));
        String normalized = MpesaParser.normalizePhone(phone);
        if (!normalized.matches("0[17]\\d{8}") || cut == null || cut.isEmpty()) {
            return;
        }
        Context app = context.getApplicationContext();
        long logId = new DatabaseHelper(app).logSms(normalized, key, cut, RECEIPT.get());
        // The gateway send runs on a new thread. On failure the error is recorded and the same
        // text goes by SIM, logged with the gateway error in its route.
        if (SmsGateway.ready(app)) {
            new Thread(() -> {
                if (SmsGateway.send(app, normalized, cut)) {
                    logResult(app, logId, "Sender ID " + SmsGateway.sender(app), true);
                    AppExtras.senderIdResult(app, true, null);
                } else {
                    String error = SmsGateway.lastError(app);
                    AppExtras.senderIdResult(app, false, error);
                    logSim(app, logId,
                            "SIM — Sender ID failed" + (error == null || error.isEmpty() ? "" : ": " + error),
                            sendViaSim(app, normalized, cut, logId));
                }
            }).start();
            return;
        }
        // The website relay also runs on a new thread and falls back to SIM when the relay reports
        // failure.
        if (SmsGateway.webAllowed(app) && ServerSync.senderIdReady(app)) {
            new Thread(() -> {
                if (ServerSync.sendSmsViaServer(app, normalized, cut)) {
                    logResult(app, logId, "Sender ID (website)", true);
                } else {
                    logSim(app, logId, "SIM (Sender ID failed)",
                            sendViaSim(app, normalized, cut, logId));
                }
            }).start();
            return;
        }
        // The SIM path runs on the caller's thread. logSim marks the log pending when SmsManager
        // accepted the message, and simWatch confirms it later.
        logSim(app, logId, "SIM", sendViaSim(app, normalized, cut, logId));
    }

    /**
     * Sends one bulk message synchronously and returns whether it was sent or queued by SIM. The
     * text is not cut to the limit here. A website relay failure falls through to the SIM with
     * only the plain "SIM" route in the log.
     */
    public static boolean sendBulkOne(Context context, String phone, String message) {
        Context app = context.getApplicationContext();
        String normalized = MpesaParser.normalizePhone(phone);
        if (!normalized.matches("0[17]\\d{8}") || message == null || message.trim().isEmpty()) {
            return false;
        }
        long logId = new DatabaseHelper(app).logSms(normalized, "bulk", message);
        if (SmsGateway.ready(app)) {
            if (SmsGateway.send(app, normalized, message)) {
                logResult(app, logId, "Sender ID " + SmsGateway.sender(app), true);
                AppExtras.senderIdResult(app, true, null);
                return true;
            }
            String error = SmsGateway.lastError(app);
            AppExtras.senderIdResult(app, false, error);
            boolean ok = sendViaSim(app, normalized, message, logId);
            logSim(app, logId, "SIM — Sender ID failed" + (error == null || error.isEmpty() ? "" : ": " + error), ok);
            return ok;
        }
        if (SmsGateway.webAllowed(app) && ServerSync.senderIdReady(app)) {
            if (ServerSync.sendSmsViaServer(app, normalized, message)) {
                logResult(app, logId, "Sender ID (website)", true);
                return true;
            }
        }
        boolean ok = sendViaSim(app, normalized, message, logId);
        logSim(app, logId, "SIM", ok);
        return ok;
    }

    /**
     * Uses the same route test as limit(), with any error read as no sender ID.
     */
    public static boolean senderIdOn(Context context) {
        try {
            Context app = context.getApplicationContext();
            return SmsGateway.ready(app) || (SmsGateway.webAllowed(app) && ServerSync.senderIdReady(app));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Takes two texts: a sender-ID copy cut to 291 characters and a SIM copy cut to 160. It tries
     * the sender-ID route first when that copy is given, logging a failure as its own row, then
     * falls back to the SIM copy. It returns "Sender ID", "SIM" or null when nothing went out.
     */
    public static String sendPromo(Context context, String phone, String simCopy, String senderIdCopy, String logKey) {
        Context app = context.getApplicationContext();
        String normalized = MpesaParser.normalizePhone(phone);
        if (!normalized.matches("0[17]\\d{8}")) {
            return null;
        }
        DatabaseHelper db = new DatabaseHelper(app);
        if (senderIdCopy != null && !senderIdCopy.trim().isEmpty()) {
            String cut = SmsFit.cut(senderIdCopy, 291);
            if (SmsGateway.ready(app)) {
                long logId = db.logSms(normalized, logKey, cut);
                if (SmsGateway.send(app, normalized, cut)) {
                    logResult(app, logId, "Sender ID " + SmsGateway.sender(app), true);
                    return "Sender ID";
                }
                String error = SmsGateway.lastError(app);
                logResult(app, logId, "Sender ID failed" + (error == null || error.isEmpty() ? "" : ": " + error), false);
            } else if (SmsGateway.webAllowed(app) && ServerSync.senderIdReady(app)) {
                long logId = db.logSms(normalized, logKey, cut);
                if (ServerSync.sendSmsViaServer(app, normalized, cut)) {
                    logResult(app, logId, "Sender ID (website)", true);
                    return "Sender ID";
                }
                logResult(app, logId, "Sender ID failed", false);
            }
        }
        if (simCopy == null || simCopy.trim().isEmpty()) {
            return null;
        }
        String cut = SmsFit.cut(simCopy, 160);
        long logId = db.logSms(normalized, logKey, cut);
        // This overload passes no log id, so no delivery watcher is registered. "SIM" here means
        // SmsManager accepted the message, not that it was delivered.
        boolean ok = sendViaSim(app, normalized, cut);
        logResult(app, logId, "SIM", ok);
        return ok ? "SIM" : null;
    }

    /**
     * Always uses the SIM, so the customer sees a real number they can answer. The message is cut
     * with SmsFit's default length, and the result reflects only acceptance by SmsManager.
     */
    public static boolean sendReplyable(Context context, String phone, String message, String key) {
        String cut = SmsFit.cut(message);
        Context app = context.getApplicationContext();
        String normalized = MpesaParser.normalizePhone(phone);
        if (!normalized.matches("0[17]\\d{8}") || cut == null || cut.trim().isEmpty()) {
            return false;
        }
        long logId = new DatabaseHelper(app).logSms(normalized, key, cut, RECEIPT.get());
        boolean ok = sendViaSim(app, normalized, cut);
        logResult(app, logId, "SIM (so the customer can reply)", ok);
        return ok;
    }

    /**
     * Database errors are ignored, so a logging failure never affects sending.
     */
    private static void logResult(Context context, long logId, String route, boolean sent) {
        try {
            new DatabaseHelper(context).setSmsResult(logId, route, sent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Queued SIM messages are marked pending and confirmed later by the simWatch receiver.
     * Messages that were not queued are marked failed immediately.
     */
    private static void logSim(Context context, long logId, String route, boolean queued) {
        try {
            DatabaseHelper db = new DatabaseHelper(context);
            if (queued) {
                db.setSmsPending(logId, route);
            } else {
                db.setSmsResult(logId, route, false);
            }
        } catch (Exception ignored) {
        }
    }

    // Registers a one-shot receiver that confirms the logged SMS once every part has reported back.
    private static ArrayList<PendingIntent> simWatch(Context app, long logId, int parts) {
        // The action includes the log id, so each logged message has its own receiver and
        // broadcasts do not mix between messages.
        String action = app.getPackageName() + ".SIM_SENT." + logId;
        // Single-element arrays let the anonymous receiver count down the parts and remember a
        // failure across broadcasts.
        final int[] left = {parts};
        final boolean[] ok = {true};
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getResultCode() != android.app.Activity.RESULT_OK) {
                    ok[0] = false;
                }
                // It waits while parts are still outstanding and none has failed. The first
                // failure ends the watch at once, so later reports for that message are never
                // received.
                if (--left[0] > 0 && ok[0]) {
                    return;
                }
                try {
                    // Unregistering keeps the receiver from piling up, since every logged SIM
                    // message registers a new one.
                    app.unregisterReceiver(this);
                } catch (Exception ignored) {
                }
                try {
                    new DatabaseHelper(app).confirmSimSms(logId, ok[0]);
                } catch (Exception ignored) {
                }
            }
        };
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the receiver must declare whether it is exported. Not exported means only
        // this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(watcher, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(watcher, filter);
        }
        ArrayList<PendingIntent> result = new ArrayList<PendingIntent>();
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        for (int i = 0; i < parts; i++) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            // Each part gets its own request code, so the pending intents stay distinct. Log id 5
            // with two parts gives codes 40 and 41.
            result.add(PendingIntent.getBroadcast(app, (int) ((logId * 8 + i) % Integer.MAX_VALUE), intent, flags));
        }
        return result;
    }

    /**
     * A log id of -1 means no delivery watcher, so the caller must record the result itself.
     */
    private static boolean sendViaSim(Context context, String phone, String message) {
        return sendViaSim(context, phone, message, -1);
    }

    /**
     * Returns false without SEND_SMS permission. It uses the SIM subscription chosen by SmsGateway
     * when it is 0 or more, keeping the default manager if that lookup throws. True means the text
     * was handed to SmsManager; delivery is confirmed later only when a positive log id registered
     * a watcher.
     */
    private static boolean sendViaSim(Context context, String phone, String message, long logId) {
        if (context.checkSelfPermission(android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            SmsManager manager = SmsManager.getDefault();
            int sub = SmsGateway.sendSub(context);
            if (sub >= 0) {
                try {
                    manager = SmsManager.getSmsManagerForSubscriptionId(sub);
                } catch (Exception fallbackToDefaultSim) {
                }
            }
            ArrayList<String> parts = manager.divideMessage(message);
            ArrayList<PendingIntent> sentBy = null;
            if (logId > 0) {
                try {
                    // If registering the watcher fails, the message still goes out without sent
                    // intents and its log stays pending.
                    sentBy = simWatch(context.getApplicationContext(), logId, parts.size());
                } catch (Exception ignored) {
                }
            }
            // Texts longer than one SMS part are sent as a multipart message, with one watcher
            // intent per part.
            if (parts.size() > 1) {
                manager.sendMultipartTextMessage(phone, null, parts, sentBy, null);
            } else {
                manager.sendTextMessage(phone, null, message, sentBy == null ? null : sentBy.get(0), null);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mirrors fillOne with sample data for on-screen previews. It does not retry with a short
     * offer name, so a preview can be cut where a real send would fit.
     */
    public static String previewOne(Context context, String template) {
        int limit = limit(context);
        List<String> variants = SmsFit.shorter(template);
        for (String t : variants) {
            String msg = SmsFit.clean(preview(context, t));
            if (SmsFit.fits(msg, limit)) {
                return msg;
            }
        }
        return SmsFit.cut(preview(context, variants.get(variants.size() - 1)), limit);
    }

    /**
     * Fills placeholders with fixed samples, but uses the shop's real name, care number, till and
     * payment destination when set. Unlike fill it never removes a sentence for a missing value,
     * so every placeholder shows text.
     */
    public static String preview(Context context, String template) {
        String name = AppPrefs.agentName(context);
        String care = ShopAccount.carePhone(context);
        if (care == null || care.isEmpty()) {
            care = AppPrefs.agentPhone(context);
        }
        String till = AppPrefs.agentTill(context);
        String message = template == null ? "" : template;
        return message
                .replace("{fullname}", "John Kamau").replace("{name}", "John").replace("{offer}", "1GB Data (1 Hour)")
                .replace("{receipt}", "TJK1AB2CD3")
                .replace("{payto}", payTo(context).isEmpty() ? "Till 123456" : payTo(context))
                .replace("{deal}", "Try 1.5GB 3hrs for KES 50.")
                .replace("{amount}", "19").replace("{phone}", "0712345678")
                .replace("{shop}", name == null || name.isEmpty() ? "us" : name)
                .replace("{care}", care == null || care.isEmpty() ? "our number" : care).replace("{till}", till == null || till.isEmpty() ? "123456" : till)
                .replace("{date}", "14 Oct").replace("{time}", "3:15 PM")
                .replace("{link}", ServerSync.connected(context) && !ServerSync.shopCode(context).isEmpty()
                        ? "https://shop.example/s.php?c=" + ServerSync.shopCode(context) : "shop.example/s/yourshop");
    }

    /**
     * Returns "" for null and otherwise lower-cases with US locale rules, so the result does not
     * depend on the device language.
     */
    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    /**
     * Uses the payment_received template, which resetAllDefaults saves switched off, so it sends
     * nothing until a shop enables it.
     */
    public static void sendReceived(Context context, String phone, String offer, int amount) {
        sendTemplate(context, "payment_received", phone, offer, String.valueOf(amount));
    }
}
