/*
 * Fills in the SMS setup screen through its visible labels and checks that saving stores provider,
 * key and sender so the gateway reports itself ready.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsSetupScreenTest {

    @Test
    public void smsSetupSavedMakesTheGatewayReady() {
        MainActivity a = Screen.launch();
        Screen.click(a, "SMS setup");
        // The Save button's listener type is checked before the provider form is opened.
        assertTrue(shadowOf(Screen.find(a, "Save")).getOnClickListener() instanceof SmsSetupClickListener);
        Screen.click(a, "Advanta");
        Screen.field(a, "API key").setText("demo-key-1");
        Screen.field(a, "Partner ID").setText("1001");
        Screen.field(a, "Sender ID (shortcode)").setText("DEMOSHOP");
        Screen.field(a, "https://…").setText("http://127.0.0.1:8080");
        Screen.click(a, "Save Advanta settings");
        assertTrue(SmsGateway.ready(Screen.app()));
        assertEquals("advanta", SmsGateway.get(Screen.app(), "provider"));
        assertEquals("DEMOSHOP", SmsGateway.sender(Screen.app()));
    }
}
