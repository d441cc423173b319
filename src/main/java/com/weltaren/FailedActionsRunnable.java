package com.weltaren;

import java.util.function.Consumer;

/**
 * Runnable passing a consumer, an id and two strings to the activity. The consumer is raw-typed,
 * so its argument type is not checked here.
 */
public final class FailedActionsRunnable implements Runnable {
    public final MainActivity activity;
    public final Consumer consumer;
    public final long id;
    public final String firstText;
    public final String secondText;

    public FailedActionsRunnable(MainActivity activity, Consumer consumer, long id, String firstText, String secondText) {
        this.activity = activity;
        this.consumer = consumer;
        this.id = id;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void run() {
        activity.runFailedAction(consumer, id, firstText, secondText);
    }
}
