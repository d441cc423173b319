/*
 * Each click calls the activity's pickOfferType with the label and value arrays, an index, an item
 * list, a selected array, a label view and the clicked view.
 */
package com.weltaren;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public final class OfferEditorOptionsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] labels;
    public final String[] values;
    public final int index;
    public final List items;
    /**
     * Held by reference. A value written into this array by the target is seen by every other
     * piece of code holding the same array object.
     */
    public final String[] selected;
    public final TextView label;

    public OfferEditorOptionsClickListener(MainActivity activity, String[] labels, String[] values, int index, List items, String[] selected, TextView label) {
        this.activity = activity;
        this.labels = labels;
        this.values = values;
        this.index = index;
        this.items = items;
        this.selected = selected;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        activity.pickOfferType(labels, values, index, items, selected, label, view);
    }
}
