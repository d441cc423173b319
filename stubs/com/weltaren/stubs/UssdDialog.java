/*
 * Plays the USSD dialog for each dial intent; unlike the phone app, it answers only once runAll is
 * called, serves at most 50 dials, and waits for the next one three seconds on the looper's clock.
 */
package com.weltaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.weltaren.UssdAutomationService;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import java.time.Duration;

/**
 * Stands in for the phone's USSD dialog, which the phone app (com.android.phone) shows when a
 * USSD code is dialled, under Robolectric. For each dial intent the app starts (ACTION_CALL
 * tel:<code>) it opens a session on UssdNetwork and shows every screen as Android hands it to an
 * accessibility service: a com.android.phone window holding the message, and while the session is
 * open an input field with Send and Cancel buttons, or on a last screen an OK button. The window
 * becomes the service's active window and the source of a TYPE_WINDOW_STATE_CHANGED event sent to
 * UssdAutomationService. What the service types (ACTION_SET_TEXT) and clicks (ACTION_CLICK) moves
 * the session on: Send sends the typed text, Cancel or OK closes the dialog.
 */
public final class UssdDialog {

    private static final String PHONE = "com.android.phone";

    private final UssdNetwork net;
    private final UssdAutomationService service;
    private String typed = "";
    private boolean sent;

    private UssdDialog(UssdNetwork net, UssdAutomationService service) {
        this.net = net;
        this.service = service;
    }

    /**
     * Serves every dial intent the app starts, and the ones its queue starts after them, until no
     * new dial comes within a few seconds of the phone's clock.
     */
    public static void runAll(Application app, UssdNetwork net) {
        UssdDialog dialog = new UssdDialog(net, Robolectric.setupService(UssdAutomationService.class));
        for (int served = 0; served < 50; served++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent call = nextDial(app);
            if (call == null) {
                // The queue dials its next order a moment after the last one ended.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                call = nextDial(app);
            }
            if (call == null) return;
            dialog.open(Uri.decode(call.getData().getSchemeSpecificPart()));
        }
    }

    private static Intent nextDial(Application app) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(i.getAction()) && "tel".equals(i.getScheme())) return i;
        }
        return null;
    }

    private void open(String code) {
        String screen = net.dial(code);
        while (screen != null) screen = show(screen);
    }

    /** Shows one screen; the next screen when the service pressed Send, else null. */
    private String show(String text) {
        boolean live = net.isOpen();
        typed = "";
        sent = false;
        AccessibilityNodeInfo window = node("android.widget.FrameLayout", null);
        add(window, node("android.widget.TextView", text));
        if (live) {
            AccessibilityNodeInfo input = node("android.widget.EditText", "");
            input.setEditable(true);
            // Only SET_TEXT is accepted, and the field's text stays empty afterwards, unlike a
            // real EditText node, which shows the typed text when it is read again.
            shadowOf(input).setOnPerformActionListener((action, args) -> {
                if (action != AccessibilityNodeInfo.ACTION_SET_TEXT || args == null) return false;
                CharSequence t = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
                typed = t == null ? "" : t.toString();
                return true;
            });
            add(window, input);
            add(window, button("Cancel", false));
            add(window, button("Send", true));
        } else {
            add(window, button("OK", false));
        }
        shadowOf(service).setRootInActiveWindow(window);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(PHONE);
        event.setClassName("android.app.AlertDialog");
        event.getText().add(text);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(window);
        service.onAccessibilityEvent(event);
        return sent && net.isOpen() ? net.reply(typed) : null;
    }

    private AccessibilityNodeInfo button(String label, boolean send) {
        AccessibilityNodeInfo b = node("android.widget.Button", label);
        b.setClickable(true);
        shadowOf(b).setOnPerformActionListener((action, args) -> {
            if (action != AccessibilityNodeInfo.ACTION_CLICK) return false;
            if (send) {
                sent = true;
            } else {
                // Cancel or OK: the dialog closes, and with it the session.
                net.cancel();
                shadowOf(service).setRootInActiveWindow(null);
            }
            return true;
        });
        return b;
    }

    private static AccessibilityNodeInfo node(String className, String text) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setPackageName(PHONE);
        n.setClassName(className);
        if (text != null) n.setText(text);
        return n;
    }

    private static void add(AccessibilityNodeInfo parent, AccessibilityNodeInfo child) {
        shadowOf(parent).addChild(child);
    }
}
