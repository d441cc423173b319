package com.weltaren;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Runnable that carries the SMS setup screen into the activity: three layouts, a title, a button,
 * four string arrays, a TextView array, eleven labels and ten edit fields. Every reference is
 * stored as given; nothing is copied or checked for null.
 */
public final class SmsSetupRunnable implements Runnable {
    public final MainActivity activity;
    public final String[] values1;
    public final LinearLayout layout1;
    public final LinearLayout layout2;
    public final LinearLayout layout3;
    public final TextView title;
    public final Button button;
    public final String[] values2;
    public final TextView[] labelViews;
    public final String[] values3;
    public final String[] values4;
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
    public final TextView label11;

    public SmsSetupRunnable(MainActivity activity, String[] values1, LinearLayout layout1, LinearLayout layout2, LinearLayout layout3, TextView title, Button button, String[] values2, TextView[] labelViews, String[] values3, String[] values4, TextView label1, EditText field1, TextView label2, EditText field2, TextView label3, EditText field3, TextView label4, EditText field4, TextView label5, EditText field5, TextView label6, EditText field6, TextView label7, EditText field7, TextView label8, EditText field8, TextView label9, EditText field9, TextView label10, EditText field10, TextView label11) {
        this.activity = activity;
        this.values1 = values1;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.layout3 = layout3;
        this.title = title;
        this.button = button;
        this.values2 = values2;
        this.labelViews = labelViews;
        this.values3 = values3;
        this.values4 = values4;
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
        this.label11 = label11;
    }

    @Override
    public final void run() {
        // Labels and fields alternate, label1 and field1 through label10 and field10, then label11
        // alone. The target must take them in exactly this order. Because EditText is a TextView,
        // passing a field where a label is expected still compiles, so a shift by one position can
        // go unnoticed until run time.
        activity.showSmsProvider(values1, layout1, layout2, layout3, title, button, values2, labelViews, values3, values4, label1, field1, label2, field2, label3, field3, label4, field4, label5, field5, label6, field6, label7, field7, label8, field8, label9, field9, label10, field10, label11);
    }
}
