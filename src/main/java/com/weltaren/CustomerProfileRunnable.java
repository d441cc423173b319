/*
 * A deferred UI task. When run, it hands a customer, a profile array, a page, a map, an array of
 * text views and five layouts to the activity's fillCustomerProfile, unchanged from construction.
 */
package com.weltaren;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public final class CustomerProfileRunnable implements Runnable {
    public final MainActivity activity;
    public final Customer customer;
    /**
     * Stored by reference. Any entries written into this array between construction and run, by
     * code holding the same array, are what fillCustomerProfile receives.
     */
    public final CustomerStats.Profile[] profiles;
    public final MainActivity.CsPage page;
    public final Map map;
    public final TextView[] views;
    /**
     * The five LinearLayouts share one type. Swapping two of them in the constructor call still
     * compiles but sends each to the wrong parameter, so their order must match
     * fillCustomerProfile.
     */
    public final LinearLayout head;
    public final LinearLayout figures;
    public final LinearLayout offers;
    public final LinearLayout none;
    public final LinearLayout working;

    public CustomerProfileRunnable(MainActivity activity, Customer customer, CustomerStats.Profile[] profiles, MainActivity.CsPage page, Map map, TextView[] views, LinearLayout head, LinearLayout figures, LinearLayout offers, LinearLayout none, LinearLayout working) {
        this.activity = activity;
        this.customer = customer;
        this.profiles = profiles;
        this.page = page;
        this.map = map;
        this.views = views;
        this.head = head;
        this.figures = figures;
        this.offers = offers;
        this.none = none;
        this.working = working;
    }

    @Override
    public final void run() {
        activity.fillCustomerProfile(customer, profiles, page, map, views, head, figures, offers, none, working);
    }
}
