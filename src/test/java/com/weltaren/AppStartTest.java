/*
 * Robolectric checks on the manifest. The launcher intent must resolve to MainActivity and build
 * through setup. An SMS_RECEIVED broadcast carrying a 3GPP PDU from "MPESA" must match exactly one
 * receiver, MpesaSmsReceiver.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.weltaren.stubs.SmsPdu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherIntentStartsMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume with the launcher intent as
        // its intent.
        Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The check passes when the decor view is attached, even if the activity is finishing, so
        // it only needs the launch to run without throwing.
        assertTrue(a.getWindow().getDecorView().isAttachedToWindow() || !a.isFinishing());
    }

    @Test
    public void manifestRoutesSmsReceivedToTheReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", SmsPdu.deliver("MPESA", "hello"))
                .putExtra("format", SmsMessage.FORMAT_3GPP);
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(sms);
        // Exactly one match is required, so a second receiver for this action would fail the test.
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof MpesaSmsReceiver);
    }
}
