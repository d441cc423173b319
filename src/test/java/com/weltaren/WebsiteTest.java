package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weltaren.stubs.WebsiteStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The shop's website through its stand-in: sign-in, sync, give-back, questions and alerts. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebsiteStub web;

    @Before
    public void start() throws Exception {
        web = WebsiteStub.start(0);
        app.getSharedPreferences("server_sync", 0).edit()
                .putString("url", "http://127.0.0.1:" + web.port()).commit();
    }

    @After
    public void stop() {
        web.stop();
    }

    /** Runs the main looper until ok holds; ten seconds at most. */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void signInRefusesAWrongPinThenOpensMainActivity() throws Exception {
        AccountAccessActivity a = Robolectric.buildActivity(AccountAccessActivity.class).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        TextView message = (TextView) form.getChildAt(4);
        ((EditText) form.getChildAt(1)).setText("DEMO01");
        ((EditText) form.getChildAt(2)).setText("1111");
        form.getChildAt(3).performClick();
        waitFor(() -> message.getText().toString().equals("Wrong shop code or PIN"));
        assertTrue(!ServerSync.connected(app) && shadowOf(a).peekNextStartedActivity() == null);

        ((EditText) form.getChildAt(2)).setText("4321");
        form.getChildAt(3).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DEMO01", ServerSync.shopCode(app));
        assertTrue(ServerSync.connected(app) && a.isFinishing());
    }
}
