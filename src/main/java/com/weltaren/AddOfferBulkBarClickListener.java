/*
 * On every click, the index, the two strings, the completion Runnable and the raw list set at
 * construction go unchanged to the activity's switchAllOffers, together with the clicked view.
 */
package com.weltaren;

import android.view.View;

import java.util.List;

public final class AddOfferBulkBarClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The list is held by reference, not copied, so changes made to it after construction are seen
     * at click time.
     */
    public final List offers;
    public final int index;
    public final String done;
    public final String what;
    public final Runnable onDone;

    public AddOfferBulkBarClickListener(MainActivity activity, List offers, int index, String done, String what, Runnable onDone) {
        this.activity = activity;
        this.offers = offers;
        this.index = index;
        this.done = done;
        this.what = what;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(View view) {
        activity.switchAllOffers(offers, index, done, what, onDone, view);
    }
}
