package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.weltaren.stubs.WebsiteStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Buying SMS and renewing the plan end in a request the website stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingScreensTest {
    private WebsiteStub web;
    private MainActivity a;

    @Before
    public void signIn() throws Exception {
        web = WebsiteStub.start(0);
        Screen.app().getSharedPreferences("server_sync", Context.MODE_PRIVATE).edit()
                .putString("url", "http://127.0.0.1:" + web.port()).apply();
        // The test treats a null result from signIn as a sign-in without error.
        assertNull(ServerSync.signIn(Screen.app(), "DEMO01", "4321"));
        a = Screen.launch();
    }

    @After
    public void stop() {
        web.stop();
    }

    @Test
    public void buySmsShowsTheUnpaidAnswer() throws Exception {
        Screen.click(a, "Buy SMS");
        // The 1,000 SMS preset must carry a BuySmsClickListener before it is clicked.
        assertTrue(shadowOf(Screen.find(a, "1,000 SMS")).getOnClickListener() instanceof BuySmsClickListener);
        Screen.click(a, "1,000 SMS");
        // The preset writes the count without a thousands separator, so the field holds "1000".
        assertEquals("1000", Screen.field(a, "Number of SMS").getText().toString());
        assertTrue(Screen.text(a).contains("1,000 SMS – KES 500"));
        Screen.click(a, "Buy");
        // drain runs the background request and lets its answer post to the screen before the text
        // is read.
        Screen.drain();
        assertTrue(Screen.text(a).contains("Not paid – nothing was added."));
        assertEquals(1000, web.got("tokens").get(0).getInt("count"));
    }

    @Test
    public void renewalShowsTheUnpaidAnswer() throws Exception {
        Screen.click(a, "Renew plan");
        assertTrue(shadowOf(Screen.find(a, "3 months")).getOnClickListener() instanceof RenewalFormClickListener);
        Screen.click(a, "3 months");
        Screen.click(a, "Renew for 3 months");
        Screen.drain();
        assertTrue(Screen.text(a).contains("Not paid – nothing was added."));
        // planUntil stays 0 because the unpaid renewal sets no date.
        assertEquals(0, Screen.db().planUntil());
    }
}
