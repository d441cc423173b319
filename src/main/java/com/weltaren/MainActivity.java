/*
 * Builds every screen of the shop phone in code. Each show method calls page() to replace the
 * whole view and sets where Back goes, and, where the screen should follow data changes, a repaint
 * that the REFRESH_DASHBOARD broadcast runs. Orders, offers and settings are read and written
 * through DatabaseHelper and the app's helper classes, and changes to the queue end with a
 * UssdQueueManager call. Slow work runs one job at a time on BACKGROUND and posts its result back
 * with runOnUiThread; customer screens tag their work with a CsPage so a result for a page already
 * left is dropped. Many taps go through separate listener and runnable classes that get this
 * activity and the values the package-private methods here take.
 */
package com.weltaren;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** The app's main screen: dashboard, orders, customers, offers and SMS setup. */
public class MainActivity extends Activity {

    /** One background step of a customer screen. */
    interface CsStep {
        /**
         * Whatever it throws is caught by runCs and toasted to the owner; the page's display step
         * is then not run.
         */
        void run() throws Exception;
    }

    /** One page of the customer screens. A step or its result for a page already left is dropped. */
    static class CsPage {
    }

    /** Work kept off the UI thread (customer figures, website and SMS company calls), one job at a time. */
    static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(r -> {
        // One daemon thread, so queued screen work never keeps the process alive and jobs run
        // strictly in order; a bulk text run delays customer figures queued after it.
        Thread t = new Thread(r, "screens");
        t.setDaemon(true);
        return t;
    });

    private static final int BRAND = Color.parseColor("#1B5E20");
    private static final int BRAND_SOFT = Color.parseColor("#E3F1E4");
    private static final int INK = Color.parseColor("#1C2430");
    private static final int MUTED = Color.parseColor("#667085");
    private static final int GROUND = Color.parseColor("#F5F7F6");
    private static final int WARN = Color.parseColor("#8A4B00");
    private static final int WARN_BG = Color.parseColor("#FFF4E5");
    private static final int RED = Color.parseColor("#B3261E");

    /**
     * Column order that rows from this list are read by: 0 id, 1 receipt code, 2 phone, 3 amount,
     * 4 status, 5 offer code, 6 offer name, 7 created time, 8 source, 9 note.
     */
    private static final String ORDER_COLS =
            "id, mpesa_code, phone, amount, status, offer_code, offer_name, created_at, source, note";
    /**
     * Index for index with TAB_STATUSES: tab i lists the comma-separated statuses at the same
     * index, and an empty entry means every status.
     */
    private static final String[] TAB_LABELS =
            {"All", "Waiting", "Delivered", "Check", "Failed", "Daily limit", "Unmatched", "Moved"};
    private static final String[] TAB_STATUSES = {"", "READY_FOR_USSD,WORKER_PAUSED,USSD_RUNNING,HANDING_BACK",
            "DELIVERED", "CHECK_DELIVERY", "FAILED,INSUFFICIENT_TOKEN", "LIMIT_TOMORROW,LIMIT_REFUND,REFUNDED",
            "UNMATCHED", "MOVED"};
    // Periods are whole days counted back from midnight; 0 is all time.
    private static final String[] PERIOD_LABELS = {"Today", "7 days", "30 days", "All time"};
    /**
     * PERIOD_VALUES feed the order list as text and PERIOD_DAYS the customer screens as numbers;
     * both follow PERIOD_LABELS index for index.
     */
    private static final String[] PERIOD_VALUES = {"1", "7", "30", "0"};
    private static final int[] PERIOD_DAYS = {1, 7, 30, 0};
    /**
     * Index for index with SOURCE_VALUES, which are matched against the order's source column; the
     * empty first value leaves source out of the query.
     */
    private static final String[] SOURCE_LABELS = {"All sources", "M-Pesa", "Quick dial", "Website", "By hand",
            "Scheduled"};
    private static final String[] SOURCE_VALUES = {"", "MPESA_SMS", "QUICK_DIAL", "WEBSITE", "MANUAL",
            "SCHEDULED_ORDER"};
    /**
     * TYPE_VALUES are what an offer stores as its type; TYPE_LABELS are shown on the editor's
     * chips at the same index.
     */
    private static final String[] TYPE_LABELS = {"Data", "Minutes", "SMS", "Call back"};
    private static final String[] TYPE_VALUES = {"DATA", "MINUTES", "SMS", "CALLBACK"};
    // Each SMS company's fields, as "provider:setting key".
    private static final String[] SMS_PROVIDERS = {"advanta", "africastalking", "custom"};
    /**
     * Index for index with SMS_PROVIDERS; a provider's fields are the SMS_ROWS that start with its
     * id and a colon.
     */
    private static final String[] SMS_PROVIDER_NAMES = {"Advanta", "Africa's Talking", "Other company"};
    /**
     * Only the part after the colon is the stored setting key, so api_key and sender of all three
     * providers, and username of the last two, read and write one shared setting each.
     */
    private static final String[] SMS_ROWS = {"advanta:api_key", "advanta:partner_id", "advanta:sender",
            "africastalking:username", "africastalking:api_key", "africastalking:sender",
            "custom:username", "custom:password", "custom:api_key", "custom:sender"};
    /**
     * One label per SMS_ROWS entry; showSmsProvider and saveSmsSetup walk both by the same index.
     */
    private static final String[] SMS_ROW_LABELS = {"API key", "Partner ID", "Sender ID (shortcode)",
            "Username", "API key", "Sender ID", "Username", "Password", "API key or token", "Sender ID"};
    // POST_NOTIFICATIONS is asked for from Android 13 on; older phones pass over it.
    private static final String[] PERMISSIONS = {Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Pack sizes on the Buy SMS chips; tapping one writes its size into the count field.
     */
    private static final int[] SMS_PACKS = {500, 1000, 5000, 10000};
    // The price per SMS the screen quotes, in cents; the website's bill is what counts.
    private static final int SMS_PRICE_CENTS = 50;
    /**
     * PLAN_VALUES are months, sent to the website as the renewal's months value through toInt.
     */
    private static final String[] PLAN_LABELS = {"1 month", "3 months", "6 months", "12 months"};
    private static final String[] PLAN_VALUES = {"1", "3", "6", "12"};

    /**
     * Set in onCreate only after the sign-in check; a phone sent to sign in never sets it.
     */
    private DatabaseHelper db;
    // Redraws the screen on show when the app's data changes; null on forms, so typing is kept.
    private Runnable repaint;
    // Where Back goes; null on Home.
    private Runnable back;
    /**
     * The customer page whose background work may still show. page() clears it and each customer
     * screen sets a fresh one; volatile because background steps read it while the UI thread
     * changes it.
     */
    private volatile CsPage csPage;
    /**
     * True once the refresh receiver is registered, so onDestroy does not unregister it after the
     * early exit to sign-in.
     */
    private boolean listening;

    /**
     * The list box of the orders screen, cleared and refilled by fillOrderResults.
     */
    private LinearLayout orderList;
    /**
     * The last chosen tab, kept with orderPeriod so Back from an order's details reopens the same
     * list.
     */
    private int orderTab;
    /**
     * Comma-separated statuses of the chosen tab, empty for all; orderTabLabel names the tab in
     * the empty-list message.
     */
    private String orderStatuses = "";
    private String orderTabLabel = "All";
    /**
     * A PERIOD_VALUES entry in days; orderSource holds a SOURCE_VALUES entry, empty for all
     * sources.
     */
    private String orderPeriod = "1";
    private String orderSource = "";

    /**
     * Months of the chosen plan as text, empty until a chip is tapped; renewButton stays disabled
     * until then.
     */
    private String renewalMonths = "";
    private Button renewButton;

    private final BroadcastReceiver refresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screens without a repaint, forms among them, let the broadcast pass.
            if (repaint != null) repaint.run();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The built-in customer wording is stored on the first start, before sign-in's first sync
        // brings the shop's own wording from the website.
        CustomerSms.pushOnUpdate(this);
        // A phone that is not signed in to the shop sells nothing: it signs in first.
        if (!ShopAccount.hasAccount(this) || !ShopAccount.isSignedIn(this)) {
            startActivity(new Intent(this, AccountAccessActivity.class));
            // Ended here, the activity never registers the receiver, so listening stays false.
            finish();
            return;
        }
        db = new DatabaseHelper(this);
        OfferRules.ensureLoaded(this);
        AppExtras.installShortcuts(this);
        // How the last runs ended, and what the website has, as the app starts.
        AppExtras.reportFreezes(this);
        ServerSync.kick(this);
        // Reading payment SMS, texting customers and dialling USSD need the owner's yes.
        requestPermissions(PERMISSIONS, 1);
        // An intent with this action runs the current screen's repaint through the refresh
        // receiver.
        IntentFilter f = new IntentFilter("com.weltaren.REFRESH_DASHBOARD");
        // The refresh is sent inside the app only; API 33+ must be told it is not exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(refresh, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(refresh, f);
        listening = true;
        // Home is drawn before openScreen, so it is what shows when the intent names no screen.
        showHome();
        // A re-created activity gets its first intent again; the screen was opened the first time.
        if (savedInstanceState == null) openScreen(getIntent());
    }

    /**
     * Runs after every answer, whichever permissions were granted; the request code and results
     * are not read.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Orders that came in while the phone could not dial are sold now.
        UssdQueueManager.startNext(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent so getIntent returns it; openScreen then removes its extra.
        setIntent(intent);
        openScreen(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws, so the flag guards it.
        if (listening) unregisterReceiver(refresh);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sub pages set back to their parent screen; on Home it is null and the system handles
        // Back, closing the activity.
        if (back != null) back.run();
        else super.onBackPressed();
    }

    /** Opens the screen a shortcut, the widget or a notification button asked for. */
    private void openScreen(Intent intent) {
        String screen = intent == null ? null : intent.getStringExtra("open_screen");
        if (screen == null) return;
        // Consumed, so the same intent never acts twice.
        intent.removeExtra("open_screen");
        // Unknown names do nothing. "today" opens tab 2, Delivered, for period "1", that is, since
        // midnight.
        switch (screen) {
            case "quickdial": showQuickDial(); break;
            case "toggle_selling": toggleSelling(); break;
            case "today": showOrders(2, "1"); break;
            case "failed": showFailed(); break;
            default: break;
        }
    }

    // ---- home ------------------------------------------------------------------------------

