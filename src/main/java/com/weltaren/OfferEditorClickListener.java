package com.weltaren;

import android.view.View;
import android.widget.EditText;

/**
 * Click handler for the offer editor. It keeps six edit fields and several arrays by reference, so
 * the target sees what they hold at click time, not at construction.
 */
public final class OfferEditorClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText field1;
    public final EditText field2;
    public final EditText field3;
    public final EditText field4;
    public final String[] values;
    public final EditText field5;
    public final Offer offer;
    public final boolean[] flags;
    public final int[][] ranges;
    public final EditText field6;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final String text;

    public OfferEditorClickListener(MainActivity activity, EditText field1, EditText field2, EditText field3, EditText field4, String[] values, EditText field5, Offer offer, boolean[] flags, int[][] ranges, EditText field6, boolean firstFlag, boolean secondFlag, String text) {
        this.activity = activity;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.values = values;
        this.field5 = field5;
        this.offer = offer;
        this.flags = flags;
        this.ranges = ranges;
        this.field6 = field6;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        // The six EditText fields and the two booleans are same-typed; keep this argument order
        // matched to the target's parameters, since a swap still compiles.
        activity.saveOffer(field1, field2, field3, field4, values, field5, offer, flags, ranges, field6, firstFlag, secondFlag, text, view);
    }
}
