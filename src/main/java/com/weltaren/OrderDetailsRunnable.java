/*
 * When run, calls the activity's textCustomer with an id, phone, message text and key fixed at
 * construction.
 */
package com.weltaren;

public final class OrderDetailsRunnable implements Runnable {
    public final MainActivity activity;
    public final long id;
    /**
     * Three String fields in a row. A swap in the constructor call would still compile.
     */
    public final String phone;
    public final String text;
    public final String key;

    public OrderDetailsRunnable(MainActivity activity, long id, String phone, String text, String key) {
        this.activity = activity;
        this.id = id;
        this.phone = phone;
        this.text = text;
        this.key = key;
    }

    @Override
    public final void run() {
        activity.textCustomer(id, phone, text, key);
    }
}
