/*
 * Draws a home-screen widget showing today's delivered sales total and count, the token balance
 * and a selling or paused state. Both the system's onUpdate and the app's refresh call draw, which
 * reads the data once and then builds one view per placed widget. Layout and view ids are looked
 * up by name at runtime, and any that cannot be found are skipped instead of failing.
 */
package com.weltaren;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

/**
 * Home-screen sales widget: today's sales, bundles sent, token balance and the
 * selling-state pause/resume button. Redrawn via {@link #refresh}.
 */
public class SalesWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        draw(context, mgr, ids);
    }

    public static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, SalesWidget.class));
            // Does nothing when no widget is placed; any error is swallowed.
            if (ids != null && ids.length > 0) draw(ctx, mgr, ids);
        } catch (Exception ignored) {
        }
    }

    private static void draw(Context ctx, AppWidgetManager mgr, int[] ids) {
        String pkg = ctx.getPackageName();
        int layoutId = ctx.getResources().getIdentifier("widget_sales", "layout", pkg);
        // Without the widget_sales layout nothing is drawn.
        if (layoutId == 0) return;

        // These stay zero when the query or balance lookup fails, so the widget still draws.
        int sales = 0, deliveries = 0, balance = 0;
        try {
            Calendar c = Calendar.getInstance();
            // Midnight of today in the device time zone, so a delivery at 23:59 yesterday is
            // excluded.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            android.database.sqlite.SQLiteDatabase rdb = new DatabaseHelper(ctx).getReadableDatabase();
            Cursor cu = rdb.rawQuery("SELECT COALESCE(SUM(amount),0), COUNT(*) FROM worker_transactions "
                    + "WHERE status='DELIVERED' AND created_at >= ?", new String[]{String.valueOf(c.getTimeInMillis())});
            if (cu.moveToFirst()) {
                // The sum is read as an int, so any fractional amount is dropped.
                sales = cu.getInt(0);
                deliveries = cu.getInt(1);
            }
            cu.close();
        } catch (Exception ignored) {
        }
        boolean on = AppPrefs.isWorkerActive(ctx);
        try {
            // Catches Throwable, leaving the balance at zero on any failure.
            balance = new DatabaseHelper(ctx).tokenBalance();
        } catch (Throwable ignored) {
        }

        for (int id : ids) {
            RemoteViews v = new RemoteViews(pkg, layoutId);
            set(v, ctx, "w_sales", "KES " + String.format(Locale.US, "%,d", sales));
            set(v, ctx, "w_sub", deliveries + (deliveries == 1 ? " bundle" : " bundles")
                    + " today · " + balance + " tokens");
            set(v, ctx, "w_toggle", on ? "Pause" : "Resume");
            set(v, ctx, "w_state", on ? "● Selling" : "● Paused");

            // A zero id means the view is absent, so no tap handler is attached; the two taps use
            // distinct request codes 7711 and 7712.
            int toggleId = ctx.getResources().getIdentifier("w_toggle", "id", pkg);
            int rootId = ctx.getResources().getIdentifier("w_root", "id", pkg);
            // Taps open the app through AppExtras.openScreen.
            if (toggleId != 0) v.setOnClickPendingIntent(toggleId,
                    AppExtras.openScreen(ctx, "toggle_selling", 7711));
            if (rootId != 0) v.setOnClickPendingIntent(rootId,
                    AppExtras.openScreen(ctx, "today", 7712));
            mgr.updateAppWidget(id, v);
        }
    }

    /**
     * Unknown view names are skipped silently.
     */
    private static void set(RemoteViews v, Context ctx, String idName, String text) {
        int id = ctx.getResources().getIdentifier(idName, "id", ctx.getPackageName());
        if (id != 0) v.setTextViewText(id, text);
    }
}
