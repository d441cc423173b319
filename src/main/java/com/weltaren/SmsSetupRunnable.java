/*
 * A deferred UI task that hands a set of layouts, a title, a save button, string and chip arrays,
 * ten label-and-field pairs and a url label to the activity's showSmsProvider. It holds a chosen
 * array, a rows array and field1 through field10, as SmsSetupClickListener does. When both are
 * built with the same objects, whatever showSmsProvider leaves in those arrays and fields is what
 * a later save click forwards.
 */
package com.weltaren;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SmsSetupRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * Held by reference, not copied. A value placed in it by one holder is visible to every other
     * holder of the same array.
     */
    public final String[] chosen;
    /**
     * form, link and route share one type. Swapping them in the constructor call compiles, so
     * their order must match the target's parameters.
     */
    public final LinearLayout form;
    public final LinearLayout link;
    public final LinearLayout route;
    public final TextView title;
    public final Button save;
    /**
     * providers, names and rows are all String arrays. The target receives them by position only,
     * so passing them in a different order still compiles.
     */
    public final String[] providers;
    /**
     * Held by reference, so changes made to the chip views through this array affect the same
     * views shown on screen.
     */
    public final TextView[] chips;
    public final String[] names;
    public final String[] rows;
    /**
     * Each numbered label is declared beside the field with the same number, mirroring the
     * argument order used in run.
     */
    public final TextView label1;
    public final EditText field1;
    public final TextView label2;
    public final EditText field2;
    public final TextView label3;
    public final EditText field3;
    public final TextView label4;
    public final EditText field4;
    public final TextView label5;
    public final EditText field5;
    public final TextView label6;
    public final EditText field6;
    public final TextView label7;
    public final EditText field7;
    public final TextView label8;
    public final EditText field8;
    public final TextView label9;
    public final EditText field9;
    public final TextView label10;
    public final EditText field10;
    /**
     * Only a label is kept for the url here. The url EditText itself is held by
     * SmsSetupClickListener, not by this runnable.
     */
    public final TextView urlLabel;

    public SmsSetupRunnable(MainActivity activity, String[] chosen, LinearLayout form, LinearLayout link, LinearLayout route, TextView title, Button save, String[] providers, TextView[] chips, String[] names, String[] rows, TextView label1, EditText field1, TextView label2, EditText field2, TextView label3, EditText field3, TextView label4, EditText field4, TextView label5, EditText field5, TextView label6, EditText field6, TextView label7, EditText field7, TextView label8, EditText field8, TextView label9, EditText field9, TextView label10, EditText field10, TextView urlLabel) {
        this.activity = activity;
        this.chosen = chosen;
        this.form = form;
        this.link = link;
        this.route = route;
        this.title = title;
        this.save = save;
        this.providers = providers;
        this.chips = chips;
        this.names = names;
        this.rows = rows;
        this.label1 = label1;
        this.field1 = field1;
        this.label2 = label2;
        this.field2 = field2;
        this.label3 = label3;
        this.field3 = field3;
        this.label4 = label4;
        this.field4 = field4;
        this.label5 = label5;
        this.field5 = field5;
        this.label6 = label6;
        this.field6 = field6;
        this.label7 = label7;
        this.field7 = field7;
        this.label8 = label8;
        this.field8 = field8;
        this.label9 = label9;
        this.field9 = field9;
        this.label10 = label10;
        this.field10 = field10;
        this.urlLabel = urlLabel;
    }

    @Override
    public final void run() {
        // Labels and fields alternate, label1 and field1 through label10 and field10, then urlLabel
        // alone. The target must take them in exactly this order. Because EditText is a TextView,
        // passing a field where a label is expected still compiles, so a shift by one position can
        // go unnoticed until run time.
        activity.showSmsProvider(chosen, form, link, route, title, save, providers, chips, names, rows, label1, field1, label2, field2, label3, field3, label4, field4, label5, field5, label6, field6, label7, field7, label8, field8, label9, field9, label10, field10, urlLabel);
    }
}
