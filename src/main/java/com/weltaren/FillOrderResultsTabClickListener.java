/*
 * Bound to one tab. Each click calls selectOrderTab with this tab's index, the shared item list,
 * the statuses and label strings, and the clicked view.
 */
package com.weltaren;

import android.view.View;

import java.util.List;

public final class FillOrderResultsTabClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Final and fixed at construction, so each tab needs its own listener instance to report a
     * different position.
     */
    public final int index;
    public final List items;
    public final String statuses;
    public final String label;

    public FillOrderResultsTabClickListener(MainActivity activity, int index, List items, String statuses, String label) {
        this.activity = activity;
        this.index = index;
        this.items = items;
        this.statuses = statuses;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        activity.selectOrderTab(index, items, statuses, label, view);
    }
}
