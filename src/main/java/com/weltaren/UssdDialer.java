/*
 * Starts a USSD session by placing an ACTION_CALL to the code, routed to the SIM the shop chose.
 * dial first tells UssdAutomationService that a new session begins, then needs CALL_PHONE.
 * onSelectedSim finds the call-capable phone account of the chosen subscription and puts it on the
 * intent. When nothing matches, the default SIM is left.
 */
package com.weltaren;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

/** Dials USSD codes on the SIM chosen for selling. */
public class UssdDialer {

    /** Opens a USSD session: the phone shows its dialog, which UssdAutomationService reads. */
    public static void dial(Context context, String code) {
        // Done even without permission, so lastSent names the code the session was meant to open.
        UssdAutomationService.dialled(code);
        // Without CALL_PHONE nothing is dialled; the order's timeout then deals with it.
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            new DatabaseHelper(context).addLog("Could not dial " + code + ": the phone permission is off");
            return;
        }
        // The code is URI-encoded so that * and # survive in the tel: URI.
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(code)));
        // Needed because the context may be a service or the application rather than an activity.
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        onSelectedSim(context, call);
        try {
            context.startActivity(call);
        } catch (Exception e) {
            new DatabaseHelper(context).addLog("Could not dial " + code + ": " + e.getMessage());
        }
    }

    /** Points the call at the selling SIM; with no SIM chosen the phone's default SIM dials. */
    public static void onSelectedSim(Context context, Intent intent) {
        // A negative id means no SIM was chosen.
        int sub = AppPrefs.selectedSubscriptionId(context);
        if (sub < 0) return;
        // Any failure in the lookup, such as a refused permission, leaves the intent unchanged,
        // and the default SIM dials.
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            TelephonyManager phone = context.getSystemService(TelephonyManager.class);
            // Accounts are matched to the subscription through TelephonyManager from Android 11,
            // before that by their id, e.g. sub 2 matches id "2".
            for (PhoneAccountHandle h : telecom.getCallCapablePhoneAccounts()) {
                // Before Android 11 the account id of a SIM is its subscription id.
                boolean same = Build.VERSION.SDK_INT >= 30
                        ? phone.getSubscriptionId(h) == sub : String.valueOf(sub).equals(h.getId());
                if (same) {
                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, h);
                    return;
                }
            }
        } catch (Exception ignored) { }
    }
}
