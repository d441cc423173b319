/*
 * Each click calls the activity's pickFallback with the stored label and value arrays, a code
 * string, an item list and the clicked view.
 */
package com.weltaren;

import android.view.View;

import java.util.List;

public final class RoutingClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] labels;
    public final String[] values;
    public final String code;
    /**
     * A raw List held by reference, so its element type is not checked here and later changes to
     * it reach the target.
     */
    public final List items;

    public RoutingClickListener(MainActivity activity, String[] labels, String[] values, String code, List items) {
        this.activity = activity;
        this.labels = labels;
        this.values = values;
        this.code = code;
        this.items = items;
    }

    @Override
    public final void onClick(View view) {
        activity.pickFallback(labels, values, code, items, view);
    }
}
