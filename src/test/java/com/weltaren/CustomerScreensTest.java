/*
 * Seeds four orders over two phones and checks the Customers list and one profile. For 0712345678,
 * TK1 (KES 50) and TK2 (KES 20) are DELIVERED and TK3 is FAILED. That gives 2 orders, KES 70 and 2
 * offers, so the failed order counts toward none of them. 0722000111 has one delivered order of
 * KES 100.
 */
package com.weltaren;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerScreensTest {

    @Test
    public void customersAndAProfileShowTheOrdersFigures() throws Exception {
        Offer gb = Screen.offer("D1", "1GB 1 hour", 50, "*180*5*2*{PHONE}#", "DATA");
        Offer min = Screen.offer("M1", "50 minutes", 20, "*180*5*3*{PHONE}#", "MINUTES");
        DatabaseHelper db = Screen.db();
        db.saveWorkerTransaction("MPESA_SMS", "TK1", "0712345678", 50, gb, "DELIVERED", "");
        db.saveWorkerTransaction("MPESA_SMS", "TK2", "0712345678", 20, min, "DELIVERED", "");
        db.saveWorkerTransaction("MPESA_SMS", "TK3", "0712345678", 50, gb, "FAILED", "");
        db.saveWorkerTransaction("MPESA_SMS", "TK4", "0722000111", 100, gb, "DELIVERED", "");
        MainActivity a = Screen.launch();
        Screen.click(a, "Customers");
        Screen.drain();
        String list = Screen.text(a);
        assertTrue(list.contains("2 customers"));
        assertTrue(list.contains("0712345678\n2 orders · KES 70 · 2 offers"));
        assertTrue(list.contains("0722000111\n1 order · KES 100 · 1 offer"));
        // Opens the profile of the customer with two delivered orders.
        Screen.click(a, "0712345678*");
        Screen.drain();
        String profile = Screen.text(a);
        // All the orders are saved during the test, so the Today and All time figures match.
        assertTrue(profile.contains("Today: 2 orders · KES 70"));
        assertTrue(profile.contains("All time: 2 orders · KES 70"));
        // Each offer line shows its name and how many delivered orders used it: one each here.
        assertTrue(profile.contains("\n1GB 1 hour × 1\n"));
        assertTrue(profile.contains("\n50 minutes × 1\n"));
    }
}