    private void showHome() {
        // A null title makes page() draw no Back line and leaves back null.
        LinearLayout b = page(null, null);
        // Set after page(), which clears repaint, so the broadcast redraws Home.
        repaint = this::showHome;
        boolean on = AppPrefs.isWorkerActive(this);
        text(b, on ? "● Selling" : "● Paused", 16, on ? BRAND : RED);
        // Counted as the sales widget counts them: delivered orders since midnight.
        int sales = 0, bundles = 0;
        // The aggregate always gives exactly one row; the loop only reads it. since("1") is the
        // start of today.
        for (String[] r : rows("SELECT COALESCE(SUM(amount),0), COUNT(*) FROM worker_transactions"
                + " WHERE status='DELIVERED' AND created_at >= ?", String.valueOf(since("1")))) {
            sales = toInt(r[0]);
            bundles = toInt(r[1]);
        }
        text(b, kes(sales) + " today", 28, INK).setTypeface(Typeface.DEFAULT_BOLD);
        text(b, bundles + (bundles == 1 ? " bundle" : " bundles") + " today · " + db.tokenBalance()
                + " tokens", 15, MUTED);
        button(b, on ? "Pause selling" : "Resume selling", v -> toggleSelling());

        // Index 1 and 2 of the alert fill in the sale and the reason; a tap clears the alert and
        // redraws Home.
        String[] alert = SmartUssd.alert(this);
        if (alert != null) {
            banner(b, "Offer Guard stopped a sale of " + alert[1] + ": " + alert[2] + "  (tap to dismiss)")
                    .setOnClickListener(v -> {
                        SmartUssd.clearAlert(this);
                        showHome();
                    });
        }
        String power = AppExtras.powerIssue(this);
        if (!power.isEmpty()) {
            // The settings screen is picked by the message's first words; any other message opens
            // the battery optimisation list.
            String where = power.startsWith("Battery saver") ? Settings.ACTION_BATTERY_SAVER_SETTINGS
                    : power.startsWith("Data saver") ? Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS
                    : Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
            banner(b, power).setOnClickListener(v -> {
                // startActivity throws when the phone has no screen for that action; the tap then
                // does nothing.
                try { startActivity(new Intent(where)); } catch (Exception ignored) { }
            });
        }
        String sid = AppExtras.senderIdProblem(this);
        if (!sid.isEmpty()) banner(b, sid).setOnClickListener(v -> showSmsSetup());

        button(b, "Orders", v -> showOrders(0, "1"));
        button(b, "Failed orders", v -> showFailed());
        // The count is read as Home is drawn; a refresh broadcast redraws Home with the new count.
        button(b, "Unmatched payments (" + db.countStatus("UNMATCHED") + ")", v -> showUnmatched());
        button(b, "Quick dial", v -> showQuickDial());
        button(b, "Offers", v -> showOffers(""));
        button(b, "Daily-limit fallbacks", v -> showRouting());
        button(b, "Settings", v -> showSettings());
        // Customers opens on the 30-day period with no search.
        button(b, "Customers", v -> showCustomers(30, ""));
        button(b, "SMS setup", v -> showSmsSetup());
        button(b, "Buy SMS", v -> showBuySms());
        button(b, "Renew plan", v -> showRenewalForm());
        button(b, "Support messages", v -> showSupport());
        button(b, "Pay details", v -> showPayDetails());
        button(b, "Shop QR code", v -> showQr());
    }

    private void toggleSelling() {
        // The stored state is flipped, not the label shown, so a stale button still toggles
        // correctly.
        boolean on = !AppPrefs.isWorkerActive(this);
        // AppPrefs redraws the shortcuts and the widget on every change of the selling state.
        AppPrefs.setWorkerActive(this, on);
        // Resuming records the time with AirtimeGuard and starts the next queued order at once;
        // pausing starts nothing.
        if (on) {
            AirtimeGuard.markResumed(this);
            UssdQueueManager.startNext(this);
        }
        db.addLog(on ? "Selling resumed by the owner" : "Selling paused by the owner");
        toast(on ? "Selling resumed" : "Selling paused");
        // Redraws whatever screen has a repaint, so Home's state line and button flip.
        if (repaint != null) repaint.run();
    }

    // ---- orders ----------------------------------------------------------------------------

