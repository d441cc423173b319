/*
 * Result of applying a reversal: the matched order id, its earlier status and the receipt.
 */
package com.weltaren;

/** What a reversal SMS changed: the matched order (0 if none) and its status before. */
public class MpesaReversalResult {
    public long transactionId;
    public String previousStatus;
    public String receipt;
}
