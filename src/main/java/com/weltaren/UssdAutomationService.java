/*
 * Watches the phone app's USSD dialogs while a sale run is on and answers them. Each window event
 * becomes a Dialog by walking the node tree for its text, reply field and buttons. Repeats are
 * dropped by comparing with lastScreen, and the text goes to SmartUssd.reply. Its answer is either
 * keys to type or a __ marker that ends the session through DeliveryCheck, UssdRetryManager or the
 * queue. UssdDialer calls dialled before each dial, and the static instance lets closeDialog reach
 * the live service.
 */
package com.weltaren;

import android.accessibilityservice.AccessibilityService;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

/** Accessibility service that reads USSD dialogs and types the replies. */
public class UssdAutomationService extends AccessibilityService {

    /** The phone app draws the USSD dialogs. */
    static final String PHONE = "com.android.phone";

    /**
     * Set in onCreate and cleared in onDestroy only while it is still this service, so closeDialog
     * does nothing when no service runs.
     */
    private static UssdAutomationService instance;
    /**
     * Volatile so a write from one thread is seen by reads on another.
     */
    private static volatile String lastSent = "";
    // The screen last answered; the same text again before anything is sent is a repeat event.
    private static volatile String lastScreen;

    /** The last text typed into the USSD session, or the code dialled to open it. */
    public static String lastSent() { return lastSent; }

    /** A code was dialled: a new session starts. */
    static void dialled(String code) {
        lastSent = code == null ? "" : code;
        // Clearing lastScreen lets the first screen of the new session through even if it shows
        // the same text as the last one.
        lastScreen = null;
    }

