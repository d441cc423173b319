/*
 * A CsStep whose run calls the activity's loadCustomerProfile with the profile array, period,
 * customer, time, time zone, page and map captured when the step was built.
 */
package com.weltaren;

import java.util.Map;
import java.util.TimeZone;

public final class CustomerProfileStep implements MainActivity.CsStep {
    public final MainActivity activity;
    public final CustomerStats.Profile[] profiles;
    public final CustomerStats.Period query;
    public final Customer customer;
    public final long time;
    public final TimeZone timeZone;
    public final MainActivity.CsPage page;
    public final Map map;

    public CustomerProfileStep(MainActivity activity, CustomerStats.Profile[] profiles, CustomerStats.Period query, Customer customer, long time, TimeZone timeZone, MainActivity.CsPage page, Map map) {
        this.activity = activity;
        this.profiles = profiles;
        this.query = query;
        this.customer = customer;
        this.time = time;
        this.timeZone = timeZone;
        this.page = page;
        this.map = map;
    }

    @Override
    public final void run() throws Exception {
        activity.loadCustomerProfile(profiles, query, customer, time, timeZone, page, map);
    }
}
