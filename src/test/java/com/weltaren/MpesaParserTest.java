/*
 * Plain JUnit checks of MpesaParser and MpesaReversalParser on sample M-Pesa texts. Received
 * payments yield a receipt, a whole-shilling amount, the sender's phone and an account phone in
 * local 07/01 form, plus a time. Texts that are not payments yield null. normalizePhone returns ""
 * for anything that is not a valid local mobile number. Masked and business payers are told apart,
 * and reversals name the receipt they undo.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** How M-Pesa SMS text is read: payments, numbers, payers and reversals. */
public class MpesaParserTest {

    /**
     * A till payment of Ksh1,000.00 from a named person with a phone number and no account field.
     */
    private static final String TILL = "TKG4AB12CD Confirmed. Ksh1,000.00 received from JANE WANJIKU"
            + " 0712345678 on 16/12/26 at 10:30 AM. New Account balance is Ksh2,520.00.";

    @Test
    public void tillPaymentGivesReceiptAmountPayerAndTime() throws Exception {
        MpesaPayment p = MpesaParser.parse(TILL);
        assertEquals("TKG4AB12CD", p.receipt);
        // "Ksh1,000.00" is read as 1000.
        assertEquals(1000, p.amount);
        assertEquals("0712345678", p.senderPhone);
        assertNull(p.accountPhone);
        // The expected time is "16/12/26 10:30 AM" read with the d/M/yy h:mm a pattern in the
        // default time zone.
        assertEquals(new SimpleDateFormat("d/M/yy h:mm a", Locale.US).parse("16/12/26 10:30 AM").getTime(),
                p.time);
        // With the sender "MPESA" and 7 passed in, parse returns time 7 for this text.
        assertEquals(7, MpesaParser.parse(TILL, "MPESA", 7).time);
        assertTrue(MpesaParser.looksLikeMpesa("MPESA", TILL));
        // The same text from a phone number does not look like M-Pesa.
        assertFalse(MpesaParser.looksLikeMpesa("+254712345678", TILL));
    }

    @Test
    public void moneySentIsNoPayment() {
        // Money sent out is not a payment, so parse returns null.
        assertNull(MpesaParser.parse("TKG4AB12CD Confirmed. Ksh50.00 sent to JANE WANJIKU 0712345678"
                + " on 16/12/26 at 10:30 AM. New M-PESA balance is Ksh950.00."));
    }

    @Test
    public void paybillAccountIsKeptNormalisedWhenItIsAPhone() {
        MpesaPayment p = MpesaParser.parse("TKG4AB13EF Confirmed. Ksh50.00 received from PETER OTIENO"
                + " 254722000111 for account 0712 345 678 on 16/12/26 at 10:34 AM.");
        // The sender 254722000111 becomes 0722000111, and the account "0712 345 678" becomes
        // 0712345678.
        assertEquals("0722000111", p.senderPhone);
        assertEquals("0712345678", p.accountPhone);
        MpesaPayment shop = MpesaParser.parse("TKG4AB13EF Confirmed. Ksh50.00 received from PETER"
                + " OTIENO 254722000111 for account SHOP1 on 16/12/26 at 10:34 AM.");
        // A non-phone account such as SHOP1 fails validPhone.
        assertFalse(MpesaParser.validPhone(shop.accountPhone));
    }

    @Test
    public void sendMoneyGivesAmountAndPayer() {
        MpesaPayment p = MpesaParser.parse("TKG4AB14GH Confirmed. You have received Ksh50.00 from"
                + " JOHN DOE 0112345678 on 16/12/26 at 10:40 AM. New M-PESA balance is Ksh60.00.");
        assertEquals(50, p.amount);
        assertEquals("0112345678", p.senderPhone);
    }

    @Test
    public void normalizePhoneGivesTheLocalFormOrEmpty() {
        for (String s : new String[]{"+254 712 345 678", "254712345678", "0712-345-678", "(0712) 345678"}) {
            // +254, 254, dashes, spaces and brackets all reduce to 0712345678.
            assertEquals(s, "0712345678", MpesaParser.normalizePhone(s));
        }
        // An 01 number keeps its own prefix.
        assertEquals("0112345678", MpesaParser.normalizePhone("+254112345678"));
        for (String s : new String[]{null, "", "0812345678", "071234567", "2547123456789", "MPESA"}) {
            // Null, empty, an 08 prefix, nine digits, thirteen digits and letters all give "".
            assertEquals(s, "", MpesaParser.normalizePhone(s));
        }
    }

    @Test
    public void maskedPayerHasNoPhone() {
        String body = "TKG4AB15JK Confirmed. Ksh50.00 received from 2547******678 JANE WANJIKU on"
                + " 16/12/26 at 10:45 AM.";
        // The masked payer is returned as it appears, and the parsed payment carries no sender
        // phone.
        assertEquals("2547******678", MpesaParser.maskedPayer(body));
        assertEquals("", MpesaParser.parse(body).senderPhone);
        assertNull(MpesaParser.maskedPayer(TILL));
        // A masked phone is not taken for a business payer.
        assertFalse(MpesaParser.fromBusiness(body));
    }

    @Test
    public void businessPayerIsNotAPerson() {
        // A payer followed by a six-digit number instead of a phone counts as a business.
        assertTrue(MpesaParser.fromBusiness("TKG4AB16LM Confirmed. Ksh500.00 received from KCB BANK"
                + " 522522 on 16/12/26 at 10:50 AM."));
        assertFalse(MpesaParser.fromBusiness(TILL));
    }

    @Test
    public void reversalQuotesTheOriginalReceiptNotItsOwn() {
        String body = "TKG4AB19XY Confirmed. Reversal of transaction TKG4AB12CD has been successfully"
                + " reversed and Ksh50.00 is debited from your M-PESA account.";
        // A reversal must come from the sender "MPESA" and read as one; the same text from a
        // phone, or a payment text, is not.
        assertTrue(MpesaReversalParser.isReversal("MPESA", body));
        assertFalse(MpesaReversalParser.isReversal("0712345678", body));
        assertFalse(MpesaReversalParser.isReversal("MPESA", TILL));
        // In both phrasings the result is the reversed receipt TKG4AB12CD, not the reversal's own
        // leading receipt.
        assertEquals("TKG4AB12CD", MpesaReversalParser.extractOriginalReceipt(body));
        assertEquals("TKG4AB12CD", MpesaReversalParser.extractOriginalReceipt(
                "TKG4AB19XY Confirmed. TKG4AB12CD of Ksh50.00 has been reversed."));
    }
}
