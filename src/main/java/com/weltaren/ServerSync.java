package com.weltaren;

import android.content.Context;

import org.json.JSONObject;

/** Talks to the shop's website: alerts, sync, server SMS and API calls. */
public class ServerSync {

    public static void alert(Context context, String kind, String text) { }

    public static void kick(Context context) { }

    public static boolean connected(Context context) { return false; }

    public static String shopCode(Context context) { return ""; }

    public static boolean noFallback(Context context) { return false; }

    public static boolean senderIdReady(Context context) { return false; }

    public static boolean sendSmsViaServer(Context context, String phone, String text) { return false; }

    public static Object[] api(Context context, String path, JSONObject body) throws Exception { return null; }

    public static JSONObject callApi(Context context, String path, JSONObject body) throws Exception { return null; }
}
