package com.weltaren;

public class MpesaReversalParser {
    public static boolean isReversal(String sender, String body) { return false; }
    public static String extractOriginalReceipt(String body) { return null; }
}
