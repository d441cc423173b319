/*
 * Hands out, one at a time, the USSD routes to try for an offer within a job keyed by
 * WorkerPrefs.txId, and remembers per offer code the route that last worked and whether its
 * shortcuts were refused. The per-job keys (current, tried) share one private preferences file
 * with the per-offer keys route_<code> and refused_<code>, and job() clears the per-job ones when
 * the transaction id changes. Callers call next() until it returns null, then learn() when a route
 * reaches the offer, or refuseShortcut() when a shortcut is turned away.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Remembers which USSD routes (shortcuts and menu walks) reach each offer. */
public class OfferRoutes {

    private static final String PREFS = "offer_routes";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // The current route and the routes tried belong to one job. A new job starts them afresh.
    private static SharedPreferences job(Context context) {
        SharedPreferences p = prefs(context);
        long txId = WorkerPrefs.txId(context);
        // The Long.MIN_VALUE default makes the very first call reset as well; commit writes
        // synchronously, so the reset is stored before the caller reads current or tried.
        if (p.getLong("job", Long.MIN_VALUE) != txId) {
            p.edit().putLong("job", txId).putString("current", "").putString("tried", "").commit();
        }
        return p;
    }

    /** The route this job is on; "" if none was handed out. */
    public static String current(Context context) {
        return job(context).getString("current", "");
    }

    /**
     * The next route to try for the offer in this job: the route that reached it last time, its
     * own code, then its code's plain menu. A refused shortcut is left out. Null when none is left.
     */
    public static String next(Context context, Offer offer) {
        SharedPreferences p = job(context);
        String start = offer.ussdStart == null || offer.ussdStart.trim().isEmpty()
                ? defaultCode(offer.type) : offer.ussdStart.trim();
        List<String> tried = tried(p);
        boolean refused = p.getBoolean("refused_" + offer.code, false);
        // Candidates in order, with tried skipping any already handed out: a learned *180*1# equal
        // to a start of *180*1# is given once, and the next call moves on to the root.
        for (String route : new String[]{p.getString("route_" + offer.code, ""), start,
                OfferMatcher.root(start)}) {
            if (route.isEmpty() || tried.contains(route) || !OfferPolicy.allowed(route)) continue;
            // Once refuseShortcut was called, only routes with no menu steps, such as the plain
            // root, get through.
            if (refused && !OfferMatcher.steps(route).isEmpty()) continue;
            tried.add(route);
            // Recorded before returning, so the next call moves past this route and learn() can
            // store it.
            p.edit().putString("current", route).putString("tried", String.join("\n", tried)).apply();
            return route;
        }
        return null;
    }

    /** The current route reached this offer: it is tried first next time. */
    public static void learn(Context context, String code) {
        String route = current(context);
        if (!route.isEmpty()) prefs(context).edit().putString("route_" + code, route).apply();
    }

    public static void forget(Context context, String code) {
        prefs(context).edit().remove("route_" + code).apply();
    }

    /** The offer's USSD code was edited: its learned route and a refused-shortcut mark go. */
    public static void forgetOffer(Context context, String code) {
        prefs(context).edit().remove("route_" + code).remove("refused_" + code).apply();
    }

    /** The offer's shortcuts (routes with steps after the root) are never offered again. */
    public static void refuseShortcut(Context context, String code) {
        prefs(context).edit().putBoolean("refused_" + code, true).apply();
    }

    /** " (tried *180*1*2*Pn#, *180#)", or "" when no route was handed out in this job. */
    public static String triedText(Context context) {
        List<String> tried = tried(job(context));
        return tried.isEmpty() ? "" : " (tried " + String.join(", ", tried) + ")";
    }

    private static List<String> tried(SharedPreferences p) {
        // Routes are stored newline-joined; the empty check stops split from turning "" into one
        // empty route.
        String s = p.getString("tried", "");
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\n")));
    }

    /** MINUTES, SMS, DATA or CALLBACK from the offer's type, else from its name. */
    public static String kind(Offer offer) {
        // Locale.US keeps uppercasing the same on every device locale. The first match wins, so a
        // type "data+sms" gives DATA, and a type matching none falls back to the name.
        String t = offer.type == null ? "" : offer.type.toUpperCase(Locale.US);
        if (OfferMatcher.isCallback(t)) return "CALLBACK";
        if (t.contains("MIN")) return "MINUTES";
        if (t.contains("DATA")) return "DATA";
        if (t.contains("SMS")) return "SMS";
        return OfferMatcher.callbackKind(offer.name);
    }

    /** The code an offer of this type is bought on when it names none: *544# for minutes, else *180#. */
    public static String defaultCode(String type) {
        return type != null && type.toUpperCase(Locale.US).contains("MIN") ? "*544#" : "*180#";
    }
}
