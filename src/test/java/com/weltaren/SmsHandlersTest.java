/*
 * Exercises the customer SMS handlers end to end: each incoming message goes through the manifest
 * receiver via SmsKit. Results are read from the order table, the last SMS sent from SIM 1, shared
 * preferences or the app log. Cases cover an over-payment that matches no offer and is settled by
 * a numbered reply, status and offers queries, airtime balance SMS, and a token purchase reported
 * to a WebsiteStub server. Each test starts from SmsKit.shop, which reloads the offer rules so
 * another test's offers do not leak in.
 */
package com.weltaren;

import static com.weltaren.SmsKit.PAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weltaren.stubs.WebsiteStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the customer SMS handlers, each through the receiver as the phone delivers SMS. */
@RunWith(RobolectricTestRunner.class)
public class SmsHandlersTest {

    @Test
    public void unmatchedPayerChoosesAnOfferByReplyAndKeepsTheChangeAsCredit() {
        DatabaseHelper db = SmsKit.shop(1, "D50", 50, "1GB 1hr", "D30", 30, "500MB 30min");
        SmsKit.receive("MPESA", SmsKit.payment("QAB1CD2EF3", 70, null));
        // 70 matches neither price, so the payer is offered both by number and told the leftover
        // stays as credit.
        assertEquals(PAYER + ": Hi John, KES 70 received but no offer costs that. Reply 1 for 1GB 1hr (KES 50),"
                + " 2 for 500MB 30min (KES 30). The rest stays as your credit. us", SmsKit.lastSim());
        // 3 is outside the two listed choices, so the order stays unmatched with no offer code.
        SmsKit.receive(PAYER, "3");
        assertEquals(PAYER + " UNMATCHED null", SmsKit.orders(db));
        SmsKit.receive(PAYER, "1");
        assertEquals(PAYER + " READY_FOR_USSD D50", SmsKit.orders(db));
        // The shop started with one token, and the chosen order used it.
        assertEquals(0, db.tokenBalance());
        // Once delivered, the KES 20 left over lets a KES 40 payment buy the KES 50 offer.
        Context app = SmsKit.app();
        assertNull(CustomerPerks.creditOffer(app, PAYER, 40));
        CustomerPerks.onDelivered(app, 1);
        assertEquals("D50", CustomerPerks.creditOffer(app, PAYER, 40).code);
        // Spending 10 of the 20 credit on order 2 leaves 10; 35 with it is 45, still short of the
        // KES 50 offer.
        CustomerPerks.creditSpent(app, PAYER, 10, 2);
        assertNull(CustomerPerks.creditOffer(app, PAYER, 35));
    }

    @Test
    public void choiceWithoutTokensIsHeldAsInsufficientToken() {
        // With zero tokens the reply choice is still recorded, but under a status that waits for
        // tokens.
        DatabaseHelper db = SmsKit.shop(0, "D30", 30, "500MB 30min");
        SmsKit.receive("MPESA", SmsKit.payment("QAB1CD2EF3", 40, null));
        SmsKit.receive(PAYER, "1");
        assertEquals(PAYER + " INSUFFICIENT_TOKEN D30", SmsKit.orders(db));
    }

    @Test
    public void statusAnswersWithTheNewestOrder() {
        DatabaseHelper db = SmsKit.shop(0, "D50", 50, "1GB 1hr");
        // Keywords are matched regardless of case: both Status and STATUS get an answer.
        SmsKit.receive(PAYER, "Status");
        assertEquals(PAYER + ": Hi there, we have no order for this number in the last 3 days. Help: our number. us",
                SmsKit.lastSim());
        // An order saved directly as delivered is what the next status query reports, with its
        // price and receipt.
        db.saveWorkerTransaction("MPESA_SMS", "QAB1CD2EF3", PAYER, 50, OfferRules.findByCode("D50"), "DELIVERED", "");
        SmsKit.receive(PAYER, "STATUS");
        assertEquals(PAYER + ": Hi there, your 1GB 1hr (KES 50, M-Pesa QAB1CD2EF3) was sent to " + PAYER + ". us",
                SmsKit.lastSim());
    }

    @Test
    public void offersListsWhatIsOnSaleCheapestFirstWithWhereToPay() {
        DatabaseHelper db = SmsKit.shop(0, "D50", 50, "1GB 1hr", "D30", 30, "500MB 30min");
        Offer off = new Offer();
        off.code = "D99";
        off.amount = 99;
        off.ussdStart = "*180*5*{PHONE}#";
        // An inactive offer is left out of the list, which is sorted by price.
        off.active = false;
        db.saveCustomOffer(off);
        AppPrefs.setAgentTill(SmsKit.app(), "123456");
        SmsKit.receive(PAYER, "offers");
        assertEquals(PAYER + ": Offers: 500MB 30min KES 30, 1GB 1hr KES 50. Pay to Till 123456. us", SmsKit.lastSim());
    }

    @Test
    public void airtimeBalanceSmsIsStoredForTheGuard() {
        Context app = SmsKit.app();
        // The amount is stored as KES with its thousands separator and decimals kept.
        assertTrue(SafBalances.onSms(app, "Safaricom", "Your airtime balance is Ksh 1,234.50. Dial *144# for more."));
        assertEquals("KES 1,234.50", AppPrefs.liveAirtimeBalance(app));
        // A bundle confirmation carrying the balance is read but left for DeliveryCheck.
        assertFalse(SafBalances.onSms(app, "Safaricom",
                "You have successfully purchased 1GB for 0712345678. Airtime balance is Ksh 120.00."));
        // The balance is saved even though the handler returns false.
        assertEquals("KES 120.00", AppPrefs.liveAirtimeBalance(app));
        // A balance text from an ordinary phone number is rejected.
        assertFalse(SafBalances.onSms(app, "0712345678", "Airtime balance is Ksh 5.00"));
        assertFalse(SafBalances.onSms(app, "Safaricom", "Your data balance is 500MB."));
    }

    @Test
    public void tokenPurchaseIsReportedToTheWebsiteAndAddsNoTokens() throws Exception {
        Context app = SmsKit.app();
        DatabaseHelper db = SmsKit.shop(0);
        WebsiteStub web = SmsKit.website();
        try {
            // A null result is taken here as a successful sign-in against the WebsiteStub server.
            assertNull(ServerSync.signIn(app, "DEMO01", "4321"));
            String paid = "QAB1CD2EF3 Confirmed. Ksh500.00 sent to SELLER LTD for account DEMO01 on 1/2/26 at 10:00 AM.";
            // The purchase only counts when it comes from the MPESA sender and names the signed-in
            // account code.
            assertFalse(TokenPurchase.handleSms(app, "0712345678", paid));
            assertFalse(TokenPurchase.handleSms(app, "MPESA", paid.replace("DEMO01", "OTHER")));
            assertTrue(TokenPurchase.handleSms(app, "MPESA", paid));
            // Reporting runs in the background, so the test polls the app log for the
            // not-confirmed message. The receipt still reaches the server, and the local token
            // balance stays unchanged.
            SmsKit.waitFor(() -> SmsKit.logHas(db, "has not confirmed the payment"));
            assertEquals("QAB1CD2EF3", web.got("tokens").get(0).getString("receipt"));
            assertEquals(0, db.tokenBalance());
        } finally {
            web.stop();
        }
    }
}
