/*
 * Gives the Robolectric screen tests their common steps: launch() signs the shop in and builds
 * MainActivity from the launcher intent, and find, click, field and choose look only at views on
 * show, walked depth-first from the decor view. click and choose idle the main looper after
 * tapping, so whatever the tap posts to it has run before the test reads the screen; drain also
 * waits on MainActivity.BACKGROUND. order reads one column of worker_transactions straight from
 * the database.
 */
package com.weltaren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** For the screen tests: starts the app signed in, finds and taps what a screen shows, reads orders. */
final class Screen {
    private Screen() { }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper db() {
        // Each call builds a new DatabaseHelper on the same application context.
        return new DatabaseHelper(app());
    }

    /** The app as the launcher starts it, on a phone signed in to its shop. */
    static MainActivity launch() {
        // Signing in before each launch lets a test launch as often as it likes without signing in
        // itself.
        ShopAccount.signIn(app(), "DEMO01", true);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screens' background work finish and its results show. */
    static void drain() throws Exception {
        // Waiting on an empty task means tasks submitted before it have run, given BACKGROUND runs
        // its tasks in order; idle() then runs what they posted to the main thread.
        MainActivity.BACKGROUND.submit(() -> { }).get();
        idle();
    }

    static List<View> shown(MainActivity a) {
        List<View> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // A hidden view is skipped along with all its children, so a screen not on show cannot
        // match.
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Every text on show, a line each. */
    static String text(MainActivity a) {
        StringBuilder s = new StringBuilder();
        for (View v : shown(a)) if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        return s.toString();
    }

    /** The first view on show whose text is or (with a trailing *) starts with the given text. */
    static TextView find(MainActivity a, String text) {
        for (View v : shown(a)) {
            // Edit fields are skipped, so typed text never matches a label; field() finds them by
            // hint instead.
            if (!(v instanceof TextView) || v instanceof EditText) continue;
            String t = ((TextView) v).getText().toString();
            // For example, "KES 19*" matches "KES 19 · 1GB 1 hour" by prefix, while "KES 19"
            // matches only that exact text.
            if (text.endsWith("*") ? t.startsWith(text.substring(0, text.length() - 1)) : t.equals(text)) {
                return (TextView) v;
            }
        }
        // The message lists every text on show so a failed lookup shows what was there; the return
        // after fail is never reached.
        fail("not on screen: " + text + "\n" + text(a));
        return null;
    }

    static TextView click(MainActivity a, String text) {
        TextView v = find(a, text);
        v.performClick();
        idle();
        return v;
    }

    /** The field on show with this hint. */
    static EditText field(MainActivity a, String hint) {
        for (View v : shown(a)) {
            if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        }
        fail("no field " + hint);
        return null;
    }

    /** Taps an item of the list dialog on show. */
    static void choose(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        // Only a list dialog has items, and an item must match the whole given text.
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no item " + item);
    }

    /** One column of an order. */
    static String order(long id, String column) {
        // The column name is joined into the SQL while the id is bound; the result is null when no
        // order has that id.
        try (Cursor c = db().getReadableDatabase().rawQuery("SELECT " + column
                + " FROM worker_transactions WHERE id=?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static Offer offer(String code, String name, int amount, String ussd, String type) {
        // Passes null for the fourth ShopRig.offer argument, the slot other tests fill with text
        // such as "1 hour".
        return ShopRig.offer(code, name, amount, null, type, ussd);
    }
}
