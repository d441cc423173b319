package com.weltaren;

/**
 * Runnable forwarding an id and four strings to the activity. All four strings share a type, so
 * their order must match the target's parameters; a swap compiles.
 */
public final class OrderDetailsFullRunnable implements Runnable {
    public final MainActivity activity;
    public final long id;
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public final String fourthText;

    public OrderDetailsFullRunnable(MainActivity activity, long id, String firstText, String secondText, String thirdText, String fourthText) {
        this.activity = activity;
        this.id = id;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
    }

    @Override
    public final void run() {
        activity.sendOtherOffer(id, firstText, secondText, thirdText, fourthText);
    }
}
