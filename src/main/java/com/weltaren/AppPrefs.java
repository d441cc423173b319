package com.weltaren;

import android.content.Context;

public class AppPrefs {
    public static boolean isWorkerActive(Context c) { return true; }
    public static void setWorkerActive(Context c, boolean on) { }
    public static boolean autoReplies(Context c) { return true; }
    public static void setAutoReplies(Context c, boolean on) { }
    public static String agentTill(Context c) { return ""; }
    public static void setAgentTill(Context c, String v) { }
    public static String agentPhone(Context c) { return ""; }
    public static String agentName(Context c) { return ""; }
    public static int selectedSubscriptionId(Context c) { return -1; }
    public static void setSelectedSubscriptionId(Context c, int id) { }
    public static void setSelectedSimLabel(Context c, String label) { }
    public static String liveAirtimeBalance(Context c) { return ""; }
    public static long balanceLastUpdated(Context c) { return 0; }
}
