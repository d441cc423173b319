package com.weltaren;

/** Reads Safaricom's result texts after a purchase: success, failure, wrong bundle, low airtime. */
public class DeliveryText {

    /** Verdict on a result text: 0 success, 1 retryable, 2 wrong bundle, else undecided. */
    public static class Result {
        public int verdict = -1;
        public String reason = "";
    }

    public static Result judge(String text, String name, String validity, String phone) { return new Result(); }

    public static String clip(String text) { return ""; }

    public static String mismatch(String text, String name, String validity, String phone) { return null; }

    public static boolean mentionsPhone(String text, String phone) { return false; }

    public static boolean saysSuccess(String text) { return false; }

    public static boolean saysAccepted(String text) { return false; }

    public static boolean saysFailed(String text) { return false; }

    public static boolean isLowAirtime(String text) { return false; }

    public static boolean isEchoOnly(String text) { return false; }

    public static String echoValue(String text) { return ""; }
}
