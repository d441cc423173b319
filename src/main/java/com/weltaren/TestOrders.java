/*
 * Tells practice receipts apart from real ones by their TEST prefix.
 */
package com.weltaren;

import java.util.Locale;

/** Practice orders: the shop tries the app with receipts that start with TEST. */
public final class TestOrders {

    private TestOrders() { }

    /** A practice receipt, e.g. TEST123456; upper or lower case. */
    public static boolean isTest(String receipt) {
        // Leading spaces are trimmed, so " test9" counts; null does not.
        return receipt != null && receipt.trim().toUpperCase(Locale.US).startsWith("TEST");
    }
}
