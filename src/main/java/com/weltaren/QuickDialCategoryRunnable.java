package com.weltaren;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * Runnable forwarding the offers, the input, four labels, two lists and a button to the activity.
 * The lists and the offers array are kept by reference. The four TextView labels share a type, so
 * their order must match the target's parameters.
 */
public final class QuickDialCategoryRunnable implements Runnable {
    public final MainActivity activity;
    public final Offer[] offers;
    public final EditText input;
    public final TextView label1;
    public final List firstItems;
    public final TextView label2;
    public final TextView label3;
    public final TextView label4;
    public final List secondItems;
    public final Button button;

    public QuickDialCategoryRunnable(MainActivity activity, Offer[] offers, EditText input, TextView label1, List firstItems, TextView label2, TextView label3, TextView label4, List secondItems, Button button) {
        this.activity = activity;
        this.offers = offers;
        this.input = input;
        this.label1 = label1;
        this.firstItems = firstItems;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.secondItems = secondItems;
        this.button = button;
    }

    @Override
    public final void run() {
        activity.updateQuickDialPanel(offers, input, label1, firstItems, label2, label3, label4, secondItems, button);
    }
}
