/*
 * Reads the system's list of switched-on accessibility services and answers whether this app's
 * UssdAutomationService is one of them; an unset or empty setting gives false.
 */
package com.weltaren;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

/** Tells whether the USSD accessibility service is switched on. */
public class AccessibilityHealth {

    public static boolean isEnabled(Context context) {
        String on = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (on == null || on.isEmpty()) return false;
        ComponentName me = new ComponentName(context, UssdAutomationService.class);
        // The setting lists the switched-on services, separated by colons.
        for (String s : on.split(":")) {
            // unflattenFromString gives null for an entry it cannot parse, so equals fails and
            // such an entry is passed over.
            if (me.equals(ComponentName.unflattenFromString(s))) return true;
        }
        return false;
    }
}
