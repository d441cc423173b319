/*
 * A CsStep that, when run, hands its page, period, time, time zone, results array and text to the
 * activity's loadCustomers.
 */
package com.weltaren;

import java.util.List;
import java.util.TimeZone;

public final class CustomersStep implements MainActivity.CsStep {
    public final MainActivity activity;
    public final MainActivity.CsPage page;
    public final CustomerStats.Period query;
    public final long time;
    public final TimeZone timeZone;
    /**
     * An array of raw Lists held by reference. Anything placed into it during the load is visible
     * afterwards to any other holder of the same array.
     */
    public final List[] results;
    public final String text;

    public CustomersStep(MainActivity activity, MainActivity.CsPage page, CustomerStats.Period query, long time, TimeZone timeZone, List[] results, String text) {
        this.activity = activity;
        this.page = page;
        this.query = query;
        this.time = time;
        this.timeZone = timeZone;
        this.results = results;
        this.text = text;
    }

    @Override
    public final void run() throws Exception {
        activity.loadCustomers(page, query, time, timeZone, results, text);
    }
}
