package com.weltaren;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Foreground service that keeps selling alive and holds the sale lock. */
public class AutomationKeepAliveService extends Service {

    public static void releaseSaleLock() { }

    public static boolean batteryUnrestricted(Context context) { return false; }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
