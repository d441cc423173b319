/*
 * Exercises the orders screens under Robolectric: the status tabs and period filter on the list,
 * the long-press and detail actions on one order, the unmatched-payments picker and quick dial.
 * Orders are written straight into DatabaseHelper through order, the activity is launched and
 * clicked through Screen, and each test reads the outcome back from the order row, the token
 * balance or SamePrices.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

    /**
     * Saves a worker transaction for one fixed phone with the reference TK plus the status, so
     * orders of different statuses never share a reference. The returned row id is used to read
     * the order back.
     */
    private static long order(String status, int amount, Offer offer) {
        return Screen.db().saveWorkerTransaction("MPESA_SMS", "TK" + status, "0712345678", amount, offer, status, "");
    }

    @Test
    public void tabRefillsTheList() {
        order("DELIVERED", 50, null);
        order("FAILED", 30, null);
        MainActivity a = Screen.launch();
        Screen.click(a, "Orders");
        assertTrue(Screen.text(a).contains("KES 30"));
        // Before the click, the list shows the failed KES 30 order. The Delivered tab refills the
        // list with only the KES 50 order and marks itself selected.
        TextView tab = Screen.find(a, "Delivered");
        assertTrue(shadowOf(tab).getOnClickListener() instanceof FillOrderResultsTabClickListener);
        Screen.click(a, "Delivered");
        assertTrue(tab.isSelected());
        assertTrue(Screen.text(a).contains("KES 50"));
        assertFalse(Screen.text(a).contains("KES 30"));
    }

    @Test
    public void periodFilterApplies() {
        long old = order("DELIVERED", 40, null);
        // Moves created_at back three days, 3 × 86 400 000 ms, so the default Today period hides
        // the order and the 7 days period shows it.
        Screen.db().getWritableDatabase().execSQL("UPDATE worker_transactions SET created_at=? WHERE id=?",
                new Object[]{System.currentTimeMillis() - 3 * 86_400_000L, old});
        MainActivity a = Screen.launch();
        Screen.click(a, "Orders");
        assertTrue(Screen.text(a).contains("No orders in this period."));
        assertTrue(shadowOf(Screen.find(a, "Today ▾")).getOnClickListener() instanceof FillOrderResultsClickListener);
        Screen.click(a, "Today ▾");
        Screen.choose("7 days");
        assertTrue(Screen.text(a).contains("KES 40"));
    }

    @Test
    public void holdingAnOrderToCheckConfirmsItDelivered() {
        long id = order("CHECK_DELIVERY", 50, null);
        MainActivity a = Screen.launch();
        Screen.click(a, "Orders");
        // A long press opens the order's actions, and Confirm delivered moves it from
        // CHECK_DELIVERY to DELIVERED.
        Screen.find(a, "KES 50*").performLongClick();
        Screen.choose("Confirm delivered");
        assertEquals("DELIVERED", Screen.order(id, "status"));
    }

    @Test
    public void failedOrderIsSentAgain() {
        long id = order("FAILED", 50, null);
        MainActivity a = Screen.launch();
        Screen.click(a, "Failed orders");
        Screen.click(a, "Send again");
        // Send again puts a failed order back in the queue as READY_FOR_USSD.
        assertEquals("READY_FOR_USSD", Screen.order(id, "status"));
    }

    @Test
    public void orderDetailsSendAnotherOffer() {
        Offer offer = Screen.offer("D1", "1GB 1 hour", 50, "*180*5*2*{PHONE}#", "DATA");
        // The order was paid 55 while D1 costs 50. After the swap, SamePrices.allowed reports the
        // order as allowed at the differing price.
        long id = order("FAILED", 55, null);
        MainActivity a = Screen.launch();
        Screen.click(a, "Orders");
        Screen.click(a, "KES 55*");
        Screen.click(a, "Send another offer");
        Screen.choose("1GB 1 hour – KES 50");
        assertEquals("D1", Screen.order(id, "offer_code"));
        assertEquals("READY_FOR_USSD", Screen.order(id, "status"));
        assertTrue(SamePrices.allowed(Screen.app(), id));
    }

    @Test
    public void orderDetailsTextTheCustomer() {
        long id = order("DELIVERED", 50, null);
        MainActivity a = Screen.launch();
        Screen.click(a, "Orders");
        Screen.click(a, "KES 50*");
        Screen.click(a, "Text the customer");
        // The message is typed into the dialog's EditText and sent with the positive button. idle
        // lets the posted work run, and then hasUssdStep finds an info step on the order.
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Thanks!");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(Screen.db().hasUssdStep(id, "info"));
    }

    @Test
    public void unmatchedPaymentTakesTheChosenOffer() {
        Screen.offer("D1", "1GB 1 hour", 50, "*180*5*2*{PHONE}#", "DATA");
        long id = order("UNMATCHED", 55, null);
        MainActivity a = Screen.launch();
        Screen.click(a, "Unmatched payments (1)");
        assertTrue(shadowOf(Screen.find(a, "1GB 1 hour – KES 50")).getOnClickListener() instanceof UnmatchedClickListener);
        // A held payment was never charged: with no tokens it stays held.
        Screen.click(a, "1GB 1 hour – KES 50");
        assertEquals("UNMATCHED", Screen.order(id, "status"));
        Screen.db().addTokens(1);
        Screen.click(a, "1GB 1 hour – KES 50");
        // With a token in hand, the same click spends it, queues the order and sets its offer
        // code.
        assertEquals(0, Screen.db().tokenBalance());
        assertEquals("READY_FOR_USSD", Screen.order(id, "status"));
        assertEquals("D1", Screen.order(id, "offer_code"));
        assertTrue(SamePrices.allowed(Screen.app(), id));
    }

    @Test
    public void quickDialSendsAQuickDialOrder() {
        Screen.offer("D1", "1GB 1 hour", 50, "*180*5*2*{PHONE}#", "DATA");
        MainActivity a = Screen.launch();
        Screen.click(a, "Quick dial");
        Button send = (Button) Screen.find(a, "Send");
        // Send stays disabled until the number is valid. A number from another network names that
        // network on screen, and a number typed with spaces still enables Send and is stored
        // without them.
        assertFalse(send.isEnabled());
        EditText phone = Screen.field(a, "Customer's number");
        phone.setText("0733123456");
        assertTrue(Screen.text(a).contains("Airtel"));
        phone.setText("0712 345 678");
        assertTrue(send.isEnabled());
        Screen.db().addTokens(1);
        Screen.click(a, "Send");
        assertEquals(0, Screen.db().tokenBalance());
        // orderById returns columns by index: 9 holds the source QUICK_DIAL, 6 the status, 2 the
        // phone and 5 the offer code.
        String[] o = Screen.db().orderById(1);
        assertEquals("QUICK_DIAL", o[9]);
        assertEquals("READY_FOR_USSD", o[6]);
        assertEquals("0712345678", o[2]);
        assertEquals("D1", o[5]);
    }
}
