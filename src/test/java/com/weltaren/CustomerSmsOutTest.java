/*
 * Checks how a customer SMS is filled and on which route it goes. With no sender id it goes out on
 * the SIM, which SmsKit.lastSim records. With an accepted sender id the website's "sms" endpoint
 * sends it and the SIM is not used. With a refused id, the website's error is kept and the SIM
 * sends it instead. With no shop sender id, the id synced from the website is used. The last test
 * checks that empty values leave no gaps in the templates.
 */
package com.weltaren;

import static com.weltaren.SmsKit.PAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltaren.stubs.WebsiteStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Job 1: a customer SMS is filled, fitted and sent on the route deliver picks. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSmsOutTest {
    /**
     * The expected notice for a KES 50 payment on offer D50, with the payer's name taken from the
     * payment text.
     */
    static final String RECEIVED = "Hi John, KES 50 received (M-Pesa QAB1CD2EF3). Your 1GB 1hr is being sent to "
            + PAYER + ". us";

    // A payment while another order is being bought: the customer is told it was received.
    private static DatabaseHelper payWhileBusy() {
        DatabaseHelper db = SmsKit.shop(1, "D50", 50, "1GB 1hr");
        // The MANUAL order QD1 in USSD_RUNNING is the busy order, so the new payment's order waits
        // behind it.
        db.saveWorkerTransaction("MANUAL", "QD1", "0700000001", 20, null, "USSD_RUNNING", "");
        SmsKit.receive("MPESA", SmsKit.payment("QAB1CD2EF3", 50, null));
        return db;
    }

    @Test
    public void paymentSmsGetsTheReceivedNoticeOnTheSim() {
        DatabaseHelper db = payWhileBusy();
        assertEquals(PAYER + ": " + RECEIVED, SmsKit.lastSim());
        // endsWith is used because QD1 is listed before the new order.
        assertTrue(SmsKit.orders(db).endsWith(PAYER + " READY_FOR_USSD D50"));
    }

    @Test
    public void withASenderIdTheSmsCompanySendsIt() throws Exception {
        WebsiteStub web = SmsKit.website();
        try {
            SmsKit.senderId(web, "DEMOSHOP");
            payWhileBusy();
            SmsKit.waitFor(() -> !web.got("sms").isEmpty());
            JSONObject sent = web.got("sms").get(0);
            assertEquals(PAYER, sent.getString("to"));
            assertEquals(RECEIVED, sent.getString("message"));
            assertEquals("DEMOSHOP", sent.getString("sender"));
            // A send the website accepted leaves nothing on the SIM.
            assertNull(SmsKit.lastSim());
        } finally {
            web.stop();
        }
    }

    @Test
    public void aRefusedSenderIdKeepsTheErrorAndFallsBackToTheSim() throws Exception {
        WebsiteStub web = SmsKit.website();
        try {
            SmsKit.shop(0);
            SmsKit.senderId(web, "NOTOURS");
            // {name} has no known customer name here, so it becomes "there".
            CustomerSms.sendText(SmsKit.app(), PAYER, "Hello {name}, thanks. {shop}", "test");
            SmsKit.waitFor(() -> SmsKit.lastSim() != null);
            assertEquals(PAYER + ": Hello there, thanks. us", SmsKit.lastSim());
            assertEquals("Invalid sender id: NOTOURS is not approved for this account",
                    SmsGateway.lastError(SmsKit.app()));
        } finally {
            web.stop();
        }
    }

    @Test
    public void theWebsitesSenderIdIsUsedWhenTheShopHasNone() throws Exception {
        WebsiteStub web = SmsKit.website();
        try {
            SmsKit.shop(0);
            // Sign-in and sync bring the website's sender id "DEMOSHOP" to a shop that has set
            // none.
            assertNull(ServerSync.signIn(SmsKit.app(), "DEMO01", "4321"));
            assertTrue(ServerSync.sync(SmsKit.app()));
            CustomerSms.sendText(SmsKit.app(), PAYER, "Hello {name}, thanks.", "test");
            SmsKit.waitFor(() -> !web.got("sms").isEmpty());
            assertEquals("Hello there, thanks.", web.got("sms").get(0).getString("message"));
            assertEquals("DEMOSHOP", web.got("sms").get(0).getString("sender"));
            assertNull(SmsKit.lastSim());
        } finally {
            web.stop();
        }
    }

    @Test
    public void fillLeavesNoHolesForEmptyParts() {
        SmsKit.shop(0);
        android.content.Context c = SmsKit.app();
        // No pay-to number: the "Buy again" sentence goes, in English and in Swahili.
        assertEquals("Hi there, 1GB sent to " + PAYER + ". Thanks, us!",
                CustomerSms.fill(c, CustomerSms.NEW_DELIVERED, PAYER, "1GB", ""));
        // The Swahili template follows the same rule: the "Buy again" sentence is dropped when the
        // last argument is empty.
        assertEquals("Habari there, 1GB imetumwa kwa " + PAYER + ". Asante, us!",
                CustomerSms.fill(c, Lang.swDefault("bundle_delivered"), PAYER, "1GB", ""));
        // With an empty bundle name the notice falls back to "Your bundle".
        assertEquals("Hi there, KES 50 received. Your bundle is being sent to " + PAYER + ". us",
                CustomerSms.fill(c, CustomerSms.NEW_RECEIVED, PAYER, "", "50"));
        assertEquals("Hi there, 1GB is not available now. Your payment is safe - call our number to sort it out. us",
                CustomerSms.fill(c, CustomerSms.NEW_UNAVAILABLE, PAYER, "1GB", ""));
    }
}
