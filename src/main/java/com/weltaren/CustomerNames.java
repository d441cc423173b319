package com.weltaren;

public class CustomerNames {
    public static String fromSms(String sms) { return ""; }
    public static String nameFor(String sms, String phone) { return ""; }
    public static String titleCase(String s) { return s; }
}
