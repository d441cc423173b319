package com.weltaren;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * Runnable forwarding the chosen offer, the input, four labels, two lists and a button to the
 * activity. The lists and the chosen array are kept by reference. The four TextView labels share a
 * type, so their order must match the target's parameters.
 */
public final class QuickDialCategoryRunnable implements Runnable {
    public final MainActivity activity;
    public final Offer[] chosen;
    public final EditText input;
    public final TextView summary;
    public final List offerChips;
    public final TextView price;
    public final TextView warning;
    public final TextView hours;
    public final List catChips;
    public final Button send;

    public QuickDialCategoryRunnable(MainActivity activity, Offer[] chosen, EditText input, TextView summary, List offerChips, TextView price, TextView warning, TextView hours, List catChips, Button send) {
        this.activity = activity;
        this.chosen = chosen;
        this.input = input;
        this.summary = summary;
        this.offerChips = offerChips;
        this.price = price;
        this.warning = warning;
        this.hours = hours;
        this.catChips = catChips;
        this.send = send;
    }

    @Override
    public final void run() {
        activity.updateQuickDialPanel(chosen, input, summary, offerChips, price, warning, hours, catChips, send);
    }
}
