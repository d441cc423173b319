package com.weltaren;

/**
 * Runnable forwarding an id and three strings to the activity. The strings share a type, so
 * swapping their order still compiles unnoticed.
 */
public final class OrderDetailsRunnable implements Runnable {
    public final MainActivity activity;
    public final long id;
    public final String firstText;
    public final String secondText;
    public final String thirdText;

    public OrderDetailsRunnable(MainActivity activity, long id, String firstText, String secondText, String thirdText) {
        this.activity = activity;
        this.id = id;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    @Override
    public final void run() {
        activity.textCustomer(id, firstText, secondText, thirdText);
    }
}
