/*
 * Captures the inputs that pickSmsPack needs. Each click forwards them, along with the clicked
 * view, to that activity method.
 */
package com.weltaren;

import android.view.View;
import android.widget.EditText;

import java.util.List;

public final class BuySmsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The int arrays are stored by reference, not copied. Anything written into selection or
     * counts after construction reaches the target, and so do writes the target makes while
     * handling the click.
     */
    public final int[] selection;
    public final int index;
    public final EditText input;
    public final List items;
    public final int[] counts;
    public final Runnable onDone;

    public BuySmsClickListener(MainActivity activity, int[] selection, int index, EditText input, List items, int[] counts, Runnable onDone) {
        this.activity = activity;
        this.selection = selection;
        this.index = index;
        this.input = input;
        this.items = items;
        this.counts = counts;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(View view) {
        activity.pickSmsPack(selection, index, input, items, counts, onDone, view);
    }
}
