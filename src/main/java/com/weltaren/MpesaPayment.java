/*
 * Holds the fields MpesaParser.parse fills for one received payment; receipt and senderPhone start
 * as "" rather than null.
 */
package com.weltaren;

/** A payment read from an M-Pesa SMS. */
public class MpesaPayment {
    public String receipt = "";
    public int amount;
    public String senderPhone = "";
    // The Paybill account number, when the payment names one.
    public String accountPhone;
    public String offerCode;
    // Time of the SMS in ms; 0 or less means now.
    public long time;
}