    /** Closes the USSD dialog on screen, if any (Cancel on a live session, OK on a closing one). */
    static void closeDialog() {
        // Read once into a local so a concurrent onDestroy cannot null it between the check and
        // the use.
        UssdAutomationService s = instance;
        if (s == null) return;
        try {
            Dialog d = Dialog.read(s.getRootInActiveWindow());
            if (d != null) d.close();
        } catch (Exception ignored) { }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || !WorkerPrefs.running(this)) return;
        int type = event.getEventType();
        if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return;
        if (!PHONE.equals(String.valueOf(event.getPackageName()))) return;
        Dialog d = Dialog.read(event.getSource());
        // The event's source can be a lone node without the buttons; the whole active window is
        // then read instead.
        if (d == null || d.buttons == 0) d = Dialog.read(getRootInActiveWindow());
        if (d == null) return;
        // Some phones put the message only in the event.
        if (d.text.isEmpty()) {
            StringBuilder b = new StringBuilder();
            for (CharSequence t : event.getText()) if (t != null) b.append(b.length() > 0 ? "\n" : "").append(t);
            d.text = b.toString();
        }
        if (d.text.isEmpty() || d.text.equals(lastScreen)) return;
        // Recorded before handling, so a screen that throws is not tried again on its next content
        // event.
        lastScreen = d.text;
        try {
            handle(d);
        } catch (Exception e) {
            new DatabaseHelper(this).addLog("USSD screen could not be handled: " + e);
        }
    }

    private void handle(Dialog d) {
        long id = WorkerPrefs.txId(this);
        String text = d.text;
        WorkerPrefs.addTrace(this, "Safaricom: " + DeliveryText.clip(text));
        // "Already recommended": no airtime was spent; DailyLimit decides. It ignores the text on
        // an offer that is not a Bingwa line, and the screen is then read as any other.
        if (DailyLimitText.isLimitMessage(text)) {
            DailyLimit.hold(this, id, WorkerPrefs.receiver(this), DeliveryText.clip(text));
            Offer offer = OfferRules.findByCode(WorkerPrefs.smartCode(this));
            // On a Bingwa offer, or when the offer is unknown, the run ends here after the hold
            // and SmartUssd never sees the screen.
            if (offer == null || DailyLimit.isBingwaOffer(offer)) {
                d.close();
                end(id);
                return;
            }
        }
        String r = SmartUssd.reply(this, text, d.input != null);
        // Null, __WAIT__ and stray replies leave the dialog alone. Since lastScreen already holds
        // this text, only a changed screen is answered again.
        if (r == null || r.equals("__WAIT__") || r.startsWith(SmartUssd.STRAY)) return;
        if (!r.startsWith("__")) {
            type(d, r);
            return;
        }
        // Any other __ marker ends this session: the dialog is closed and its timeout cancelled
        // before the outcome is recorded.
        d.close();
        try { UssdTimeoutScheduler.cancel(this, id); } catch (Exception ignored) { }
        if (r.startsWith(SmartUssd.SUCCESS)) {
            DeliveryCheck.delivered(this, id, after(r, SmartUssd.SUCCESS));
        } else if (r.startsWith(SmartUssd.CHECK_WRONG)) {
            DeliveryCheck.hold(this, id, after(r, SmartUssd.CHECK_WRONG), true);
        } else if (r.startsWith(SmartUssd.CHECK)) {
            DeliveryCheck.hold(this, id, after(r, SmartUssd.CHECK), false);
        } else if (r.startsWith("__FAIL_FLOAT__")) {
            DeliveryCheck.lowAirtime(this, id);
        } else if (r.startsWith(SmartUssd.GUARD_FAIL)) {
            SmartUssd.stopMismatch(this, id, after(r, SmartUssd.GUARD_FAIL));
        } else if (r.startsWith(SmartUssd.MISMATCH)) {
            SmartUssd.stopMismatch(this, id, after(r, SmartUssd.MISMATCH));
        } else if (r.startsWith(SmartUssd.ABANDON)) {
            // ABANDON and __FAIL_RETRY__ both count a try in UssdRetryManager, which retries or
            // fails the order.
            UssdRetryManager.handleFailure(this, id, after(r, SmartUssd.ABANDON));
        } else if (r.startsWith("__FAIL_RETRY__")) {
            UssdRetryManager.handleFailure(this, id, after(r, "__FAIL_RETRY__"));
        } else if (r.startsWith(SmartUssd.REDIAL)) {
            // Same job, another route: the walk state was already set by SmartUssd.
            UssdTimeoutScheduler.start(this, id);
            // The timer was cancelled above, so it is started again before this second dial.
            UssdDialer.dial(this, after(r, SmartUssd.REDIAL));
        } else if (r.startsWith(SmartUssd.MAPPED)) {
            // A verify run has seen the menu up to the payment screen: the owner is shown its route.
            String line = SmartUssd.learnedLine(this, WorkerPrefs.smartCode(this));
            String learned = "Route " + OfferRoutes.current(this) + (line.isEmpty() ? "" : ", option " + line)
                    + ". It stopped before paying: nothing was bought.";
            // The learned option is added only when SmartUssd has a line for this offer's code.
            new DatabaseHelper(this).addLog(WorkerPrefs.offerName(this) + ": " + learned);
            ShopCare.notify(this, 7312, "Route learned: " + WorkerPrefs.offerName(this), learned);
            end(id);
        }
    }

    /** Types the keys into the dialog's reply field and presses Send. */
    private void type(Dialog d, String keys) {
        // A closing dialog takes no reply; the order's timeout ends the run.
        if (d.input == null || d.send == null) return;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, keys);
        // The keys replace whatever is in the reply field rather than being added to it.
        d.input.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
        lastSent = keys;
        // lastSent is what the next screen answers. Clearing lastScreen lets a screen that repeats
        // its text after this reply be answered again.
        lastScreen = null;
        // From the first confirm on, what goes out may spend airtime.
        int stage = WorkerPrefs.smartStage(this);
        if (stage >= 2 && stage < 100) WorkerPrefs.setCommitSent(this, true);
        WorkerPrefs.addTrace(this, "sent " + keys);
        d.send.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    // The run ended without a sale outcome of its own: close it and move the queue on.
    private void end(long id) {
        try { UssdTimeoutScheduler.cancel(this, id); } catch (Exception ignored) { }
        WorkerPrefs.stop(this);
        UssdQueueManager.scheduleNext(this);
    }

    private static String after(String r, String marker) {
        // Strips the marker, e.g. "__FAIL_RETRY__No answer" gives "No answer".
        return r.substring(marker.length());
    }

    @Override
    public void onInterrupt() { }

    /** The phone's USSD dialog: its message, the reply field and the buttons. */
    static final class Dialog {
        /**
         * Filled by walk. input is the last editable node, and send is the last button not
         * labelled cancel, dismiss or close.
         */
        String text = "";
        AccessibilityNodeInfo input;
        AccessibilityNodeInfo send;
        AccessibilityNodeInfo cancel;
        /**
         * Counts every button, so zero tells onAccessibilityEvent to read the whole window
         * instead.
         */
        int buttons;

        /** Null when the window is not the phone app's. */
        static Dialog read(AccessibilityNodeInfo root) {
            if (root == null || !PHONE.equals(String.valueOf(root.getPackageName()))) return null;
            Dialog d = new Dialog();
            StringBuilder text = new StringBuilder();
            d.walk(root, text);
            d.text = text.toString().trim();
            // A closing dialog has one button (OK), which dismisses it.
            if (d.cancel == null) d.cancel = d.send;
            return d;
        }

        private void walk(AccessibilityNodeInfo n, StringBuilder text) {
            if (n == null) return;
            String cls = n.getClassName() == null ? "" : n.getClassName().toString();
            CharSequence t = n.getText();
            if (cls.endsWith("EditText") || n.isEditable()) {
                input = n;
            } else if (cls.endsWith("Button")) {
                buttons++;
                String label = t == null ? "" : t.toString().trim().toLowerCase(Locale.US);
                // Labels compare in lower case; with several other buttons, the last one walked
                // becomes send.
                if (label.equals("cancel") || label.equals("dismiss") || label.equals("close")) cancel = n;
                else send = n;
            } else if (t != null && t.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(t);
            }
            // Depth-first, so text lines come in tree order and later nodes overwrite earlier
            // input and send.
            for (int i = 0; i < n.getChildCount(); i++) walk(n.getChild(i), text);
        }

        void close() {
            // With no button found at all, close does nothing.
            if (cancel != null) cancel.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
    }
}