    private void showOrders(int tab, String period) {
        // Back always goes to Home, whichever screen opened the orders.
        LinearLayout b = page("Orders", this::showHome);
        orderPeriod = period;
        // Each opening starts with all sources, matching the source button's first label below.
        orderSource = "";
        LinearLayout tabs = chipRow(b);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < TAB_LABELS.length; i++) {
            TextView t = chip(tabs, TAB_LABELS[i]);
            items.add(t);
            // The listener gets the tab's index, the chip list, its statuses and its label, the
            // same values selectOrderTab takes.
            t.setOnClickListener(new FillOrderResultsTabClickListener(this, i, items, TAB_STATUSES[i],
                    TAB_LABELS[i]));
        }
        LinearLayout filters = new LinearLayout(this);
        b.addView(filters);
        // The label is the PERIOD_LABELS entry at the index of the period passed in, e.g. "7"
        // gives "7 days ▾".
        button(filters, PERIOD_LABELS[Arrays.asList(PERIOD_VALUES).indexOf(period)] + " ▾",
                new FillOrderResultsClickListener(this, PERIOD_LABELS, PERIOD_VALUES, "period",
                        "Show orders from"));
        button(filters, SOURCE_LABELS[0] + " ▾",
                new FillOrderResultsClickListener(this, SOURCE_LABELS, SOURCE_VALUES, "source",
                        "Show orders that came by"));
        text(b, "Tap an order for its details; hold it for quick actions.", 13, MUTED);
        orderList = box(b);
        // A refresh rebuilds only the list, keeping tabs and filters as they were chosen.
        repaint = this::fillOrderResults;
        // Clicking the starting tab runs the same path as a tap: it marks the chip, stores its
        // statuses and fills the list, which needs orderList set just before.
        items.get(tab).performClick();
    }

    /** Lists the orders of the chosen tab, period and source, newest first. */
    private void fillOrderResults() {
        orderList.removeAllViews();
        // The period's start is always a filter; statuses and source are added only when chosen.
        StringBuilder sql = new StringBuilder("SELECT " + ORDER_COLS
                + " FROM worker_transactions WHERE created_at>=?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(since(orderPeriod)));
        if (!orderStatuses.isEmpty()) {
            // One placeholder per status: "FAILED,INSUFFICIENT_TOKEN" gives status IN (?,?), and
            // both names follow the since value in args, in placeholder order.
            String[] s = orderStatuses.split(",");
            sql.append(" AND status IN (").append(TextUtils.join(",", Collections.nCopies(s.length, "?")))
                    .append(")");
            args.addAll(Arrays.asList(s));
        }
        if (!orderSource.isEmpty()) {
            sql.append(" AND source=?");
            args.add(orderSource);
        }
        // At most 200 rows, highest id first.
        List<String[]> list = rows(sql.append(" ORDER BY id DESC LIMIT 200").toString(),
                args.toArray(new String[0]));
        if (list.isEmpty()) {
            // On the Failed tab this reads "No failed orders in this period."; on All, "No orders
            // in this period."
            text(orderList, "No " + (orderStatuses.isEmpty() ? "" : orderTabLabel.toLowerCase(Locale.US) + " ")
                    + "orders in this period.", 14, MUTED);
        }
        for (String[] r : list) orderRow(orderList, r);
    }

    void pickOrderFilter(String[] labels, String[] values, String filter,
            String title, View view) {
        // Any filter name other than "period" sets the source. The tapped button is relabelled
        // with the choice and the list refilled.
        pick(title, labels, (d, which) -> {
            if ("period".equals(filter)) orderPeriod = values[which];
            else orderSource = values[which];
            ((TextView) view).setText(labels[which] + " ▾");
            fillOrderResults();
        });
    }

    void selectOrderTab(int index, List items, String statuses,
            String label, View view) {
        // Only the tapped tab is marked. Its index, statuses and label are stored for
        // fillOrderResults and for Back from an order's details.
        for (int i = 0; i < items.size(); i++) mark((View) items.get(i), i == index);
        orderTab = index;
        orderStatuses = statuses;
        orderTabLabel = label;
        fillOrderResults();
    }

    private void orderRow(LinearLayout list, String[] r) {
        long id = Long.parseLong(r[0]);
        // r is in ORDER_COLS order. Amount and offer name come first, then phone, status and time,
        // and the note on a third line only when there is one; no offer name reads "no offer yet".
        TextView t = card(list, kes(toInt(r[3])) + " · " + (r[6] == null ? "no offer yet" : r[6]) + "\n"
                + r[2] + " · " + statusText(r[4]) + " · " + when(r[7])
                + (r[9] == null || r[9].isEmpty() ? "" : "\n" + r[9]));
        t.setOnClickListener(v -> showOrderDetails(id));
        // Returning true consumes the long press, so it is not also taken as the tap that opens
        // the details.
        t.setOnLongClickListener(v -> {
            orderQuickActions(id, r[4], r[2]);
            return true;
        });
    }

    /** What the owner can do with an order in this status: {action, label}. */
    private static String[][] actionsFor(String status) {
        // Each pair is {action code for runOrderAction, button label}; any other status gives no
        // actions.
        if (DeliveryCheck.STATUS.equals(status)) {
            return new String[][]{{"confirm", "Confirm delivered"}, {"again", "Send again"}};
        }
        if ("FAILED".equals(status)) return new String[][]{{"again", "Send again"}};
        if (DailyLimit.TOMORROW.equals(status)) return new String[][]{{"refund", "Refund instead"}};
        if (DailyLimit.REFUND.equals(status)) return new String[][]{{"refunded", "Mark refunded"}};
        return new String[0][];
    }

    private void orderQuickActions(long id, String status, String phone) {
        String[][] actions = actionsFor(status);
        // With no action for this status, a long press opens the details as a tap would.
        if (actions.length == 0) {
            showOrderDetails(id);
            return;
        }
        String[] labels = new String[actions.length];
        for (int i = 0; i < actions.length; i++) labels[i] = actions[i][1];
        // The dialog lists the labels; the chosen index picks the action code at the same
        // position.
        pick("Order " + id, labels,
                (d, which) -> new OrderQuickActionsRunnable(this, id, actions[which][0], phone).run());
    }

    void runOrderAction(long id, String action, String phone) {
        // An unknown action does nothing, but the screen is still redrawn below.
        switch (action) {
            case "again":
                toast(sendAgain(id, phone));
                break;
            case "confirm":
                DeliveryCheck.confirm(this, id, "Delivered – confirmed by the owner");
                toast("Marked delivered");
                break;
            case "refund":
                // The held order switches to a refund; the toast tells the owner to pay back by
                // hand, then mark it.
                DailyLimit.switchToRefund(this, id);
                toast("Send the money back to " + phone + ", then tap Mark refunded");
                break;
            case "refunded":
                DailyLimit.markRefunded(this, id);
                toast("Marked refunded");
                break;
            default:
                break;
        }
        // The list or the details on show are redrawn with the changed status.
        if (repaint != null) repaint.run();
    }

    /**
     * Puts an order back in the queue, as DeliveryCheck's automatic retry does, and says what was
     * done. A held order is first looked for in the inbox, so a confirmed bundle is not bought twice.
     */
    private String sendAgain(long id, String phone) {
        // Here o[2] is the phone, o[5] the offer code and o[6] the status; only an order held for
        // delivery checking is looked for in the inbox.
        String[] o = db.orderById(id);
        if (o != null && DeliveryCheck.STATUS.equals(o[6])) {
            Offer offer = OfferRules.findByCode(o[5]);
            // A code no longer among the offers gives no validity to check with.
            int found = DeliveryCheck.alreadyConfirmed(this, id, o[2], offer == null ? null : offer.validity);
            // Both early returns leave the order as it was; only the path below changes it.
            if (found == DeliveryCheck.CONFIRMED) return "Safaricom's SMS confirms it was delivered – not sent again";
            if (found == DeliveryCheck.ASK_AGENT) return "Not sent again: Safaricom confirmed a bundle to " + phone
                    + ", but another order to it ran at the same time – check which one it was";
        }
        // Retry records in the database and in ShopCare are cleared before the order is queued
        // again.
        db.clearTransactionRetry(id);
        ShopCare.clearRetry(this, id);
        db.updateWorkerTransactionStatus(id, "READY_FOR_USSD", "Sent again by the owner");
        db.addUssdStep(id, "info", "Sent again by the owner");
        db.addLog("Order " + id + ": sent again by the owner");
        UssdQueueManager.scheduleNext(this);
        return "Sending it again to " + phone;
    }

    /** Gives an order an offer and queues it. A price other than the payment is let through. */
    private void sendOffer(long id, Offer offer, int paid, String note) {
        // The offer is set first, so the order carries it when the queue is started at the end.
        db.setOrderOffer(id, offer);
        db.updateWorkerTransactionStatus(id, "READY_FOR_USSD", note);
        // E.g. KES 50 paid and a KES 20 offer differ, so SamePrices lets this order through.
        if (offer.amount != paid) SamePrices.allow(this, id);
        db.addUssdStep(id, "info", note);
        db.addLog("Order " + id + ": " + note);
        UssdQueueManager.startNext(this);
    }

    private void showOrderDetails(long id) {
        // o is read here as 1 receipt, 2 phone, 3 amount, 4 offer name, 6 status, 7 an extra line,
        // 8 time and 9 the value shown after the receipt.
        String[] o = db.orderById(id);
        // An order no longer in the database sends the owner back to the list.
        if (o == null) {
            showOrders(orderTab, orderPeriod);
            return;
        }
        LinearLayout b = page("Order " + id, () -> showOrders(orderTab, orderPeriod));
        // A refresh reloads the order, so a status change shows while the owner looks at it.
        repaint = () -> showOrderDetails(id);
        String name = CustomerSms.fullName(this, o[2]);
        card(b, kes(toInt(o[3])) + " · " + (o[4] == null ? "no offer yet" : o[4])
                + "\nTo " + o[2] + (name.isEmpty() ? "" : " (" + name + ")")
                + "\n" + (o[1] == null ? "" : "Receipt " + o[1] + " · ") + o[9] + "\n" + when(o[8]) + " · " + statusText(o[6])
                + (o[7] == null ? "" : "\n" + o[7]));
        for (String[] a : actionsFor(o[6])) {
            button(b, a[1], v -> new OrderQuickActionsRunnable(this, id, a[0], o[2]).run());
        }
        // Only failed, held-for-checking and moved-to-tomorrow orders can be given another offer.
        if ("FAILED".equals(o[6]) || DeliveryCheck.STATUS.equals(o[6]) || DailyLimit.TOMORROW.equals(o[6])) {
            button(b, "Send another offer", v -> {
                // The sellable offers are read at the tap, so an offer switched on meanwhile is
                // listed.
                List<Offer> offers = sellable();
                String[] labels = new String[offers.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = offers.get(i).name + " – " + kes(offers.get(i).amount);
                }
                // The runnable gets the id, the chosen code, phone, paid amount and old offer
                // name, the values sendOtherOffer takes.
                pick("Send instead", labels, (d, which) -> new OrderDetailsFullRunnable(this, id,
                        offers.get(which).code, o[2], o[3], o[4]).run());
            });
        }
        button(b, "Text the customer", v -> ask("Text " + o[2],
                text -> new OrderDetailsRunnable(this, id, o[2], text, "owner_text").run()));
        // Read as the page is drawn; after the change the page is redrawn, so the button flips.
        boolean blocked = Blacklist.isBlocked(this, o[2]);
        button(b, blocked ? "Unblock this number" : "Block this number", v -> {
            Blacklist.set(this, o[2], !blocked);
            db.addLog((blocked ? "Unblocked " : "Blocked ") + o[2] + " by the owner");
            toast(blocked ? "Unblocked " + o[2] : "Blocked " + o[2] + ": its payments and texts are ignored");
            showOrderDetails(id);
        });
    }

    void sendOtherOffer(long id, String code, String phone, String paid,
            String oldName) {
        Offer offer = OfferRules.findByCode(code);
        // A code no longer among the offers does nothing, with no toast.
        if (offer == null) return;
        // A held daily-limit order must not be released again later.
        DailyLimit.cancelHold(this, id);
        // A null old name, an order with no offer yet, leaves out the "instead of" part; the paid
        // text goes through toInt, so a missing amount counts as 0.
        sendOffer(id, offer, toInt(paid), "The owner chose " + offer.name
                + (oldName == null ? "" : " instead of " + oldName));
        toast("Sending " + offer.name + " to " + phone);
        if (repaint != null) repaint.run();
    }

    void textCustomer(long id, String phone, String text, String key) {
        // ask trims the text, so blank input sends nothing.
        if (text.isEmpty()) return;
        CustomerSms.sendText(this, phone, text, key);
        // The text goes into this order's steps.
        db.addUssdStep(id, "info", "Texted the customer: " + text);
        toast("Sent to " + phone);
    }

    private void showFailed() {
        LinearLayout b = page("Failed orders", this::showHome);
        repaint = this::showFailed;
        // Each action hands one message here: it is toasted and the failed list redrawn.
        Consumer<Object> report = message -> {
            toast(String.valueOf(message));
            if (repaint != null) repaint.run();
        };
        // The give action does not read the id 0 and empty phone passed with it.
        button(b, "Give waiting orders to other phones",
                v -> new FailedActionsRunnable(this, report, 0, "give", "").run());
        // Orders held for checking are listed with failed ones: last 7 days, up to 100, newest
        // first.
        List<String[]> list = rows("SELECT " + ORDER_COLS + " FROM worker_transactions"
                + " WHERE status IN ('FAILED','CHECK_DELIVERY') AND created_at>=? ORDER BY id DESC LIMIT 100",
                String.valueOf(since("7")));
        if (list.isEmpty()) text(b, "No failed orders in the last 7 days.", 14, MUTED);
        for (String[] r : list) {
            orderRow(b, r);
            long id = Long.parseLong(r[0]);
            // Each order's card is followed by its own Send again.
            button(b, "Send again", v -> new FailedActionsRunnable(this, report, id, "again", r[2]).run());
        }
    }

    void runFailedAction(Consumer report, long id, String action,
            String phone) {
        if ("give".equals(action)) {
            // GiveBack reports moved and kept counts too; only its message is shown, and the
            // return keeps the order from being sent again.
            GiveBack.run(this, null, "given back by the owner", true,
                    (moved, kept, message) -> report.accept(message));
            return;
        }
        report.accept(sendAgain(id, phone));
    }

    // ---- unmatched payments ------------------------------------------------------------------

    private void showUnmatched() {
        LinearLayout b = page("Unmatched payments", this::showHome);
        repaint = this::showUnmatched;
        // Every unmatched payment, whatever its age, up to 100, newest first.
        List<String[]> list = rows("SELECT " + ORDER_COLS + " FROM worker_transactions"
                + " WHERE status='UNMATCHED' ORDER BY id DESC LIMIT 100");
        if (list.isEmpty()) text(b, "No payment is waiting for an offer.", 14, MUTED);
        // Read once and used for every row.
        List<Offer> offers = sellable();
        for (String[] r : list) {
            long id = Long.parseLong(r[0]);
            int paid = toInt(r[3]);
            card(b, kes(paid) + " from " + r[2] + " · " + r[1] + " · " + when(r[7])
                    + (r[9] == null ? "" : "\n" + r[9]));
            LinearLayout chips = chipRow(b);
            // Offers the payment covers.
            for (Offer o : offers) {
                // E.g. KES 55 paid shows offers of 20 and 50 but not 99; an offer at exactly the
                // paid price is shown.
                if (o.amount > paid) continue;
                chip(chips, o.name + " – " + kes(o.amount))
                        .setOnClickListener(new UnmatchedClickListener(this, id, o, String.valueOf(paid)));
            }
        }
    }

    void sendUnmatchedOffer(long id, Offer offer, String paid, View view) {
        // A held payment was never charged: it costs a token as every sale does.
        if (!db.chargeToken()) {
            toast("No token balance – buy tokens first");
            return;
        }
        sendOffer(id, offer, toInt(paid), "The owner chose " + offer.name + " for this payment");
        toast("Sending " + offer.name);
        // Redrawn after queueing, so this payment, no longer unmatched, leaves the list.
        showUnmatched();
    }

    // ---- quick dial --------------------------------------------------------------------------

    private void showQuickDial() {
        LinearLayout b = page("Quick dial", this::showHome);
        // Categories keep the order in which their first offer appears; typeOf files offers with
        // no type under OTHER.
        Map<String, List<Offer>> byType = new LinkedHashMap<>();
        for (Offer o : sellable()) byType.computeIfAbsent(typeOf(o), k -> new ArrayList<>()).add(o);
        // With nothing sellable the page ends here, with no number field or Send.
        if (byType.isEmpty()) {
            text(b, "No offer is on. Add or switch on offers first.", 14, MUTED);
            return;
        }
        LinearLayout cats = chipRow(b);
        LinearLayout offerRow = chipRow(b);
        EditText phone = field(b, "Customer's number", "", InputType.TYPE_CLASS_PHONE);
        TextView summary = text(b, "", 16, INK);
        TextView price = text(b, "", 15, BRAND);
        TextView warning = text(b, "", 14, RED);
        TextView hours = text(b, "", 14, WARN);
        Button send = button(b, "Send", null);
        // Shared by the offer chips, the panel and Send: the offer now chosen.
        Offer[] chosen = new Offer[1];
        List<View> offerChips = new ArrayList<>();
        List<View> catChips = new ArrayList<>();
        for (String type : byType.keySet()) {
            // The chip's tag holds its type so the panel can mark the category of the chosen
            // offer.
            TextView c = chip(cats, title(type));
            c.setTag(type);
            catChips.add(c);
            c.setOnClickListener(v -> showQuickDialCategory(byType.get(type), offerRow, chosen, phone, summary,
                    offerChips, price, warning, hours, catChips, send));
        }
        // The panel of the category on show follows the typed number.
        watch(phone, () -> ((Runnable) phone.getTag()).run());
        // Send is enabled only when the panel sees both an offer and a number.
        send.setOnClickListener(v -> {
            Offer o = chosen[0];
            String p = MpesaParser.normalizePhone(phone.getText().toString());
            // The token is charged before the order exists; with none left nothing is saved.
            if (!db.chargeToken()) {
                toast("No token balance – buy tokens first");
                return;
            }
            // Saved ready to dial, with the offer's price as the order's amount.
            long id = db.saveWorkerTransaction("QUICK_DIAL", null, p, o.amount, o, "READY_FOR_USSD",
                    "Quick dial by the owner");
            db.addLog("Quick dial: " + o.name + " to " + p + " (order " + id + ")");
            UssdQueueManager.startNext(this);
            toast("Sending " + o.name + " to " + p);
            // Clearing the number runs the watcher, so the panel disables Send again.
            phone.setText("");
        });
        // Opening the first category also puts a panel in the phone field's tag before the owner
        // can type.
        catChips.get(0).performClick();
    }

    private void showQuickDialCategory(List<Offer> offers, LinearLayout row, Offer[] chosen, EditText phone,
            TextView summary, List<View> offerChips, TextView price, TextView warning, TextView hours,
            List<View> catChips, Button send) {
        // A new panel per category, stored in the phone field's tag so typing refreshes this one.
        Runnable panel = new QuickDialCategoryRunnable(this, chosen, phone, summary, offerChips, price, warning,
                hours, catChips, send);
        phone.setTag(panel);
        // The offer row and its chip list are rebuilt for this category alone.
        row.removeAllViews();
        offerChips.clear();
        for (Offer o : offers) {
            TextView c = chip(row, o.name + " – " + kes(o.amount));
            c.setTag(o);
            offerChips.add(c);
            c.setOnClickListener(v -> {
                chosen[0] = o;
                panel.run();
            });
        }
        // A category list always has at least one offer, so the first is chosen by default.
        chosen[0] = offers.get(0);
        panel.run();
    }

    void updateQuickDialPanel(Offer[] chosen, EditText input,
            TextView summary, List offerChips, TextView price, TextView warning, TextView hours, List catChips,
            Button send) {
        Offer o = chosen[0];
        // The typed number is read through normalizePhone, the same form Send saves with the
        // order.
        String phone = MpesaParser.normalizePhone(input.getText().toString());
        // Chips are matched by identity: each tag holds the Offer object itself.
        for (Object v : offerChips) mark((View) v, ((View) v).getTag() == o);
        for (Object v : catChips) mark((View) v, o != null && typeOf(o).equals(((View) v).getTag()));
        summary.setText(o == null ? "Pick an offer" : o.name + (o.validity == null ? "" : " (" + o.validity + ")")
                + (phone.isEmpty() ? "" : " to " + phone));
        price.setText(o == null ? "" : kes(o.amount));
        String network = WrongNumber.otherNetwork(phone);
        // The other-network warning wins; the daily-limit one needs a number and shows only for
        // numbers not on another network.
        warning.setText(!network.isEmpty()
                ? "This is an " + network + " number – Safaricom bundles cannot go to it."
                : !phone.isEmpty() && DailyLimit.limitedToday(this, phone)
                ? "This number already got a *180# offer today – Safaricom may refuse another." : "");
        // Outside the offer's hours only a note shows; Send stays enabled.
        hours.setText(o != null && !OfferHours.openNow(o.code) ? o.name + " is not on sale at this hour." : "");
        send.setEnabled(o != null && !phone.isEmpty());
    }

    // ---- offers and the offer editor ---------------------------------------------------------

    private void showOffers(String type) {
        LinearLayout b = page("Offers", this::showHome);
        List<Offer> all = OfferRules.all();
        Set<String> types = new LinkedHashSet<>();
        // The empty type stands for All and comes first.
        types.add("");
        for (Offer o : all) types.add(typeOf(o));
        LinearLayout row = chipRow(b);
        for (String t : types) {
            TextView c = chip(row, t.isEmpty() ? "All" : title(t));
            mark(c, t.equals(type));
            // Each type chip redraws the page filtered to that type.
            c.setOnClickListener(v -> showOffers(t));
        }
        List<Offer> shown = new ArrayList<>();
        for (Offer o : all) if (type.isEmpty() || typeOf(o).equals(type)) shown.add(o);
        String what = type.isEmpty() ? "all offers" : title(type) + " offers";
        Runnable again = () -> showOffers(type);
        LinearLayout bar = new LinearLayout(this);
        b.addView(bar);
        // Index 0 switches on and 1 switches off, as switchAllOffers reads it; only the offers
        // shown under the current filter are touched.
        button(bar, "All on", new AddOfferBulkBarClickListener(this, shown, 0, "Switched on", what, again));
        button(bar, "All off", new AddOfferBulkBarClickListener(this, shown, 1, "Switched off", what, again));
        button(bar, "Add offer", v -> showOfferEditor(null));
        if (shown.isEmpty()) text(b, "No offers yet. Tap Add offer to set up what you sell.", 14, MUTED);
        // Offers OfferHealth switched off, with the last reason it kept.
        Map<String, String> paused = new LinkedHashMap<>();
        // Each paused entry is read as {offer code, reason}.
        for (String[] p : OfferHealth.paused(this)) paused.put(p[0], p[1]);
        for (Offer o : shown) {
            card(b, o.name + " – " + kes(o.amount) + (o.active ? "" : "   (off)")
                    + (paused.containsKey(o.code) ? "\nPaused by itself after " + OfferHealth.FAIL_LIMIT
                    + " failed sales in a row: " + paused.get(o.code) : "") + "\n" + o.ussdStart + " · "
                    + o.code + "\nSMS: " + OfferReplies.label(this, o.code))
                    .setOnClickListener(v -> showOfferEditor(o));
        }
    }

    void switchAllOffers(List offers, int index, String done, String what,
            Runnable onDone, View view) {
        boolean on = index == 0;
        int n = 0;
        for (Object x : offers) {
            Offer o = (Offer) x;
            // Offers already in the wanted state are skipped and not counted, e.g. 5 shown with 2
            // already on gives "Switched on: 3 offers".
            if (o.active == on) continue;
            o.active = on;
            db.saveCustomOffer(o);
            // Switched back on by hand: its run of failures is forgotten.
            if (on) OfferHealth.resumed(this, o.code);
            n++;
        }
        // Loads the saved offers back, so OfferRules returns the new states.
        OfferRules.loadCustom(db.customOffers());
        // Orders waiting for an offer that is on again are sent now.
        if (on && n > 0) UssdQueueManager.startNext(this);
        db.addLog(done + " " + n + " of " + what);
        toast(done + ": " + n + (n == 1 ? " offer" : " offers"));
        onDone.run();
    }

    private void showOfferEditor(Offer offer) {
        boolean isNew = offer == null;
        // Back returns to all offers, whatever filter was on.
        LinearLayout b = page(isNew ? "New offer" : offer.name, () -> showOffers(""));
        EditText name = field(b, "Name, e.g. 1GB 1 hour", isNew ? "" : offer.name, InputType.TYPE_CLASS_TEXT);
        EditText price = field(b, "Price in KES", isNew ? "" : String.valueOf(offer.amount),
                InputType.TYPE_CLASS_NUMBER);
        EditText ussd = field(b, "USSD code, e.g. *180*5*{PHONE}#", isNew ? "" : offer.ussdStart,
                InputType.TYPE_CLASS_TEXT);
        EditText validity = field(b, "Validity, e.g. 1 hour", isNew ? "" : offer.validity,
                InputType.TYPE_CLASS_TEXT);
        // A one-slot array so the type chips can change it; a new offer, or one with no type,
        // starts as DATA.
        String[] type = {isNew || offer.type == null ? TYPE_VALUES[0] : offer.type};
        int shownType = Arrays.asList(TYPE_VALUES).indexOf(type[0]);
        // A stored type outside TYPE_VALUES is shown as it is, with no chip marked.
        TextView typeLabel = text(b, "Type: " + (shownType < 0 ? type[0] : TYPE_LABELS[shownType]), 14, MUTED);
        LinearLayout row = chipRow(b);
        List<View> chips = new ArrayList<>();
        for (int i = 0; i < TYPE_LABELS.length; i++) {
            TextView c = chip(row, TYPE_LABELS[i]);
            chips.add(c);
            mark(c, TYPE_VALUES[i].equals(type[0]));
            c.setOnClickListener(new OfferEditorOptionsClickListener(this, TYPE_LABELS, TYPE_VALUES, i, chips, type,
                    typeLabel));
        }
        EditText code = field(b, "Short code for this offer, e.g. D1GB", isNew ? "" : offer.code,
                InputType.TYPE_CLASS_TEXT);
        // An existing offer's code cannot be edited; replies, learned price and route are kept
        // under it.
        code.setEnabled(isNew);
        String saved = isNew ? null : OfferReplies.get(this, offer.code);
        // [0] on sale, on for a new offer; [1] customer SMS off, true when the stored reply is
        // OfferReplies.OFF.
        boolean[] flags = {isNew || offer.active, OfferReplies.OFF.equals(saved)};
        check(b, "On sale", flags[0], (v, on) -> flags[0] = on);
        check(b, "No customer SMS for this offer", flags[1], (v, on) -> flags[1] = on);
        // The box is empty when nothing is stored or the SMS is off.
        EditText sms = field(b, "Customer SMS for this offer (blank: your general message)",
                saved == null || flags[1] ? "" : saved,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The prices an offer may have.
        int[][] ranges = {{1, 100000}};
        // wasOn and the old USSD code let saveOffer tell what changed.
        button(b, "Save", new OfferEditorClickListener(this, name, price, ussd, validity, type, code, offer, flags,
                ranges, sms, !isNew && offer.active, isNew, isNew ? "" : offer.ussdStart));
        // Only a saved offer can learn a route.
        if (!isNew) button(b, "Learn its route (nothing is bought)", v -> learnRoute(offer));
    }

    /** Walks the offer's menu up to the payment screen to learn its route; the owner is told it. */
    private void learnRoute(Offer offer) {
        // The toast reports verify's answer: a walk started, or busy or not allowed.
        ask("A Safaricom number to walk " + offer.name + "'s menu with", number -> toast(
                UssdQueueManager.verify(this, offer, number) ? "Walking " + offer.name
                        + "'s menu – you are told its route before any payment"
                        : "A sale is running or the app may not dial this code – try again later"));
    }

    void pickOfferType(String[] labels, String[] values, int index,
            List items, String[] selected, TextView label, View view) {
        // The chosen value goes into the editor's one-slot type array, read on Save.
        selected[0] = values[index];
        label.setText("Type: " + labels[index]);
        for (int i = 0; i < items.size(); i++) mark((View) items.get(i), i == index);
    }

    void saveOffer(EditText name, EditText price, EditText ussd,
            EditText validity, String[] type, EditText code, Offer offer, boolean[] flags, int[][] ranges,
            EditText sms, boolean wasOn, boolean isNew, String oldUssd, View view) {
        String n = name.getText().toString().trim();
        String c = code.getText().toString().trim();
        String u = ussd.getText().toString().trim();
        // A non-numeric price gives 0 and fails the range check below.
        int amount = toInt(price.getText().toString());
        if (n.isEmpty() || c.isEmpty()) {
            toast("Type the offer's name and short code");
            return;
        }
        // Checks run in order and the first failure is toasted: name and code, price from 1 to
        // 100000, a dialable code, then, for a new offer, an unused code.
        if (amount < ranges[0][0] || amount > ranges[0][1]) {
            toast("Type a price from KES " + ranges[0][0] + " to KES " + ranges[0][1]);
            return;
        }
        if (!OfferPolicy.allowed(u)) {
            toast("The app may not dial " + (u.isEmpty() ? "an empty code" : u)
                    + ": only *180, *544, *188 and *444 codes ending in # are allowed");
            return;
        }
        if (isNew && OfferRules.findByCode(c) != null) {
            toast("Another offer already has the code " + c);
            return;
        }
        // An edit changes the passed offer object itself before it is saved.
        Offer o = isNew ? new Offer() : offer;
        o.code = c;
        o.name = n;
        o.amount = amount;
        o.ussdStart = u;
        o.type = type[0];
        String validityText = validity.getText().toString().trim();
        o.validity = validityText.isEmpty() ? null : validityText;
        o.active = flags[0];
        db.saveCustomOffer(o);
        OfferRules.loadCustom(db.customOffers());
        // With customer SMS off the OFF marker is stored; otherwise the typed text as it is, blank
        // included.
        OfferReplies.set(this, c, flags[1] ? OfferReplies.OFF : sms.getText().toString());
        // What was learned from Safaricom's menu belongs to the old code, and so does the route.
        if (!isNew && !u.equals(oldUssd)) {
            SmartUssd.forgetPrice(this, c);
            OfferRoutes.forgetOffer(this, c);
        }
        // Only an off-to-on change resets the failure run and, below, starts waiting orders;
        // editing an offer already on does neither.
        if (flags[0] && !wasOn) OfferHealth.resumed(this, c);
        db.addLog((isNew ? "Offer added: " : "Offer changed: ") + n + " – KES " + amount);
        // Orders waiting for this offer are sent now that it is on.
        if (flags[0] && !wasOn) UssdQueueManager.startNext(this);
        toast("Saved " + n);
        showOffers("");
    }

    // ---- daily-limit fallbacks ---------------------------------------------------------------

    private void showRouting() {
        LinearLayout b = page("Daily-limit fallbacks", this::showHome);
        text(b, "When Safaricom's daily limit stops a *180# offer, the customer gets this instead.", 14, MUTED);
        List<Offer> all = OfferRules.all();
        boolean any = false;
        // Only offers DailyLimit counts as *180# ones get a fallback row.
        for (Offer w : all) {
            if (!DailyLimit.isBingwaOffer(w)) continue;
            any = true;
            text(b, w.name + " – " + kes(w.amount), 16, INK);
            // The first two values are fixed, "" for automatic and NONE; each eligible backup
            // offer follows by its code.
            List<String> labels = new ArrayList<>(Arrays.asList("Automatic (PataMore)", "No fallback"));
            List<String> values = new ArrayList<>(Arrays.asList("", "NONE"));
            for (Offer f : all) {
                if (!DailyLimit.eligibleBackup(f, w)) continue;
                labels.add(f.name + " – " + kes(f.amount));
                values.add(f.code);
            }
            String[] l = labels.toArray(new String[0]);
            String[] v = values.toArray(new String[0]);
            String current = DailyLimit.backupChoice(this, w.code);
            LinearLayout row = chipRow(b);
            List<View> items = new ArrayList<>();
            for (int i = 0; i < l.length; i++) {
                TextView c = chip(row, l[i]);
                items.add(c);
                // The stored choice is matched against these values; a stored code no longer
                // listed marks no chip.
                mark(c, v[i].equals(current));
                c.setOnClickListener(new RoutingClickListener(this, l, v, w.code, items));
            }
        }
        if (!any) text(b, "None of your offers is a *180# offer.", 14, MUTED);
        text(b, "With no fallback to send", 16, INK);
        // One policy for the whole app, saved as soon as a chip is tapped.
        choice(b, new String[]{"Stop and ask the customer to call", "Refund", "Send after midnight"},
                new String[]{"CALLBACK", "REFUND", "TOMORROW"}, DailyLimit.policy(this),
                policy -> DailyLimit.setPolicy(this, policy));
        check(b, "Only customers you delivered to before get a fallback; others wait for midnight",
                DailyLimit.fallbackOwnOnly(this), (v, on) -> DailyLimit.setFallbackOwnOnly(this, on));
        text(b, "KES added to the top-up that sends a fallback at once (0–1000)", 13, MUTED);
        EditText extra = field(b, "Extra KES", String.valueOf(DailyLimit.sendNowExtra(this)),
                InputType.TYPE_CLASS_NUMBER);
        // Saved on every change; blank or non-numeric text saves 0.
        watch(extra, () -> DailyLimit.setSendNowExtra(this, toInt(extra.getText().toString())));
    }

    void pickFallback(String[] labels, String[] values, String code,
            List items, View view) {
        // The tapped chip's position in its row picks the value; a view not in the row is ignored.
        int i = items.indexOf(view);
        if (i < 0) return;
        DailyLimit.setBackupChoice(this, code, values[i]);
        for (int j = 0; j < items.size(); j++) mark((View) items.get(j), j == i);
        toast("Fallback: " + labels[i]);
    }

    // ---- settings ----------------------------------------------------------------------------

    private void showSettings() {
        LinearLayout b = page("Settings", this::showHome);
        // These two checkboxes save at once; hours and relay below save only on their buttons.
        check(b, "Talking cashier: say each sale out loud", AppExtras.talkOn(this),
                (v, on) -> AppExtras.setTalk(this, on));
        check(b, "Give waiting orders to other phones when this phone cannot sell", GiveBack.enabled(this),
                (v, on) -> GiveBack.setEnabled(this, on));

        text(b, "Selling hours", 16, INK);
        // Read as {1 when limited, opening time, closing time}, the times in minutes after
        // midnight.
        int[] hours = OperatingHours.get(this);
        boolean[] hoursOn = {hours[0] == 1};
        check(b, "Sell only between these hours", hoursOn[0], (v, on) -> hoursOn[0] = on);
        EditText open = field(b, "Opens at, e.g. 07:00", clock(hours[1]), InputType.TYPE_CLASS_DATETIME);
        EditText close = field(b, "Closes at, e.g. 22:00", clock(hours[2]), InputType.TYPE_CLASS_DATETIME);
        button(b, "Save selling hours", v -> {
            int from = minutes(open.getText().toString());
            int to = minutes(close.getText().toString());
            // Either time failing minutes() stops the save, e.g. "7:5" or "25:00".
            if (from < 0 || to < 0) {
                toast("Type the hours as HH:MM, e.g. 07:00");
                return;
            }
            OperatingHours.set(this, hoursOn[0], from, to);
            String said = hoursOn[0] ? "Selling from " + clock(from) + " to " + clock(to) : "Selling at all hours";
            db.addLog(said);
            toast(said);
        });

        text(b, "Relay phones", 16, INK);
        text(b, "A relay phone takes payments and hands each one by SMS to its selling phone.", 13, MUTED);
        // A one-slot array: the chips set it and Save reads it; "" is a selling phone.
        String[] role = {Relay.role(this)};
        choice(b, new String[]{"Selling phone", "Relay phone"}, new String[]{"", "RELAY"}, role[0], r -> role[0] = r);
        EditText paired = field(b, "The other phone's number", Relay.pairedPhone(this), InputType.TYPE_CLASS_PHONE);
        button(b, "Save phone pair", v -> {
            Relay.setup(this, role[0], paired.getText().toString());
            // Read back after setup, so the message shows the number as stored.
            String pair = Relay.pairedPhone(this);
            String said = (role[0].isEmpty() ? "Selling phone" : "Relay phone")
                    + (pair.isEmpty() ? "" : ", paired with " + pair);
            db.addLog(said);
            toast(said);
        });

        text(b, "Blocked numbers", 16, INK);
        Set<String> blocked = Blacklist.all(this);
        if (blocked.isEmpty()) text(b, "No number is blocked. Block one from its order's details.", 14, MUTED);
        // Each unblock redraws Settings, dropping that number's button.
        for (String phone : blocked) {
            button(b, "Unblock " + phone, v -> {
                Blacklist.set(this, phone, false);
                db.addLog("Unblocked " + phone + " by the owner");
                showSettings();
            });
        }
    }

    /** Minutes after midnight of a time typed as H:MM or HH:MM, up to 24:00; -1 for anything else. */
    private static int minutes(String time) {
        String t = time.trim();
        // Minutes need two digits up to 59: "7:5" fails, "7:05" passes.
        if (!t.matches("\\d{1,2}:[0-5]\\d")) return -1;
        // E.g. "7:05" gives 425 and "24:00" gives 1440; "24:30" gives 1470, past 24 hours, so -1.
        int m = toInt(t.substring(0, t.indexOf(':'))) * 60 + toInt(t.substring(t.indexOf(':') + 1));
        return m <= 24 * 60 ? m : -1;
    }

    private static String clock(int minutes) {
        // 425 gives "07:05"; 1440 gives "24:00", the top value minutes() accepts.
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    // ---- customers ---------------------------------------------------------------------------

    private void showCustomers(int days, String search) {
        LinearLayout b = page("Customers", this::showHome);
        LinearLayout row = chipRow(b);
        for (int i = 0; i < PERIOD_DAYS.length; i++) {
            int d = PERIOD_DAYS[i];
            TextView c = chip(row, PERIOD_LABELS[i]);
            mark(c, d == days);
            // Each period chip redraws the page with that period and the same search.
            c.setOnClickListener(v -> showCustomers(d, search));
        }
        LinearLayout line = new LinearLayout(this);
        b.addView(line);
        EditText find = field(line, "Name or number", search, InputType.TYPE_CLASS_TEXT);
        // Find redraws with the trimmed search and the same period.
        button(line, "Find", v -> showCustomers(days, find.getText().toString().trim()));
        TextView status = text(b, "Working…", 14, MUTED);
        LinearLayout list = box(b);
        // A fresh CsPage marks this page's work; leaving or reopening replaces csPage, and both
        // the step and the display check it.
        CsPage page = new CsPage();
        csPage = page;
        // The period's time and zone are taken now, on the UI thread, and handed to the step.
        CustomerStats.Period q = new CustomerStats.Period(days);
        List[] found = new List[1];
        // The step gets the page, period, time, zone, result slot and search, the values
        // loadCustomers takes, and fills found[0].
        runCs(new CustomersStep(this, page, q, System.currentTimeMillis(), TimeZone.getDefault(), found, search),
                () -> {
                    if (page != csPage) return;
                    List<Customer> customers = found[0];
                    status.setText(customers.size() + (customers.size() == 1 ? " customer" : " customers"));
                    // The bulk text button appears only when someone is listed.
                    if (!customers.isEmpty()) button(list, "Text these customers", v -> textCustomers(customers));
                    for (Customer c : customers) {
                        // A customer with no name shows the number alone.
                        card(list, (c.name.isEmpty() ? c.phone : c.name + " · " + c.phone) + "\n" + c.orders
                                + (c.orders == 1 ? " order · " : " orders · ") + kes(c.spent) + " · " + c.offers
                                + (c.offers == 1 ? " offer" : " offers") + " · last " + when(c.lastSeen))
                                .setOnClickListener(v -> showCustomerProfile(c, q));
                    }
                });
    }

    /** Texts each listed customer, one by one: under the Sender ID when it is on, else from the SIM. */
    private void textCustomers(List<Customer> customers) {
        ask("Text " + customers.size() + (customers.size() == 1 ? " customer" : " customers"), text -> {
            if (text.isEmpty()) return;
            // The application context outlives this screen, which may close while texts go out.
            Context app = getApplicationContext();
            BACKGROUND.execute(() -> {
                boolean senderId = CustomerSms.senderIdOn(app);
                int sent = 0;
                // With the Sender ID on, each text is a promo counted when the call returns
                // non-null; otherwise it goes from the SIM and counts when the call returns true.
                for (Customer c : customers) {
                    if (senderId ? CustomerSms.sendPromo(app, c.phone, text, text, "promo") != null
                            : CustomerSms.sendBulkOne(app, c.phone, text)) sent++;
                }
                String said = "Sent to " + sent + " of " + customers.size() + " customers";
                // The tally is toasted on the UI thread once every customer is tried.
                runOnUiThread(() -> toast(said));
            });
        });
    }

    void loadCustomers(CsPage page, CustomerStats.Period query, long time,
            TimeZone timeZone, List[] results, String text) throws Exception {
        // Runs on BACKGROUND; when the page has been left or reopened no query runs and results[0]
        // stays unset.
        if (page != csPage) return;
        results[0] = CustomerStats.customers(this, query.since(time, timeZone), text);
    }

    private void showCustomerProfile(Customer customer, CustomerStats.Period q) {
        // Back returns to the customer list for the same period, with the search cleared.
        LinearLayout b = page(customer.name.isEmpty() ? customer.phone : customer.name,
                () -> showCustomers(q.days, ""));
        LinearLayout head = box(b);
        LinearLayout figures = box(b);
        LinearLayout offers = box(b);
        LinearLayout none = box(b);
        LinearLayout working = box(b);
        // views[0] is the header line; views[1] to views[4] hold one card per period, in
        // PERIOD_DAYS order.
        TextView[] views = new TextView[1 + PERIOD_DAYS.length];
        views[0] = text(head, "", 15, MUTED);
        for (int i = 1; i < views.length; i++) views[i] = card(figures, "");
        text(none, "Nothing delivered to this number in the period.", 14, MUTED);
        text(working, "Working…", 14, MUTED);
        EditText owed = field(b, "Amount owed (KES)", "", InputType.TYPE_CLASS_NUMBER);
        EditText note = field(b, "Note", "", InputType.TYPE_CLASS_TEXT);
        TextView debt = text(b, "", 15, INK);
        button(b, "Record debt", v -> addDebt(customer, owed, note, debt));
        // Header, figures and the empty note stay hidden until the profile is filled; "Working…"
        // shows meanwhile.
        head.setVisibility(View.GONE);
        figures.setVisibility(View.GONE);
        none.setVisibility(View.GONE);
        CustomerStats.Profile[] profiles = new CustomerStats.Profile[PERIOD_DAYS.length];
        Map<String, Integer> bought = new LinkedHashMap<>();
        CsPage page = new CsPage();
        csPage = page;
        // The step fills profiles and bought off the UI thread; the runnable is given the same
        // arrays and views that fillCustomerProfile takes.
        runCs(new CustomerProfileStep(this, profiles, q, customer, System.currentTimeMillis(), TimeZone.getDefault(),
                        page, bought),
                new CustomerProfileRunnable(this, customer, profiles, page, bought, views, head, figures, offers,
                        none, working));
    }

    /** Records an amount the customer owes on the website and shows the total it answers. */
    private void addDebt(Customer customer, EditText owed, EditText note, TextView answer) {
        int amount;
        try {
            // Strict parse: blank or non-numeric input stops here with a toast and no website
            // call.
            amount = Integer.parseInt(owed.getText().toString().trim());
        } catch (NumberFormatException e) {
            toast("Type the amount owed in KES");
            return;
        }
        String about = note.getText().toString().trim();
        answer.setText("Asking the website…");
        Context app = getApplicationContext();
        BACKGROUND.execute(() -> {
            String said;
            try {
                // The website's answer, a total in KES, replaces the status line; a failure shows
                // the exception's message.
                said = "Owes " + kes(AppExtras.addCredit(app, customer.phone, amount, customer.name, about));
            } catch (Exception e) {
                said = e.getMessage();
            }
            String shown = said;
            runOnUiThread(() -> answer.setText(shown));
        });
    }

    void loadCustomerProfile(CustomerStats.Profile[] profiles,
            CustomerStats.Period query, Customer customer, long time, TimeZone timeZone, CsPage page, Map map)
            throws Exception {
        if (page != csPage) return;
        // One profile per period, today, 7 days, 30 days and all time, each from its own midnight
        // start.
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = CustomerStats.profile(this, customer.phone, PERIOD_LABELS[i],
                    new CustomerStats.Period(PERIOD_DAYS[i]).since(time, timeZone));
        }
        // Offers bought are counted only over the period the list was opened with.
        map.putAll(CustomerStats.offers(this, customer.phone, query.since(time, timeZone)));
    }

    void fillCustomerProfile(Customer customer,
            CustomerStats.Profile[] profiles, CsPage page, Map map, TextView[] views, LinearLayout head,
            LinearLayout figures, LinearLayout offers, LinearLayout none, LinearLayout working) {
        if (page != csPage) return;
        working.setVisibility(View.GONE);
        String name = CustomerSms.fullName(this, customer.phone);
        // The last profile is the all-time one, as PERIOD_DAYS ends with 0, so last seen covers
        // the whole history.
        long last = profiles[profiles.length - 1].lastSeen;
        views[0].setText((name.isEmpty() ? "" : name + " · ") + customer.phone
                + (last > 0 ? " · last seen " + when(last) : ""));
        head.setVisibility(View.VISIBLE);
        for (int i = 0; i < profiles.length; i++) {
            CustomerStats.Profile p = profiles[i];
            views[i + 1].setText(p.label + ": " + p.orders + (p.orders == 1 ? " order · " : " orders · ")
                    + kes(p.spent));
        }
        figures.setVisibility(View.VISIBLE);
        offers.removeAllViews();
        if (!map.isEmpty()) text(offers, "Offers bought", 16, INK);
        // Each entry is shown as offer × count, in the map's order.
        for (Object e : map.entrySet()) {
            Map.Entry x = (Map.Entry) e;
            text(offers, x.getKey() + " × " + x.getValue(), 14, INK);
        }
        // The empty note shows when nothing was bought in the period.
        none.setVisibility(map.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void runCs(CsStep step, Runnable show) {
        // The display step runs only when the work succeeds; a failure toasts its message instead.
        // Both go back to the UI thread.
        BACKGROUND.execute(() -> {
            try {
                step.run();
                runOnUiThread(show);
            } catch (Exception e) {
                runOnUiThread(() -> toast("Could not work out the figures: " + e.getMessage()));
            }
        });
    }

    // ---- SMS setup ---------------------------------------------------------------------------

    private void showSmsSetup() {
        LinearLayout b = page("SMS setup", this::showHome);
        text(b, "Customer SMS can go out under your own Sender ID through your SMS company.", 14, MUTED);
        LinearLayout chipBox = chipRow(b);
        TextView title = text(b, "", 16, INK);
        LinearLayout form = box(b);
        LinearLayout link = box(b);
        LinearLayout route = box(b);
        TextView[] labels = new TextView[SMS_ROWS.length];
        EditText[] fields = new EditText[SMS_ROWS.length];
        for (int i = 0; i < SMS_ROWS.length; i++) {
            // E.g. "advanta:partner_id" gives the key partner_id.
            String key = SMS_ROWS[i].substring(SMS_ROWS[i].indexOf(':') + 1);
            labels[i] = text(form, SMS_ROW_LABELS[i], 13, MUTED);
            // Only the password row is masked.
            fields[i] = field(form, SMS_ROW_LABELS[i], SmsGateway.get(this, key), "password".equals(key)
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        }
        TextView urlLabel = text(link, "", 13, MUTED);
        EditText url = field(link, "https://…", SmsGateway.get(this, "url"), InputType.TYPE_CLASS_TEXT);
        // [0] the website may send while no SMS company is set up (1) or not (0); [1] the SIM for SMS
        // from the phone, as its subscription id, -1 for the phone's default.
        String sim = SmsGateway.get(this, "sim");
        // Website sending is allowed unless "0" is stored, so a phone never set up allows it; a
        // blank SIM setting means the default, -1.
        int[] state = {"0".equals(SmsGateway.get(this, "web_allowed")) ? 0 : 1, sim.isEmpty() ? -1 : toInt(sim)};
        check(route, "While no SMS company is set up, let the website send with its Sender ID", state[0] == 1,
                (v, on) -> state[0] = on ? 1 : 0);
        LinearLayout sims = chipRow(route);
        List<View> simChips = new ArrayList<>();
        Map<Integer, String> simNames = new LinkedHashMap<>();
        simNames.put(-1, "Phone's default SIM");
        try {
            android.telephony.SubscriptionManager sm = getSystemService(android.telephony.SubscriptionManager.class);
            // Listing SIMs needs the phone permission; any failure, a null list included, leaves
            // only the default chip.
            for (android.telephony.SubscriptionInfo s : sm.getActiveSubscriptionInfoList()) {
                // Slots count from 0, so the first slot reads SIM 1.
                simNames.put(s.getSubscriptionId(), "SIM " + (s.getSimSlotIndex() + 1));
            }
        } catch (Exception ignored) { /* without the phone permission only the default is offered */ }
        for (Map.Entry<Integer, String> e : simNames.entrySet()) {
            TextView c = chip(sims, e.getValue());
            simChips.add(c);
            // A stored SIM no longer present marks no chip, though state keeps it until another is
            // tapped.
            mark(c, e.getKey() == state[1]);
            c.setOnClickListener(v -> {
                state[1] = e.getKey();
                for (View x : simChips) mark(x, x == v);
            });
        }
        Button save = button(b, "Save", null);
        // The stored provider; empty or unknown leaves the form hidden until a chip is tapped.
        String[] chosen = {SmsGateway.get(this, "provider")};
        TextView[] chips = new TextView[SMS_PROVIDERS.length];
        // The runnable gets every label and field one by one, as showSmsProvider takes them.
        Runnable layout = new SmsSetupRunnable(this, chosen, form, link, route, title, save, SMS_PROVIDERS, chips,
                SMS_PROVIDER_NAMES, SMS_ROWS, labels[0], fields[0], labels[1], fields[1], labels[2], fields[2],
                labels[3], fields[3], labels[4], fields[4], labels[5], fields[5], labels[6], fields[6], labels[7],
                fields[7], labels[8], fields[8], labels[9], fields[9], urlLabel);
        for (int i = 0; i < SMS_PROVIDERS.length; i++) {
            String id = SMS_PROVIDERS[i];
            chips[i] = chip(chipBox, SMS_PROVIDER_NAMES[i]);
            chips[i].setOnClickListener(v -> {
                chosen[0] = id;
                layout.run();
            });
        }
        save.setOnClickListener(new SmsSetupClickListener(this, state, chosen, SMS_ROWS, fields[0], fields[1],
                fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8], fields[9], url));
        // Lays out the stored provider's form before the owner taps anything.
        layout.run();
        button(b, "Customer SMS wording", v -> showTemplates());
    }

    /** The stored customer SMS wording, each opened to edit; one action puts back the built-in wording. */
    private void showTemplates() {
        LinearLayout b = page("Customer SMS wording", this::showSmsSetup);
        button(b, "Put back the built-in wording", v -> {
            // The toast shows the count resetAllDefaults returns; the list is redrawn with the
            // restored wording.
            toast(CustomerSms.resetAllDefaults(this) + " messages set to the built-in wording");
            showTemplates();
        });
        List<ReplyTemplate> all = db.replyTemplates();
        if (all.isEmpty()) text(b, "No wording is stored yet.", 14, MUTED);
        for (ReplyTemplate t : all) {
            card(b, t.title + (t.enabled ? "" : " (off)") + "\n" + t.message).setOnClickListener(v -> showTemplate(t));
        }
    }

    /** Edits one wording, with its preview filled with sample values, and saves it. */
    private void showTemplate(ReplyTemplate t) {
        LinearLayout b = page(t.title, this::showTemplates);
        boolean[] on = {t.enabled};
        check(b, "On: customers get this SMS", on[0], (v, checked) -> on[0] = checked);
        EditText message = field(b, "Wording", t.message,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text(b, "Preview", 13, MUTED);
        TextView preview = card(b, "");
        // The preview follows every change of the wording.
        Runnable show = () -> preview.setText(CustomerSms.previewOne(this, message.getText().toString()));
        watch(message, show);
        show.run();
        button(b, "Save", v -> {
            // Saved trimmed under the same key and title.
            db.saveReplyTemplate(new ReplyTemplate(t.key, t.title, message.getText().toString().trim(), on[0]));
            toast("Saved " + t.title);
            showTemplates();
        });
    }

    void showSmsProvider(String[] chosen, LinearLayout form, LinearLayout link,
            LinearLayout route, TextView title, Button save, String[] providers, TextView[] chips, String[] names,
            String[] rows, TextView label1, EditText field1, TextView label2, EditText field2, TextView label3,
            EditText field3, TextView label4, EditText field4, TextView label5, EditText field5, TextView label6,
            EditText field6, TextView label7, EditText field7, TextView label8, EditText field8, TextView label9,
            EditText field9, TextView label10, EditText field10, TextView urlLabel) {
        // at is -1 for an empty or unknown provider: no chip is marked, form, link and route are
        // hidden and Save is disabled.
        int at = Arrays.asList(providers).indexOf(chosen[0]);
        boolean picked = at >= 0;
        for (int i = 0; i < chips.length; i++) mark(chips[i], i == at);
        title.setText(picked ? "Your SMS company: " + names[at] : "Pick your SMS company");
        form.setVisibility(picked ? View.VISIBLE : View.GONE);
        link.setVisibility(picked ? View.VISIBLE : View.GONE);
        route.setVisibility(picked ? View.VISIBLE : View.GONE);
        TextView[] labels = {label1, label2, label3, label4, label5, label6, label7, label8, label9, label10};
        EditText[] fields = {field1, field2, field3, field4, field5, field6, field7, field8, field9, field10};
        for (int i = 0; i < rows.length; i++) {
            // A row shows only when it starts with the chosen provider and a colon, e.g. "custom:"
            // shows four rows.
            int shown = picked && rows[i].startsWith(providers[at] + ":") ? View.VISIBLE : View.GONE;
            labels[i].setVisibility(shown);
            fields[i].setVisibility(shown);
        }
        urlLabel.setText(picked ? names[at] + "'s sending link (URL)" : "");
        save.setText(picked ? "Save " + names[at] + " settings" : "Save");
        save.setEnabled(picked);
    }

    void saveSmsSetup(int[] state, String[] chosen, String[] rows,
            EditText field1, EditText field2, EditText field3, EditText field4, EditText field5, EditText field6,
            EditText field7, EditText field8, EditText field9, EditText field10, EditText url, View view) {
        String provider = chosen[0];
        // Nothing is saved before a provider is picked.
        if (provider == null || provider.isEmpty()) return;
        EditText[] fields = {field1, field2, field3, field4, field5, field6, field7, field8, field9, field10};
        SmsGateway.set(this, "provider", provider);
        for (int i = 0; i < rows.length; i++) {
            // Only the chosen provider's rows are written, e.g. for custom the keys username,
            // password, api_key and sender.
            if (!rows[i].startsWith(provider + ":")) continue;
            SmsGateway.set(this, rows[i].substring(provider.length() + 1), fields[i].getText().toString().trim());
        }
        SmsGateway.set(this, "url", url.getText().toString().trim());
        SmsGateway.set(this, "web_allowed", state[0] == 1 ? "1" : "0");
        // -1, the phone's default SIM, is stored as blank.
        SmsGateway.set(this, "sim", state[1] < 0 ? "" : String.valueOf(state[1]));
        db.addLog("SMS setup saved (" + provider + ")");
        // SmsGateway.ready picks the message; the settings are saved either way.
        toast(SmsGateway.ready(this) ? "Saved – customer SMS go out as " + SmsGateway.sender(this)
                : "Saved, but the link, API key or Sender ID is still missing");
    }

    // ---- support, pay details and the shop's QR code -----------------------------------------

    private void showSupport() {
        LinearLayout b = page("Support messages", this::showHome);
        EditText message = field(b, "Your message (blank: refresh the list)", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Button send = button(b, "Send", null);
        TextView status = text(b, "", 14, MUTED);
        LinearLayout list = box(b);
        send.setOnClickListener(v -> support(message.getText().toString(), message, status, list));
        // Opening the page only lists the messages, sending no text.
        support("", message, status, list);
    }

    /** Sends the text when there is one and lists the messages the website holds for this phone. */
    private void support(String text, EditText message, TextView status, LinearLayout list) {
        status.setText("Asking the website…");
        Context app = getApplicationContext();
        BACKGROUND.execute(() -> {
            try {
                JSONArray messages = AppExtras.support(app, text);
                runOnUiThread(() -> {
                    status.setText("");
                    // The box is cleared only when a real message was sent and the list came back.
                    if (!text.trim().isEmpty()) message.setText("");
                    list.removeAllViews();
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject m = messages.optJSONObject(i);
                        // Each message object shows its from and text fields.
                        card(list, m.optString("from") + ": " + m.optString("text"));
                    }
                });
            } catch (Exception e) {
                // A failure leaves the box and the old list as they were and shows the error.
                runOnUiThread(() -> status.setText(e.getMessage()));
            }
        });
    }

    /** How customers pay and whom they call, as customer SMS quote them; saved ones go to the website. */
    private void showPayDetails() {
        LinearLayout b = page("Pay details", this::showHome);
        String[] method = {ShopAccount.payMethod(this)};
        // A one-slot array so the chips can change the method before Save.
        choice(b, new String[]{"Till", "Paybill"}, new String[]{"TILL", "PAYBILL"}, method[0], m -> method[0] = m);
        EditText number = field(b, "Till or Paybill number", AppPrefs.agentTill(this), InputType.TYPE_CLASS_NUMBER);
        EditText account = field(b, "Paybill account (blank: none)", ShopAccount.payAccount(this), InputType.TYPE_CLASS_TEXT);
        EditText care = field(b, "Customer care phone", ShopAccount.carePhone(this), InputType.TYPE_CLASS_PHONE);
        button(b, "Save", v -> {
            // The number goes to AppPrefs and the rest to ShopAccount; syncPayDetails then sends
            // them to the website.
            AppPrefs.setAgentTill(this, number.getText().toString().trim());
            ShopAccount.savePayDetails(this, method[0], account.getText().toString().trim(),
                    care.getText().toString().trim());
            AppExtras.syncPayDetails(this);
            toast("Saved");
        });
    }

    /** The shop's page for customers to scan, once the phone is signed in to the website. */
    private void showQr() {
        LinearLayout b = page("Shop QR code", this::showHome);
        // The {link} customer SMS carry, built by fill itself; "" while not signed in and connected.
        String link = CustomerSms.fill(this, "{link}", "", "", "");
        if (link.isEmpty()) {
            text(b, "Sign in to the website first: the shop's page has no link yet.", 14, MUTED);
            return;
        }
        text(b, link, 14, MUTED);
        ImageView qr = new ImageView(this);
        // The bitmap is 240 dp wide, so its pixel size follows the screen density.
        qr.setImageBitmap(AppExtras.qr(link, dp(240)));
        b.addView(qr);
    }

    // ---- buying SMS and renewing the plan ----------------------------------------------------

    private void showBuySms() {
        LinearLayout b = page("Buy SMS", this::showHome);
        String sender = SmsGateway.sender(this);
        text(b, sender.isEmpty() ? "Set up your Sender ID first under SMS setup."
                : "SMS for your Sender ID " + sender, 14, MUTED);
        LinearLayout row = chipRow(b);
        EditText count = field(b, "Number of SMS", "", InputType.TYPE_CLASS_NUMBER);
        TextView price = text(b, "", 18, INK);
        Button buy = button(b, "Buy", null);
        TextView answer = text(b, "", 14, INK);
        // The chosen pack's index, -1 while the count is typed by hand.
        int[] selection = {-1};
        List<View> chips = new ArrayList<>();
        Runnable onDone = () -> {
            int n = toInt(count.getText().toString());
            // A typed count no longer is the package that was picked.
            if (selection[0] >= 0 && n != SMS_PACKS[selection[0]]) {
                mark(chips.get(selection[0]), false);
                selection[0] = -1;
            }
            // Price in whole KES, n × 50 cents ÷ 100: 1,000 SMS give 500 and 3 SMS give 1, the
            // remainder dropped.
            price.setText(n > 0 ? String.format(Locale.US, "%,d SMS – ", n) + kes(n * SMS_PRICE_CENTS / 100) : "");
        };
        for (int i = 0; i < SMS_PACKS.length; i++) {
            TextView c = chip(row, String.format(Locale.US, "%,d SMS", SMS_PACKS[i]));
            chips.add(c);
            // The listener gets the selection slot, pack index, count field, chips, pack sizes and
            // onDone, the values pickSmsPack takes.
            c.setOnClickListener(new BuySmsClickListener(this, selection, i, count, chips, SMS_PACKS, onDone));
        }
        watch(count, onDone);
        buy.setOnClickListener(v -> {
            int n = toInt(count.getText().toString());
            if (n <= 0) {
                toast("Pick or type how many SMS");
                return;
            }
            // Asks the website to bill item "sms" with the count.
            purchase(answer, "sms", "count", n);
        });
    }

    void pickSmsPack(int[] selection, int index, EditText input, List items,
            int[] counts, Runnable onDone, View view) {
        selection[0] = index;
        for (int i = 0; i < items.size(); i++) mark((View) items.get(i), i == index);
        // Setting the count also runs the field's watcher; the stored selection matches it, so the
        // chip stays marked.
        input.setText(String.valueOf(counts[index]));
        onDone.run();
    }

    private void showRenewalForm() {
        LinearLayout b = page("Renew your plan", this::showHome);
        long until = db.planUntil();
        // A plan ending in the future is shown; otherwise each sale costs a token and the balance
        // is shown.
        text(b, until > System.currentTimeMillis() ? "Your plan runs until " + when(until)
                : "No plan is running: each sale uses a token (" + db.tokenBalance() + " left).", 14, MUTED);
        LinearLayout row = chipRow(b);
        // Cleared at each opening, so the button waits for a fresh pick.
        renewalMonths = "";
        renewButton = button(b, "Pick a period", null);
        renewButton.setEnabled(false);
        TextView answer = text(b, "", 14, INK);
        // toInt of the chosen months, e.g. "3" gives 3.
        renewButton.setOnClickListener(v -> purchase(answer, "renewal", "months", toInt(renewalMonths)));
        List<View> chips = new ArrayList<>();
        for (int i = 0; i < PLAN_LABELS.length; i++) {
            TextView c = chip(row, PLAN_LABELS[i]);
            chips.add(c);
            c.setOnClickListener(new RenewalFormClickListener(this, PLAN_LABELS, PLAN_VALUES, i, chips));
        }
    }

    void pickRenewalPeriod(String[] labels, String[] values, int index,
            List items, View view) {
        renewalMonths = values[index];
        for (int i = 0; i < items.size(); i++) mark((View) items.get(i), i == index);
        // The button names the chosen period and is enabled from now on.
        renewButton.setText("Renew for " + labels[index]);
        renewButton.setEnabled(true);
    }

    /** Asks the website to bill a purchase and shows its answer. Nothing is added on the phone. */
    private void purchase(TextView answer, String item, String key, int value) {
        answer.setText("Asking the website…");
        Context app = getApplicationContext();
        BACKGROUND.execute(() -> {
            String said;
            try {
                // The answer's JSON is read from index 1 of what api returns.
                Object[] r = ServerSync.api(app, "/api/billing.php",
                        new JSONObject().put("item", item).put(key, value));
                JSONObject j = (JSONObject) r[1];
                // An error text wins; else paid decides. Any exception, a failed cast included,
                // reads as the website not reached.
                said = !j.optString("error").isEmpty() ? j.optString("error")
                        : j.optBoolean("paid") ? "Paid – the website adds it to your account."
                        : "Not paid – nothing was added.";
            } catch (Exception e) {
                said = "Could not reach the website – nothing was added.";
            }
            String shown = said;
            runOnUiThread(() -> answer.setText(shown));
        });
    }

    // ---- small helpers -----------------------------------------------------------------------

    /** A fresh scrolling page. Sub pages get a Back line and a title. */
    private LinearLayout page(String title, Runnable backTo) {
        // Clearing repaint and csPage first keeps a refresh or a late customer result from drawing
        // over the new page.
        repaint = null;
        back = backTo;
        csPage = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(GROUND);
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(b);
        // The whole content view is replaced; the previous page's views are dropped.
        setContentView(scroll);
        if (title != null) {
            // Every sub page passes both a title and a Back target, so backTo is set here.
            text(b, "‹ Back", 14, BRAND).setOnClickListener(v -> backTo.run());
            text(b, title, 22, INK).setTypeface(Typeface.DEFAULT_BOLD);
        }
        return b;
    }

    private LinearLayout box(LinearLayout parent) {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        parent.addView(l);
        return l;
    }

    private TextView text(LinearLayout parent, CharSequence s, float size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setPadding(0, dp(4), 0, dp(4));
        parent.addView(t);
        return t;
    }

    private TextView card(LinearLayout parent, CharSequence s) {
        TextView t = text(parent, s, 15, INK);
        t.setBackgroundColor(Color.WHITE);
        t.setPadding(dp(12), dp(10), dp(12), dp(10));
        ((LinearLayout.LayoutParams) t.getLayoutParams()).setMargins(0, dp(4), 0, dp(4));
        return t;
    }

    private TextView banner(LinearLayout parent, String s) {
        TextView t = card(parent, s);
        t.setTextColor(WARN);
        t.setBackgroundColor(WARN_BG);
        return t;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        parent.addView(b);
        return b;
    }

    private EditText field(LinearLayout parent, String hint, String value, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setText(value == null ? "" : value);
        // In a row the field takes the room its neighbours leave.
        parent.addView(e, parent.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return e;
    }

    private void check(LinearLayout parent, String label, boolean on, CompoundButton.OnCheckedChangeListener l) {
        CheckBox c = new CheckBox(this);
        c.setText(label);
        c.setChecked(on);
        c.setOnCheckedChangeListener(l);
        parent.addView(c);
    }

    private LinearLayout chipRow(LinearLayout parent) {
        // The inner row keeps LinearLayout's default horizontal orientation, so chips sit side by
        // side and scroll sideways.
        HorizontalScrollView h = new HorizontalScrollView(this);
        LinearLayout r = new LinearLayout(this);
        h.addView(r);
        parent.addView(h);
        return r;
    }

    private TextView chip(LinearLayout row, String label) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setPadding(dp(12), dp(6), dp(12), dp(6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(4), dp(6), dp(4));
        row.addView(t, lp);
        // Every chip starts unmarked.
        mark(t, false);
        return t;
    }

    /** A row of chips, one chosen: the current value is marked, and a tap marks and hands on its value. */
    private void choice(LinearLayout parent, String[] labels, String[] values, String current, Consumer<String> then) {
        LinearLayout row = chipRow(parent);
        List<View> chips = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            TextView c = chip(row, labels[i]);
            chips.add(c);
            mark(c, value.equals(current));
            c.setOnClickListener(v -> {
                then.accept(value);
                for (View x : chips) mark(x, x == v);
            });
        }
    }

    /** Shows a chip or tab as chosen or not. */
    private void mark(View v, boolean on) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(16));
        g.setColor(on ? BRAND : BRAND_SOFT);
        v.setBackground(g);
        // The chosen state is also set on the view itself.
        v.setSelected(on);
        if (v instanceof TextView) ((TextView) v).setTextColor(on ? Color.WHITE : BRAND);
    }

    private void watch(EditText e, Runnable r) {
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Only afterTextChanged acts, and it also fires when code calls setText.
            @Override public void afterTextChanged(Editable s) { r.run(); }
        });
    }

    private void pick(String title, String[] labels, DialogInterface.OnClickListener l) {
        new AlertDialog.Builder(this).setTitle(title).setItems(labels, l).show();
    }

    private void ask(String title, Consumer<String> then) {
        EditText e = new EditText(this);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        new AlertDialog.Builder(this).setTitle(title).setView(e)
                .setPositiveButton("Send", (d, w) -> then.accept(e.getText().toString().trim()))
                .setNegativeButton("Cancel", null).show();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    private List<String[]> rows(String sql, String... args) {
        List<String[]> out = new ArrayList<>();
        // Every column is read as text; SQL NULL stays null. The cursor closes even when reading
        // fails.
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] r = new String[c.getColumnCount()];
                for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
                out.add(r);
            }
        }
        return out;
    }

    /** The offers the phone may sell now: on, and on a code it may dial. */
    private static List<Offer> sellable() {
        List<Offer> out = new ArrayList<>();
        // Both the on flag and the dial policy must pass; an offer on a code the policy refuses is
        // left out.
        for (Offer o : OfferRules.all()) if (o.active && OfferPolicy.allowed(o)) out.add(o);
        return out;
    }

    private static String typeOf(Offer o) {
        // Null or blank gives OTHER; " data " gives DATA.
        return o.type == null || o.type.trim().isEmpty() ? "OTHER" : o.type.trim().toUpperCase(Locale.US);
    }

    private static String title(String type) {
        // E.g. DATA gives Data and CALL_BACK gives Call back; an empty type would throw, and
        // typeOf never returns one.
        return type.charAt(0) + type.substring(1).toLowerCase(Locale.US).replace('_', ' ');
    }

    private static String statusText(String status) {
        // E.g. READY_FOR_USSD reads "ready for ussd".
        return status == null ? "" : status.toLowerCase(Locale.US).replace('_', ' ');
    }

    /** Midnight at the start of the period of so many days; 0 for all time. */
    private static long since(String days) {
        // Takes the current time and the phone's zone at each call.
        return new CustomerStats.Period(toInt(days)).since(System.currentTimeMillis(), TimeZone.getDefault());
    }

    private static int toInt(String s) {
        try {
            // Null, blank or non-numeric text gives 0, e.g. "abc" or an empty field.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String kes(int n) {
        // E.g. 12345 gives "KES 12,345".
        return "KES " + String.format(Locale.US, "%,d", n);
    }

    private static String when(String ms) {
        try {
            // A null or non-numeric time gives an empty string.
            return when(Long.parseLong(ms));
        } catch (Exception e) {
            return "";
        }
    }

    private static String when(long ms) {
        // Day, short month and 24-hour time in the phone's time zone, with no year.
        return new SimpleDateFormat("d MMM HH:mm", Locale.US).format(new Date(ms));
    }

    private int dp(int v) {
        // On a screen of density 2, dp(16) gives 32 pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
