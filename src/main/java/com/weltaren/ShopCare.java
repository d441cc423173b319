/*
 * Posts notifications for the owner and does small tasks after a sale. notify sends everything
 * through post on one fixed high-importance channel, and post creates that channel on first use
 * and adds a tap intent for the given screen. post and afterSale swallow every exception, so a
 * notification or widget problem does not reach the caller.
 */
package com.weltaren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Shop owner notifications and after-sale upkeep. */
public class ShopCare {

    private static final String CHANNEL = "shop_care";

    /**
     * Shows the owner a notification that opens the app. A second notice with the same id
     * replaces the first, so each kind of problem shows once.
     */
    public static void notify(Context context, int id, String title, String text) {
        post(context, CHANNEL, "Shop notices", "Held payments, low airtime, ratings and other things to check",
                MainActivity.class, id, title, text);
    }

    /** Posts a notification on the given channel (made on first use) that opens the given screen. */
    static void post(Context context, String channel, String channelName, String about, Class<?> screen,
                     int id, String title, String text) {
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // With no notification service, nothing is shown and nothing is thrown.
            if (nm == null) return;
            // Channels exist from API 26. This one is created once and reused afterwards.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channel) == null) {
                NotificationChannel ch = new NotificationChannel(channel, channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription(about);
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(context, screen);
            // NEW_TASK lets a context that is not an activity start the screen, and SINGLE_TOP
            // reuses the screen when it is already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notice id is also the request code, so each id keeps its own PendingIntent;
            // UPDATE_CURRENT replaces an earlier one with the same id, and from API 31 a
            // mutability flag such as IMMUTABLE is required.
            PendingIntent pi = PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channel)
                    : new Notification.Builder(context);
            // BigTextStyle lets a long text expand past the single content line, and auto-cancel
            // removes the notice once it is tapped.
            b.setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            nm.notify(id, b.build());
        } catch (Exception ignored) { }
    }

    /** The order is settled: its pending automatic re-send (DeliveryCheck's timer) is dropped. */
    public static void clearRetry(Context context, long id) {
        // Removes the key "at_" followed by the order id, for example "at_42"; a key that is not
        // there is left alone.
        context.getSharedPreferences("check_retry", Context.MODE_PRIVATE).edit()
                .remove("at_" + id).apply();
    }

    /** After a sale the home-screen widget shows the new figures. */
    public static void afterSale(Context context) {
        // A widget failure is ignored so it cannot break the sale path.
        try { SalesWidget.refresh(context); } catch (Exception ignored) { }
    }
}
