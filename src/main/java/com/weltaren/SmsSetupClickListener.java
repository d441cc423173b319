/*
 * Gathers what saveSmsSetup needs and forwards it on each click, together with the clicked view.
 * The arrays and views are held by reference, so the call works with their contents at click time
 * rather than at construction.
 */
package com.weltaren;

import android.view.View;
import android.widget.EditText;

public final class SmsSetupClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The three arrays are stored by reference, not copied. Values written into state, chosen or
     * rows after this listener is built are what saveSmsSetup receives.
     */
    public final int[] state;
    public final String[] chosen;
    public final String[] rows;
    /**
     * The ten fields share one type and differ only by number. They must be passed to the
     * constructor in the order saveSmsSetup expects, because a swap still compiles.
     */
    public final EditText field1;
    public final EditText field2;
    public final EditText field3;
    public final EditText field4;
    public final EditText field5;
    public final EditText field6;
    public final EditText field7;
    public final EditText field8;
    public final EditText field9;
    public final EditText field10;
    public final EditText url;

    public SmsSetupClickListener(MainActivity activity, int[] state, String[] chosen, String[] rows, EditText field1, EditText field2, EditText field3, EditText field4, EditText field5, EditText field6, EditText field7, EditText field8, EditText field9, EditText field10, EditText url) {
        this.activity = activity;
        this.state = state;
        this.chosen = chosen;
        this.rows = rows;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
        this.field7 = field7;
        this.field8 = field8;
        this.field9 = field9;
        this.field10 = field10;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        // field1 through field10 and url are passed as view references, so whatever text they hold
        // when the click happens is what the target can read.
        activity.saveSmsSetup(state, chosen, rows, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, url, view);
    }
}
