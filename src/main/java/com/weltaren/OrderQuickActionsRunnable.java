/*
 * When run, calls the activity's runOrderAction with an order id, an action and a phone captured
 * at construction.
 */
package com.weltaren;

public final class OrderQuickActionsRunnable implements Runnable {
    public final MainActivity activity;
    public final long id;
    /**
     * Both action and phone are Strings, so swapping them still compiles.
     */
    public final String action;
    public final String phone;

    public OrderQuickActionsRunnable(MainActivity activity, long id, String action, String phone) {
        this.activity = activity;
        this.id = id;
        this.action = action;
        this.phone = phone;
    }

    @Override
    public final void run() {
        activity.runOrderAction(id, action, phone);
    }
}
