/*
 * When run, calls the activity's sendOtherOffer with an order id and four strings captured at
 * construction.
 */
package com.weltaren;

public final class OrderDetailsFullRunnable implements Runnable {
    public final MainActivity activity;
    public final long id;
    /**
     * code, phone, paid and oldName are all Strings. Swapping two of them still compiles, so their
     * order must match sendOtherOffer's parameters.
     */
    public final String code;
    public final String phone;
    public final String paid;
    public final String oldName;

    public OrderDetailsFullRunnable(MainActivity activity, long id, String code, String phone, String paid, String oldName) {
        this.activity = activity;
        this.id = id;
        this.code = code;
        this.phone = phone;
        this.paid = paid;
        this.oldName = oldName;
    }

    @Override
    public final void run() {
        activity.sendOtherOffer(id, code, phone, paid, oldName);
    }
}
