package com.weltaren;

import java.util.Calendar;
import java.util.Locale;

/** Recognises Safaricom's "once a day" refusal texts. */
public final class DailyLimitText {
    private DailyLimitText() {}

    /** True only for a genuine "you already got this today" text. */
    public static boolean isLimitMessage(String bodyRaw) {
        if (bodyRaw == null) return false;
        // Lowercasing and collapsing whitespace lets multi-word phrases match across line breaks.
        String b = bodyRaw.toLowerCase(Locale.US).replaceAll("\\s+", " ");
        // Commission texts that mention no limit are not refusals.
        if (b.contains("commission") && !b.contains("once a day")
                && !b.contains("once per day") && !b.contains("limit")) return false;
        // Success wording wins, so a text saying both "successful" and "once a day" is not a
        // refusal.
        if (saysDone(b)) return false;
        if (b.contains("once a day") || b.contains("once per day") || b.contains("one offer per day")
                || b.contains("daily limit") || b.contains("limit reached")
                || b.contains("exceeded the limit") || b.contains("only buy once")
                || b.contains("only purchase once")) {
            return true;
        }
        // "already recommended today" with no success wording is the same refusal, rewritten.
        if (b.contains("already")) {
            return b.contains("recommend") || b.contains("purchase") || b.contains("bought")
                    || b.contains("received") || b.contains("subscribed") || b.contains("opted")
                    || b.contains("benefited") || b.contains("enjoyed") || b.contains("has an active")
                    || b.contains("offer today") || b.contains("bundle today");
        }
        return false;
    }

    static boolean saysDone(String b) {
        // "not successful" contains "successful", so failure words must be ruled out first.
        if (b.contains("not successful") || b.contains("unsuccessful") || b.contains("failed")
                || b.contains("could not") || b.contains("cannot") || b.contains("can't")
                || b.contains("unable")) return false;
        return b.contains("successful") || b.contains("successfully")
                || b.contains("has been recommended") || b.contains("have recommended")
                || b.contains("has been sent") || b.contains("request has been received")
                || b.contains("will receive");
    }

    /** When trying to buy is worth it again (device local time). */
    public static long releaseTime(long blockUntil) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(blockUntil);
        // In the first half hour after midnight, try again 5 minutes later;
        // otherwise one second past the next midnight.
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        // Example: blockUntil at 00:10 gives 00:15; blockUntil at 14:00 gives 00:00:01 the next
        // day.
        if (h == 0 && m < 30) return blockUntil + 5 * 60_000L;
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MILLISECOND, 0);
        // The day is added after the time is reset, so the result is the following midnight.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    /** Start of the day containing {@code now}, device local time. */
    public static long dayStart(long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
