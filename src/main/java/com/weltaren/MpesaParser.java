package com.weltaren;

public class MpesaParser {
    public static String normalizePhone(String s) { return ""; }
    public static boolean validPhone(String s) { return false; }
    public static MpesaPayment parse(String body) { return null; }
    public static MpesaPayment parse(String body, String sender, long ts) { return null; }
    public static boolean looksLikeMpesa(String sender, String body) { return false; }
    public static boolean fromBusiness(String body) { return false; }
    public static String maskedPayer(String body) { return null; }
}
