/*
 * Each click calls the activity's pickOrderFilter with the stored label and value arrays, the
 * filter and title strings, and the clicked view.
 */
package com.weltaren;

import android.view.View;

public final class FillOrderResultsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Both arrays are stored by reference rather than copied, so later changes to their contents
     * reach the target.
     */
    public final String[] labels;
    public final String[] values;
    public final String filter;
    public final String title;

    public FillOrderResultsClickListener(MainActivity activity, String[] labels, String[] values, String filter, String title) {
        this.activity = activity;
        this.labels = labels;
        this.values = values;
        this.filter = filter;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        activity.pickOrderFilter(labels, values, filter, title, view);
    }
}
