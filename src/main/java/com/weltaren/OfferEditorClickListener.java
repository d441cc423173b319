/*
 * Collects the offer editor's state and, on each click, hands it to the activity's saveOffer with
 * the clicked view. The input fields and arrays are references into the live editor, while wasOn,
 * isNew and oldUssd are snapshots taken when the listener was built.
 */
package com.weltaren;

import android.view.View;
import android.widget.EditText;

public final class OfferEditorClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The EditText fields are stored as view references rather than their text, so whatever they
     * contain when the click arrives is available to saveOffer. The six of them share one type,
     * and a swapped argument still compiles.
     */
    public final EditText name;
    public final EditText price;
    public final EditText ussd;
    public final EditText validity;
    public final String[] type;
    public final EditText code;
    public final Offer offer;
    public final boolean[] flags;
    public final int[][] ranges;
    public final EditText sms;
    /**
     * wasOn, isNew and oldUssd are captured once. They describe the state when the listener was
     * created, not when it is clicked.
     */
    public final boolean wasOn;
    public final boolean isNew;
    public final String oldUssd;

    public OfferEditorClickListener(MainActivity activity, EditText name, EditText price, EditText ussd, EditText validity, String[] type, EditText code, Offer offer, boolean[] flags, int[][] ranges, EditText sms, boolean wasOn, boolean isNew, String oldUssd) {
        this.activity = activity;
        this.name = name;
        this.price = price;
        this.ussd = ussd;
        this.validity = validity;
        this.type = type;
        this.code = code;
        this.offer = offer;
        this.flags = flags;
        this.ranges = ranges;
        this.sms = sms;
        this.wasOn = wasOn;
        this.isNew = isNew;
        this.oldUssd = oldUssd;
    }

    @Override
    public final void onClick(View view) {
        activity.saveOffer(name, price, ussd, validity, type, code, offer, flags, ranges, sms, wasOn, isNew, oldUssd, view);
    }
}
