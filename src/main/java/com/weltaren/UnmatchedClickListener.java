/*
 * Each click calls the activity's sendUnmatchedOffer with an order id, an Offer, a paid string and
 * the clicked view. Everything except the view is fixed at construction.
 */
package com.weltaren;

import android.view.View;

public final class UnmatchedClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final long id;
    public final Offer offer;
    public final String paid;

    public UnmatchedClickListener(MainActivity activity, long id, Offer offer, String paid) {
        this.activity = activity;
        this.id = id;
        this.offer = offer;
        this.paid = paid;
    }

    @Override
    public final void onClick(View view) {
        activity.sendUnmatchedOffer(id, offer, paid, view);
    }
}
