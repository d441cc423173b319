package com.weltaren;

/**
 * Runnable forwarding an id and two same-typed strings to the activity. Their order must match the
 * target's parameters.
 */
public final class OrderQuickActionsRunnable implements Runnable {
    public final MainActivity activity;
    public final long id;
    public final String firstText;
    public final String secondText;

    public OrderQuickActionsRunnable(MainActivity activity, long id, String firstText, String secondText) {
        this.activity = activity;
        this.id = id;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void run() {
        activity.runOrderAction(id, firstText, secondText);
    }
}
