/*
 * Drives SmartUssd's reply logic screen by screen against a UssdNetwork, then checks what was
 * delivered, what airtime was spent, and how OfferRoutes orders routes for the next attempt.
 * Before each sale, WorkerPrefs receives the job, the chosen route's tail and hints, and its
 * steps, because SmartUssd.reply reads them from there rather than from its arguments. A reply
 * starting with two underscores is a verdict and ends the walk; any other reply is typed into the
 * network.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weltaren.stubs.UssdNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** SmartUssd walks Safaricom's menus (the stand-in) from the first screen to its last answer. */
@RunWith(RobolectricTestRunner.class)
public class SmartUssdWalkTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final UssdNetwork net = new UssdNetwork();

    // Sets the job up as the queue does, with the route OfferRoutes hands out.
    private String start(Offer o, long txId) {
        // WorkerPrefs holds the job that SmartUssd reads while walking; the number given here is
        // the customer the network delivers to.
        WorkerPrefs.setJob(ctx, txId, "254712345678", o.name, "");
        String route = OfferRoutes.next(ctx, o);
        // Only a template route has a tail to match on screens; a plain route stores an empty tail
        // but still stores its navigation hints.
        WorkerPrefs.setSmart(ctx, o.code, OfferMatcher.isTemplate(route) ? OfferMatcher.tail(route) : "",
                OfferMatcher.navHints(route));
        WorkerPrefs.setSteps(ctx, OfferMatcher.steps(route));
        return route;
    }

    // Dials the route's root and answers every screen.
    private String sell(Offer o, long txId) {
        // root cuts the route down to the code dialled first; the walk then answers every later
        // screen.
        return walk(net.dial(OfferMatcher.root(start(o, txId))));
    }

    private String walk(String screen) {
        boolean fresh = true;
        while (net.isOpen()) {
            String r = SmartUssd.reply(ctx, screen, fresh);
            // A reply starting with "__" is an outcome such as success or a failure, so it is
            // returned instead of being typed.
            if (r.startsWith("__")) return r;
            screen = net.reply(r);
        }
        // After the network closes the session, the last screen still goes to SmartUssd so it can
        // judge the final answer.
        return SmartUssd.reply(ctx, screen, fresh);
    }

    @Test
    public void buysOnStar180ByNameForTheCustomer() {
        Offer o = ShopRig.offer("B19", "1GB", 19, "1 hour", "DATA", "*180#");
        String r = sell(o, 7);
        assertTrue(r, r.startsWith(SmartUssd.SUCCESS));
        assertEquals(Collections.singletonList("1GB valid for 1 hour to 0712345678"), net.delivered());
        assertEquals(1000 - 19, net.airtime());
        // The learned line records the matched menu entry, lower-cased, together with its
        // position.
        assertEquals("1: 1gb 1 hour @ ksh 19", SmartUssd.learnedLine(ctx, "B19"));
        // The route that reached it is offered first next time; then its plain root; then none.
        assertEquals("*180#", OfferRoutes.current(ctx));
        assertEquals("*180#", start(o, 8));
        // Once the remembered route has been handed out, no route is left for this offer.
        assertNull(OfferRoutes.next(ctx, o));
        assertEquals(" (tried *180#)", OfferRoutes.triedText(ctx));
    }

    @Test
    public void flexChosenFromATaughtStepGoesOnToPayment() {
        Offer o = ShopRig.offer("F50", "250 FLEX", 50, "24 hours", "DATA", "*444*2*1#");
        String r = sell(o, 7);
        assertTrue(r, r.startsWith(SmartUssd.SUCCESS));
        assertEquals(Collections.singletonList("250 FLEX valid for 24 hours to 0712345678"), net.delivered());
    }

    @Test
    public void minsOnStar544AreFoundByNameThroughMonthlyAndHome() {
        Offer o = ShopRig.offer("M30", "30 Mins + 30 SMS", 30, "24 hours", "MINUTES_SMS", "*544#");
        String r = sell(o, 7);
        assertTrue(r, r.startsWith(SmartUssd.SUCCESS));
        assertEquals(Collections.singletonList("30 Mins + 30 SMS valid for 24 hours to 0712345678"),
                net.delivered());
    }

    @Test
    public void failedShortcutIsWalkedStepByStep() {
        Offer o = ShopRig.offer("S10", "200 SMS", 10, "24 hours", "SMS", "*180*2*2*Pn#");
        start(o, 7);
        // This is the shortcut with the customer's number filled in, as the failed dial used it.
        WorkerPrefs.setShortcut(ctx, "*180*2*2*0712345678#");
        // The refusal text makes SmartUssd fall back: it redials the plain root and keeps the
        // shortcut's remaining parts as steps, so *180*2*2*Pn# gives root *180# and steps 2, 2,
        // Pn.
        String r = SmartUssd.reply(ctx, "Connection problem or invalid MMI code.", true);
        assertEquals(SmartUssd.REDIAL + "*180#", r);
        assertEquals(Arrays.asList("2", "2", "Pn"), Arrays.asList(WorkerPrefs.steps(ctx)));
        r = walk(net.dial("*180#"));
        assertTrue(r, r.startsWith(SmartUssd.SUCCESS));
        assertEquals(Collections.singletonList("200 SMS valid for 24 hours to 0712345678"), net.delivered());
        // The refused shortcut is not handed out again; its plain menu is.
        assertEquals("*180#", start(o, 8));
    }

    @Test
    public void lowAirtimeAndAlreadyRecommendedEndTheSale() {
        Offer o = ShopRig.offer("B19", "1GB", 19, "1 hour", "DATA", "*180*1*2*Pn#");
        // With 10 airtime the 19 bundle cannot be paid, so the sale ends with the float failure
        // and nothing is bought.
        net.setAirtime(10);
        assertEquals("__FAIL_FLOAT__", sell(o, 7));
        net.setAirtime(100);
        assertTrue(sell(o, 8).startsWith(SmartUssd.SUCCESS));
        // A third sale to the same number meets the already-recommended answer. It ends as a retry
        // whose text DailyLimitText recognises as a limit message, and the airtime shows only one
        // purchase.
        String again = sell(o, 9);
        assertTrue(again, again.startsWith("__FAIL_RETRY__") && DailyLimitText.isLimitMessage(again));
        assertEquals(100 - 19, net.airtime());
    }
}
