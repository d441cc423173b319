package com.weltaren;

import android.view.View;

/**
 * Click handler passing two arrays and two strings to the activity. The strings are same-typed, so
 * their order must track the target's parameters.
 */
public final class FillOrderResultsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] labels;
    public final String[] values;
    public final String firstText;
    public final String secondText;

    public FillOrderResultsClickListener(MainActivity activity, String[] labels, String[] values, String firstText, String secondText) {
        this.activity = activity;
        this.labels = labels;
        this.values = values;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void onClick(View view) {
        activity.pickOrderFilter(labels, values, firstText, secondText, view);
    }
}
