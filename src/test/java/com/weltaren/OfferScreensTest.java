/*
 * Drives MainActivity's offer screens under Robolectric through the Screen helpers. It covers an
 * offer typed into the editor and then sold through a payment SMS broadcast, a USSD code the
 * dialing policy refuses, the bulk switch-off and the daily-limit fallback choice. Each test reads
 * the result back through OfferRules, DatabaseHelper or DailyLimit as well as the screen.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.weltaren.stubs.SmsPdu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferScreensTest {

    /**
     * Fills the editor by each field's hint text and picks Minutes as the type, so the saved offer
     * is MINUTES even though its name reads like data. Its price of 50 is what a payment must
     * match.
     */
    private static MainActivity newOffer(String code, String ussd) {
        MainActivity a = Screen.launch();
        Screen.click(a, "Offers");
        Screen.click(a, "Add offer");
        Screen.field(a, "Name, e.g. 1GB 1 hour").setText("1GB 1 hour");
        Screen.field(a, "Price in KES").setText("50");
        Screen.field(a, "USSD code, e.g. *180*5*{PHONE}#").setText(ussd);
        Screen.field(a, "Short code for this offer, e.g. D1GB").setText(code);
        Screen.click(a, "Minutes");
        Screen.click(a, "Save");
        return a;
    }

    @Test
    public void offerSavedInTheEditorSellsAtItsPrice() {
        // One token is added first; the payment tests show that a payment without tokens ends in
        // INSUFFICIENT_TOKEN instead of the queue.
        Screen.db().addTokens(1);
        MainActivity a = newOffer("D1", "*180*5*2*{PHONE}#");
        assertTrue(shadowOf(Screen.find(a, "1GB 1 hour – KES 50*")).getOnClickListener() != null);
        Offer o = OfferRules.findExact(50);
        assertNotNull(o);
        assertEquals("MINUTES", o.type);
        // The SMS is built as a 3GPP PDU and broadcast with SMS_RECEIVED_ACTION, the platform's
        // path for incoming texts. idle then runs the main looper, so the receiver's work is done
        // before the order is read.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", SmsPdu.deliver("MPESA",
                "TKG4AB12CD Confirmed. Ksh50.00 received from JANE WANJIKU 0712345678 on 16/12/26 at 10:30 AM."
                        + " New Account balance is Ksh1,520.00.")).putExtra("format", SmsMessage.FORMAT_3GPP);
        Screen.app().sendBroadcast(sms);
        Screen.idle();
        assertEquals("READY_FOR_USSD", Screen.order(1, "status"));
        assertEquals("D1", Screen.order(1, "offer_code"));
    }

    @Test
    public void editorRefusesACodeThePolicyRefuses() {
        newOffer("X1", "*123*1#");
        // A refused code is reported in a toast, and nothing is stored in OfferRules or in the
        // custom offers table.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app may not dial *123*1#"));
        assertNull(OfferRules.findByCode("X1"));
        assertTrue(Screen.db().customOffers().isEmpty());
    }

    @Test
    public void bulkOffSwitchesTheOffersOff() {
        Screen.offer("D1", "1GB 1 hour", 50, "*180*5*2*{PHONE}#", "DATA");
        Screen.offer("M1", "50 minutes", 20, "*180*5*3*{PHONE}#", "MINUTES");
        MainActivity a = Screen.launch();
        Screen.click(a, "Offers");
        // Checking the listener class first makes the test fail plainly if the bar is wired to
        // another handler.
        assertTrue(shadowOf(Screen.find(a, "All off")).getOnClickListener() instanceof AddOfferBulkBarClickListener);
        Screen.click(a, "All off");
        for (Offer o : Screen.db().customOffers()) assertFalse(o.active);
        // Switched-off offers stay in the database but no longer match a price, and the list marks
        // them (off).
        assertNull(OfferRules.findExact(50));
        assertTrue(Screen.text(a).contains("1GB 1 hour – KES 50   (off)"));
    }

    @Test
    public void fallbackChoiceIsStored() {
        Screen.offer("B1", "1GB 1 hour", 50, "*180*5*2*{PHONE}#", "DATA");
        Screen.offer("P1", "PataMore 1GB", 55, "*544*1*{PHONE}#", "DATA");
        MainActivity a = Screen.launch();
        Screen.click(a, "Daily-limit fallbacks");
        assertTrue(shadowOf(Screen.find(a, "PataMore 1GB – KES 55")).getOnClickListener() instanceof RoutingClickListener);
        Screen.click(a, "PataMore 1GB – KES 55");
        // The choice is stored per offer code: B1 falls back to P1, and No fallback stores the
        // literal NONE.
        assertEquals("P1", DailyLimit.backupChoice(Screen.app(), "B1"));
        Screen.click(a, "No fallback");
        assertEquals("NONE", DailyLimit.backupChoice(Screen.app(), "B1"));
    }
}
