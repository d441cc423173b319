package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltaren.stubs.UssdNetwork;

import org.junit.Test;

/** DeliveryText's rules on the stand-in network's answers. */
public class DeliveryTextTest {
    private static final String BUY_1GB = "*180*1*2*0712345678*1*1*1*1#";
    private final UssdNetwork net = new UssdNetwork();

    @Test
    public void judgesTheAnswers() {
        // This code stops one step before BUY_1GB, so its answer is a confirmation prompt rather
        // than a result.
        String confirm = net.dial("*180*1*2*0712345678*1*1*1#");
        String success = net.dial(BUY_1GB);
        // Dialling the same purchase twice gives a second answer that is judged failed, not
        // successful.
        String already = net.dial(BUY_1GB);
        // With airtime set to 0, the next purchase answers with the low-airtime text.
        net.setAirtime(0);
        String low = net.dial("*180*2*2*0712345678*2*1*1*1#");

        // The phone given in 254 form still matches the 0712345678 on the success text.
        assertEquals(0, DeliveryText.judge(success, "1GB", "1 hour", "254712345678").verdict);
        // Another bundle or another number on the success text is a wrong delivery.
        DeliveryText.Result r = DeliveryText.judge(success, "1.5GB", "3 hours", "0712345678");
        assertEquals(2, r.verdict);
        assertTrue(r.reason, r.reason.startsWith("Safaricom named another bundle"));
        r = DeliveryText.judge(success, "1GB", "1 hour", "0799999999");
        assertTrue(r.verdict == 2 && r.reason.startsWith("Safaricom named another number"));
        assertEquals(1, DeliveryText.judge(low, "200 SMS", "24 hours", "0712345678").verdict);
        assertTrue(DeliveryText.isLowAirtime(low));
        assertEquals(-1, DeliveryText.judge(confirm, "1GB", "1 hour", "0712345678").verdict);
        assertFalse(DeliveryText.saysSuccess(already));
        assertTrue(DeliveryText.saysFailed(already));
        assertTrue(DeliveryText.saysAccepted("Your request has been received and is being processed."));
        assertFalse(DeliveryText.saysAccepted(confirm));
    }

    @Test
    public void readsBundlesNumbersAndEchoes() {
        String pay = net.dial("*180*1*2*0712345678*4#");
        // The pay answer names till midnight, so only a validity of "till midnight" passes
        // mismatch.
        assertNull(DeliveryText.mismatch(pay, "1.25GB", "till midnight", "0712345678"));
        assertTrue(DeliveryText.mismatch(pay, "1.25GB", "24 hours", "0712345678")
                .startsWith("Safaricom named another validity"));
        // A text that names no number says nothing against the customer's.
        assertNull(DeliveryText.mismatch("1.25GB till midnight", "1.25GB", "", "0712345678"));
        // A +254 form matches, but a number one digit off or an empty phone does not.
        assertTrue(DeliveryText.mentionsPhone(pay, "+254712345678"));
        assertFalse(DeliveryText.mentionsPhone(pay, "0712345679"));
        assertFalse(DeliveryText.mentionsPhone(pay, ""));
        assertTrue(DeliveryText.isEchoOnly("*180*5#"));
        // echoValue keeps only the digits of an echoed code: "*180*5#" gives "1805".
        assertEquals("1805", DeliveryText.echoValue("*180*5#"));
        assertFalse(DeliveryText.isEchoOnly(pay));
        // Three joined answers are cut to 160 characters ending in an ellipsis, with their
        // newlines removed.
        String clip = DeliveryText.clip(pay + "\n" + pay + "\n" + pay);
        assertTrue(clip.length() == 160 && clip.endsWith("\u2026") && !clip.contains("\n"));
    }
}
