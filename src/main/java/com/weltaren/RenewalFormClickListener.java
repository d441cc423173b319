/*
 * Each click calls the activity's pickRenewalPeriod with the stored label and value arrays, an
 * index, an item list and the clicked view.
 */
package com.weltaren;

import android.view.View;

import java.util.List;

public final class RenewalFormClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] labels;
    public final String[] values;
    /**
     * Final, so a separate listener instance is needed for each position it should report.
     */
    public final int index;
    public final List items;

    public RenewalFormClickListener(MainActivity activity, String[] labels, String[] values, int index, List items) {
        this.activity = activity;
        this.labels = labels;
        this.values = values;
        this.index = index;
        this.items = items;
    }

    @Override
    public final void onClick(View view) {
        activity.pickRenewalPeriod(labels, values, index, items, view);
    }
}
