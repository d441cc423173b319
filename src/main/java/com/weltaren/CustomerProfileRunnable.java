package com.weltaren;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Runnable that hands the captured customer, profiles, page, map, views and five layouts to the
 * activity. All are held by reference, so later changes to the map or arrays show when this runs.
 */
public final class CustomerProfileRunnable implements Runnable {
    public final MainActivity activity;
    public final Customer customer;
    public final CustomerStats.Profile[] profiles;
    public final MainActivity.CsPage page;
    public final Map map;
    public final TextView[] views;
    public final LinearLayout layout1;
    public final LinearLayout layout2;
    public final LinearLayout layout3;
    public final LinearLayout layout4;
    public final LinearLayout layout5;

    public CustomerProfileRunnable(MainActivity activity, Customer customer, CustomerStats.Profile[] profiles, MainActivity.CsPage page, Map map, TextView[] views, LinearLayout layout1, LinearLayout layout2, LinearLayout layout3, LinearLayout layout4, LinearLayout layout5) {
        this.activity = activity;
        this.customer = customer;
        this.profiles = profiles;
        this.page = page;
        this.map = map;
        this.views = views;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.layout3 = layout3;
        this.layout4 = layout4;
        this.layout5 = layout5;
    }

    @Override
    public final void run() {
        // The five layouts share a type; a swap here still compiles, so keep their order in step
        // with the target's parameters.
        activity.fillCustomerProfile(customer, profiles, page, map, views, layout1, layout2, layout3, layout4, layout5);
    }
}
