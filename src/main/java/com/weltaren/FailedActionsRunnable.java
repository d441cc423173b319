/*
 * A deferred task that calls the activity's runFailedAction with a report Consumer, a long id, an
 * action and a phone fixed at construction.
 */
package com.weltaren;

import java.util.function.Consumer;

public final class FailedActionsRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * A raw Consumer, so the type of value it accepts is not checked by the compiler here.
     */
    public final Consumer report;
    public final long id;
    public final String action;
    public final String phone;

    public FailedActionsRunnable(MainActivity activity, Consumer report, long id, String action, String phone) {
        this.activity = activity;
        this.report = report;
        this.id = id;
        this.action = action;
        this.phone = phone;
    }

    @Override
    public final void run() {
        activity.runFailedAction(report, id, action, phone);
    }
}
