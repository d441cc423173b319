package com.weltaren;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/** Accessibility service that reads USSD dialogs and types the replies. */
public class UssdAutomationService extends AccessibilityService {

    public static String lastSent() { return ""; }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override
    public void onInterrupt() { }
}
