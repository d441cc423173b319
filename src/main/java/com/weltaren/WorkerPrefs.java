/*
 * Static helpers keep one automation run's state in the private SharedPreferences file named by
 * PREFS, so every caller reads and writes the same keys, and the values outlive the process.
 * setJob starts a run, the trace and path helpers build text while it goes, and stop ends it after
 * releasing the sale lock. setSmart, restartSmart and setSmartFallback reset smart-mode progress
 * to different depths. Most writes use apply(), which updates memory at once and writes to disk
 * later. setSmartCode, setCommitSent, restore and mid-range setSmartStage use commit() instead,
 * which blocks until the disk write finishes.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Run-state of the automation worker, kept in SharedPreferences so it
 * survives process death.
 */
public class WorkerPrefs {
    /**
     * The one file every method here reads and writes. No reset method touches mapSteps, seqSteps
     * or seqIdx; only restore's clear() removes keys.
     */
    private static final String PREFS = "worker_state";

    /**
     * Marks a new run and zeroes its progress: step 0, smart off, commitSent false, and empty
     * trace and path. Null strings are stored as "", so the getters never return null. verify,
     * dry, capture and the smart-mode strings keep whatever an earlier run left.
     */
    public static void setJob(Context context, long txId, String receiver, String offerName, String offerOption) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("running", true)
                .putLong("startedAt", System.currentTimeMillis())
                .putLong("txId", txId)
                .putString("receiver", receiver == null ? "" : receiver)
                .putString("offerName", offerName == null ? "" : offerName)
                .putString("offerOption", offerOption == null ? "" : offerOption)
                .putInt("step", 0)
                .putBoolean("smart", false).putInt("smartStage", 0)
                .putBoolean("commitSent", false)
                .putString("trace", "")
                .putString("wordPath", "")
                .apply();
    }

    // Human-readable, growing record of what the worker saw/did this run.
    // Cleared whenever a fresh job starts; capped so it can't grow without bound.
    public static String addTrace(Context context, String line) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String prev = p.getString("trace", "");
        // Runs of whitespace, including newlines, collapse to one space, so each entry stays on
        // one line of the joined trace.
        String clean = line == null ? "" : line.replaceAll("\\s+", " ").trim();
        // A null or blank line writes nothing and returns the stored trace unchanged.
        if (clean.isEmpty()) return prev;
        // A 300-character line becomes its first 217 characters plus "…", 218 in all.
        if (clean.length() > 220) clean = clean.substring(0, 217) + "…";
        // Entries are joined by the five-character separator "  ›  ".
        String next = prev.isEmpty() ? clean : prev + "  ›  " + clean;
        // Drops the oldest text, keeping the last 699 characters behind a leading "…", so the
        // stored trace is never longer than 700 characters.
        if (next.length() > 700) next = "…" + next.substring(next.length() - 699);
        p.edit().putString("trace", next).apply();
        return next;
    }

    // The menu words one purchase travelled through. Stored locally and also
    // stamped on the transaction's log row.
    public static String addPathStep(Context context, String page) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String prev = p.getString("wordPath", "");
        // Same whitespace rule as addTrace, but each page is capped at 58 characters (57 plus
        // "…"), and the joined path has no total cap.
        String clean = page == null ? "" : page.replaceAll("\\s+", " ").trim();
        // A blank page leaves both the stored path and the database row untouched.
        if (clean.isEmpty()) return prev;
        if (clean.length() > 60) clean = clean.substring(0, 57) + "…";
        String next = prev.isEmpty() ? clean : prev + "  ›  " + clean;
        p.edit().putString("wordPath", next).apply();
        // Writes the whole path so far to the log row of the current txId(), which is -1 when no
        // job is set. A new DatabaseHelper is built on each call.
        new DatabaseHelper(context).setUssdPath(txId(context), next);
        return next;
    }

    public static String trace(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("trace", "");
    }

    public static boolean running(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("running", false);
    }

    public static long startedAt(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("startedAt", 0);
    }

    public static long txId(Context context) {
        // -1 means no transaction; stop writes the same value.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("txId", -1);
    }

    public static int step(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("step", 0);
    }

    public static String receiver(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("receiver", "");
    }

    public static String offerName(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("offerName", "");
    }

    public static String offerOption(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("offerOption", "");
    }

    public static void nextStep(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Increments from the stored value, starting at 0 when the key is absent. setJob and stop
        // reset it to 0.
        p.edit().putInt("step", p.getInt("step", 0) + 1).apply();
    }

    /**
     * Leaves receiver, offer, startedAt, trace, wordPath and the smart strings in place, so they
     * can still be read after the run ends.
     */
    public static void stop(Context context) {
        // Release the sale lock before clearing the run-state.
        AutomationKeepAliveService.releaseSaleLock();
        // The lock is released before these flags are cleared, and the flags reach memory at once
        // through apply().
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("running", false)
                .putLong("txId", -1)
                .putInt("step", 0)
                .putBoolean("smart", false)
                .putInt("smartStage", 0)
                .putBoolean("verify", false)
                .putBoolean("dry", false)
                .putBoolean("commitSent", false)
                .putBoolean("capture", false)
                .apply();
    }

    // --- Smart mode: code, tail and comma-joined hints for the run. ---
    public static void setSmart(Context context, String code, String tail) {
        // Delegates with "" hints, so the full reset below still happens.
        setSmart(context, code, tail, "");
    }

    public static void setSmart(Context context, String code, String tail, String hints) {
        // Enters smart mode with fresh progress. It clears the verify, dry and capture flags and
        // the shortcut and navigation state, but leaves running, txId and step alone.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("smart", true)
                .putString("smartCode", code == null ? "" : code)
                .putString("smartTail", tail == null ? "" : tail)
                .putString("smartHints", hints == null ? "" : hints)
                .putInt("smartStage", 0)
                .putInt("smartNav", 0)
                .putBoolean("smartFallback", false)
                .putBoolean("commitSent", false)
                .putBoolean("smartPhoneSent", false)
                .putBoolean("smartBrand", false)
                .putBoolean("smartSubCat", false)
                .putBoolean("verify", false)
                .putBoolean("dry", false)
                .putBoolean("capture", false)
                .putBoolean("scUsed", false).putString("scFull", "").putString("navSent", "")
                .putBoolean("scSaved", false).putBoolean("oneShot", false).putBoolean("monthlyOpened", false)
                .apply();
    }

    public static boolean monthlyOpened(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("monthlyOpened", false); }
    public static void setMonthlyOpened(Context c) { c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("monthlyOpened", true).apply(); }

    public static void setOneShot(Context c, boolean v) { c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("oneShot", v).apply(); }
    public static boolean oneShot(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("oneShot", false); }

    /** Shortcut flow: marks the shortcut as used and remembers the full code. */
    public static void setShortcut(Context c, String fullCode) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("scUsed", true).putString("scFull", fullCode == null ? "" : fullCode).apply();
    }
    public static boolean shortcutUsed(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("scUsed", false); }
    public static String shortcutFull(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("scFull", ""); }
    /**
     * Only scUsed is cleared; scFull keeps the last code until setSmart or setShortcut overwrites
     * it.
     */
    public static void clearShortcut(Context c) { c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("scUsed", false).apply(); }

    /** Digits already entered as menu navigation, comma-joined. */
    public static void addNavSent(Context c, String digits) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String s = p.getString("navSent", "");
        // Appends with a comma unless the list is empty: sending "1" and then "3" stores "1,3".
        p.edit().putString("navSent", s.isEmpty() ? digits : s + "," + digits).apply();
    }
    public static String navSent(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("navSent", "");
    }
    public static boolean shortcutSaved(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("scSaved", false); }
    public static void setShortcutSaved(Context c) { c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("scSaved", true).apply(); }

    public static boolean isSmart(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("smart", false);
    }

    public static String smartCode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("smartCode", "");
    }

    /** Sets the smart code and the offer name, written synchronously. */
    public static void setSmartCode(Context context, String code, String offerName) {
        // commit() makes the new code and name readable by any later call before this returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("smartCode", code == null ? "" : code)
                .putString("offerName", offerName == null ? "" : offerName)
                .commit();
    }

    // Snapshot/restore the full run-state so it can be rolled back.
    public static Map<String, ?> snapshot(Context context) {
        // Copies getAll() into a new HashMap, so later writes to the store do not change the
        // returned map.
        return new HashMap<>(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll());
    }

    @SuppressWarnings("unchecked")
    public static void restore(Context context, Map<String, ?> snap) {
        // A null snapshot leaves the current state untouched.
        if (snap == null) return;
        // clear() is queued first, so keys that were absent when the snapshot was taken are
        // removed, not kept.
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, ?> it : snap.entrySet()) {
            Object v = it.getValue();
            String k = it.getKey();
            // Each value is written back with the putter for its own type. A value of any other
            // type is dropped.
            if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) e.putInt(k, (Integer) v);
            else if (v instanceof Long) e.putLong(k, (Long) v);
            else if (v instanceof Float) e.putFloat(k, (Float) v);
            else if (v instanceof String) e.putString(k, (String) v);
            else if (v instanceof Set) e.putStringSet(k, (Set<String>) v);
        }
        // Written synchronously, so the rolled-back state is on disk before the caller goes on.
        e.commit();
    }

    public static String smartTail(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("smartTail", "");
    }

    public static String smartHints(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("smartHints", "");
    }

    public static int smartStage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("smartStage", 0);
    }

    public static void setSmartStage(Context context, int stage) {
        // For example, stages 2 and 99 are committed, while 0, 1 and 100 are applied.
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("smartStage", stage);
        // Stages 2..99 are written synchronously; the rest asynchronously.
        if (stage >= 2 && stage < 100) e.commit(); else e.apply();
    }

    public static boolean commitSent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("commitSent", false);
    }

    public static void setCommitSent(Context context, boolean sent) {
        // Written synchronously so an immediate read sees it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("commitSent", sent).commit();
    }

    public static int smartNav(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("smartNav", 0);
    }

    public static void setSmartNav(Context context, int nav) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("smartNav", nav).apply();
    }

    public static boolean smartPhoneSent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("smartPhoneSent", false);
    }

    public static void setSmartPhoneSent(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("smartPhoneSent", true).apply();
    }

    /** Restarts smart mode in fallback with a new tail and hints, resetting its progress. */
    public static void restartSmart(Context context, String tail, String hints) {
        // Unlike setSmart, this keeps smartCode, the verify, dry and capture flags, and the
        // shortcut keys scUsed, scFull and scSaved. It sets smartFallback to true, not false.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("smartTail", tail == null ? "" : tail)
                .putString("smartHints", hints == null ? "" : hints)
                .putInt("smartStage", 0)
                .putInt("smartNav", 0)
                .putBoolean("smartFallback", true)
                .putBoolean("commitSent", false)
                .putBoolean("smartPhoneSent", false)
                .putBoolean("smartBrand", false).putBoolean("smartSubCat", false).putString("navSent", "").putBoolean("oneShot", false).putBoolean("monthlyOpened", false)
                .apply();
    }

    /** Comma-joined sequence of steps and the index of the next one to consume. */
    public static void setSteps(Context context, String csv) {
        // Replacing the sequence always rewinds the index to 0.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("seqSteps", csv == null ? "" : csv).putInt("seqIdx", 0).apply();
    }
    public static String[] steps(Context context) {
        String csv = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("seqSteps", "");
        // String.split drops trailing empty items, so "1,2," gives two steps. A leading comma, as
        // in ",1", still gives an empty first step.
        return csv.isEmpty() ? new String[0] : csv.split(",");
    }
    public static int stepIndex(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("seqIdx", 0);
    }
    public static void setStepIndex(Context context, int i) {
        // The index is stored as given; it is not checked against steps().length.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("seqIdx", i).apply();
    }

    public static boolean smartFallback(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("smartFallback", false);
    }

    /** Switches to fallback mode and resets navigation, stage and per-run flags. */
    public static void setSmartFallback(Context context) {
        // A lighter reset than restartSmart: tail, hints, smartPhoneSent, navSent, oneShot and
        // monthlyOpened keep their values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("smartFallback", true)
                .putInt("smartNav", 0)
                .putInt("smartStage", 0)
                .putBoolean("smartBrand", false)
                .putBoolean("smartSubCat", false)
                .putBoolean("commitSent", false)
                .apply();
    }

    public static boolean smartBrand(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("smartBrand", false);
    }

    public static void setSmartBrand(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("smartBrand", true).apply();
    }

    public static boolean smartSubCat(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("smartSubCat", false);
    }

    public static void setSmartSubCat(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("smartSubCat", true).apply();
    }

    // --- Map recorder: a JSON array of {"sent": ..., "label": ...} entries. ---
    public static void clearMapSteps(Context context) {
        // Starts a fresh recording as an empty JSON array.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("mapSteps", "[]").apply();
    }

    public static String mapSteps(Context context) {
        // The "[]" default means a never-cleared recorder still reads as an empty array.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("mapSteps", "[]");
    }

    public static void addMapStep(Context context, String sent, String label) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // If the stored text does not parse, the exception is caught and the new step is
            // dropped, leaving the stored value unchanged.
            JSONArray arr = new JSONArray(p.getString("mapSteps", "[]"));
            JSONObject o = new JSONObject();
            o.put("sent", sent == null ? "" : sent);
            o.put("label", label == null ? "" : label);
            arr.put(o);
            // The whole array is re-serialized on each add, and nothing caps its length.
            p.edit().putString("mapSteps", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    // --- Verify mode flag. ---
    public static boolean isVerify(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("verify", false);
    }

    public static void setVerify(Context context, boolean verify) {
        // stop and setSmart reset this flag to false; setJob does not.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("verify", verify).apply();
    }

    // --- Dry-run mode flag. ---
    public static boolean isDry(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("dry", false);
    }

    public static void setDry(Context context, boolean dry) {
        // Cleared by stop and setSmart, but not by setJob, restartSmart or setSmartFallback.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("dry", dry).apply();
    }

    // --- Capture mode flag (off by default). ---
    public static boolean isCapture(Context context) {
        // Like verify and dry, this flag lasts across runs until stop or setSmart clears it.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("capture", false);
    }

    public static void setCapture(Context context, boolean capture) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("capture", capture).apply();
    }
}
