/*
 * Robolectric tests of MainActivity's home screen and the sales widget. Today's figures count only
 * DELIVERED orders. Pause selling flips the worker flag, the status line and the widget's button.
 * A REFRESH_DASHBOARD broadcast repaints the figures. The widget's toggle intent acts once even
 * when the activity is recreated. A phone that is not signed in is sent to AccountAccessActivity.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeShowsTodayAndPauseFlipsSellingAndTheWidget() {
        Application app = Screen.app();
        // Three tokens and two orders: the KES 50 DELIVERED order counts and the KES 30 FAILED one
        // does not, giving KES 50 and 1 bundle.
        Screen.db().addTokens(3);
        Screen.db().saveWorkerTransaction("MPESA_SMS", "TKA1", "0712345678", 50, null, "DELIVERED", "");
        Screen.db().saveWorkerTransaction("MPESA_SMS", "TKA2", "0712345678", 30, null, "FAILED", "");
        // The widget exists before launch so that pausing has one to update.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SalesWidget.class, R.layout.widget_sales);
        MainActivity a = Screen.launch();
        assertTrue(Screen.text(a).contains("KES 50 today\n1 bundle today · 3 tokens\n"));

        Screen.click(a, "Pause selling");
        assertFalse(AppPrefs.isWorkerActive(app));
        assertTrue(Screen.text(a).contains("● Paused"));
        TextView toggle = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.w_toggle);
        // Once paused, the widget's toggle button reads Resume.
        assertEquals("Resume", toggle.getText().toString());

        // Another sale: home repaints on the app's refresh broadcast.
        Screen.db().saveWorkerTransaction("MPESA_SMS", "TKA3", "0722000111", 20, null, "DELIVERED", "");
        // setPackage makes the broadcast explicit to the app's own package.
        app.sendBroadcast(new Intent("com.weltaren.REFRESH_DASHBOARD").setPackage(app.getPackageName()));
        Screen.idle();
        // The new delivered KES 20 order brings the totals to 50 + 20 = 70 and 2 bundles.
        assertTrue(Screen.text(a).contains("KES 70 today\n2 bundles today"));
    }

    @Test
    public void widgetToggleTogglesSellingOnceEvenWhenRecreated() {
        Application app = Screen.app();
        ShopAccount.signIn(app, "DEMO01", true);
        // The PendingIntent carries the toggle_selling extra under request code 7711, and its
        // saved intent starts the activity.
        PendingIntent pi = AppExtras.openScreen(app, "toggle_selling", 7711);
        ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class, shadowOf(pi).getSavedIntent()).setup();
        // The test expects selling off after the first setup, and still off after recreate, so the
        // redelivered intent does not toggle it back.
        assertFalse(AppPrefs.isWorkerActive(app));
        c.recreate();
        assertFalse(AppPrefs.isWorkerActive(app));
    }

    @Test
    public void phoneNotSignedInIsSentToSignIn() {
        Application app = Screen.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Without a sign-in, MainActivity finishes and AccountAccessActivity is the next activity
        // started.
        assertTrue(a.isFinishing());
        assertEquals(AccountAccessActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
