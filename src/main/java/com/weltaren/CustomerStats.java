/*
 * Runs aggregate SQL over worker_transactions that counts only rows with status DELIVERED created
 * at or after a start time. Period turns a number of days into that start time at local midnight.
 * customers groups by phone and adds names, profile totals one number, and offers counts each
 * offer name for one number.
 */
package com.weltaren;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Customer figures for the customer list and profile screens. Only delivered orders count, as on
 * the sales widget.
 */
public class CustomerStats {

    /** A period of the figures: the last {@code days} days counted from midnight, 0 for all time. */
    public static class Period {
        public final int days;

        public Period(int days) {
            this.days = days;
        }

        /** Where the period starts, in ms: midnight of the first day in the given time zone. */
        public long since(long now, TimeZone timeZone) {
            // A start of 0 makes created_at>=0 match every row, which gives all time.
            if (days <= 0) return 0;
            Calendar c = Calendar.getInstance(timeZone);
            c.setTimeInMillis(now);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Today counts as one of the days, e.g. 7 days asked on a Wednesday start at midnight
            // on the Thursday before.
            c.add(Calendar.DAY_OF_MONTH, -(days - 1));
            return c.getTimeInMillis();
        }
    }

    /** One customer's profile figures for one period. */
    public static class Profile {
        public final String label;
        public int orders;
        public int spent;
        public long lastSeen;

        public Profile(String label) {
            this.label = label;
        }
    }

    private CustomerStats() { }

    /**
     * The customers with delivered orders since {@code since}, biggest spenders first. A search
     * keeps the numbers or names that contain it.
     */
    public static List<Customer> customers(Context context, long since, String search) {
        List<Customer> out = new ArrayList<>();
        // Names are compared in lower case; the number is matched as it stands.
        String s = search == null ? "" : search.trim().toLowerCase(Locale.US);
        try (Cursor c = new DatabaseHelper(context).getReadableDatabase().rawQuery(
                "SELECT phone, COUNT(*), COALESCE(SUM(amount),0), MAX(created_at),"
                        + " COUNT(DISTINCT offer_code) FROM worker_transactions"
                        + " WHERE status='DELIVERED' AND created_at>=? GROUP BY phone"
                        + " ORDER BY SUM(amount) DESC", new String[]{String.valueOf(since)})) {
            while (c.moveToNext()) {
                Customer k = new Customer();
                k.phone = c.getString(0);
                k.orders = c.getInt(1);
                k.spent = c.getInt(2);
                k.lastSeen = c.getLong(3);
                k.offers = c.getInt(4);
                // The name is looked up once for each customer row, after the query.
                k.name = CustomerSms.fullName(context, k.phone);
                // The search is applied after the SQL, so every customer in the period is read; a
                // row stays when its number or name contains the text.
                if (!s.isEmpty() && !String.valueOf(k.phone).contains(s)
                        && !k.name.toLowerCase(Locale.US).contains(s)) continue;
                out.add(k);
            }
        }
        return out;
    }

    /** One number's delivered orders since {@code since}. */
    public static Profile profile(Context context, String phone, String label, long since) {
        Profile p = new Profile(label);
        try (Cursor c = new DatabaseHelper(context).getReadableDatabase().rawQuery(
                "SELECT COUNT(*), COALESCE(SUM(amount),0), COALESCE(MAX(created_at),0)"
                        + " FROM worker_transactions WHERE status='DELIVERED' AND phone=?"
                        + " AND created_at>=?", new String[]{phone, String.valueOf(since)})) {
            if (c.moveToFirst()) {
                p.orders = c.getInt(0);
                p.spent = c.getInt(1);
                p.lastSeen = c.getLong(2);
            }
        }
        return p;
    }

    /** The offers one number bought since {@code since}: offer name to times, most bought first. */
    public static Map<String, Integer> offers(Context context, String phone, long since) {
        // LinkedHashMap keeps the query's most-bought-first order.
        Map<String, Integer> out = new LinkedHashMap<>();
        try (Cursor c = new DatabaseHelper(context).getReadableDatabase().rawQuery(
                "SELECT COALESCE(offer_name,''), COUNT(*) FROM worker_transactions"
                        + " WHERE status='DELIVERED' AND phone=? AND created_at>=?"
                        + " GROUP BY offer_name ORDER BY COUNT(*) DESC",
                new String[]{phone, String.valueOf(since)})) {
            while (c.moveToNext()) out.put(c.getString(0), c.getInt(1));
        }
        return out;
    }
}
