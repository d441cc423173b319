/*
 * Checks OfferMatcher's text rules against menu screens returned by UssdNetwork, each lowercased
 * with Locale.US in dial so that no match depends on case or on the JVM's default locale. The
 * tests walk one carrier menu a key at a time and give each screen to the matcher's readers:
 * option lists, prompts, payment mode, error screens and prices. They then run find and checkLine,
 * which pick or test a line for an offer, followed by the code splitters and feature parsers. The
 * navigation pickers come last.
 */
package com.weltaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltaren.stubs.UssdNetwork;

import org.junit.Test;

import java.util.Locale;

/** OfferMatcher's rules on the screens of the stand-in network. */
public class OfferMatcherTest {
    /**
     * One UssdNetwork per test instance; JUnit 4 builds a new OfferMatcherTest for every test
     * method, so nothing carries from one test to the next.
     */
    private final UssdNetwork net = new UssdNetwork();

    /**
     * A fixed Locale.US keeps the lowercase expected strings stable on machines whose default
     * locale changes case rules.
     */
    private String dial(String code) {
        return net.dial(code).toLowerCase(Locale.US);
    }

    @Test
    public void readsTheStar180Screens() {
        // Each code adds one key to the one before. The six screens are the root, the who-for
        // choice, the number prompt, the offer list for that number, the payment mode and the
        // confirmation.
        String root = dial("*180#");
        String forWho = dial("*180*1#");
        String number = dial("*180*1*2#");
        String list = dial("*180*1*2*0712345678#");
        String pay = dial("*180*1*2*0712345678*1#");
        String confirm = dial("*180*1*2*0712345678*1*1*1#");
        // "4. 1.25GB till midnight" is an option; its "1.25" is not option 1.
        assertEquals(6, OfferMatcher.options(list).size());
        // Index 3 is the fourth parsed option, and its text runs on through the price part, so a
        // price can be read from the option's own text.
        assertEquals("1.25gb till midnight @ ksh 55", OfferMatcher.options(list).get(3).text);
        // The list offers a further page under key 98. The root has no such line, so moreOption
        // gives null there rather than a key.
        assertEquals("98", OfferMatcher.moreOption(list));
        assertNull(OfferMatcher.moreOption(root));
        assertTrue(OfferMatcher.isOfferList(list));
        assertFalse(OfferMatcher.isOfferList(root));
        // otherNumberOption gives the key for buying for someone else, or -1 when no line offers
        // it. With the flag set, a line reading only other is still found.
        assertEquals(2, OfferMatcher.otherNumberOption(forWho, false));
        assertEquals(-1, OfferMatcher.otherNumberOption(root, false));
        assertEquals(2, OfferMatcher.otherNumberOption("1. myself\n2. other", true));
        assertTrue(OfferMatcher.asksForNumber(number));
        // The confirm screen names the number but does not ask for it.
        assertFalse(OfferMatcher.asksForNumber(confirm));
        // A prompt split over two lines still counts, with recipient: on the second line.
        assertTrue(OfferMatcher.numberPrompt("buy for\nrecipient:"));
        assertTrue(OfferMatcher.isPaymentMode(pay));
        // On the payment-mode screen, airtimeOption finds the key for paying with airtime, here 1.
        assertEquals(1, OfferMatcher.airtimeOption(pay));
        assertFalse(OfferMatcher.isPaymentMode(confirm));
        // showsReply is true when the screen offers the key, either as a numbered line (98 on the
        // list) or inside wording such as reply with 1.
        assertTrue(OfferMatcher.showsReply(list, "98"));
        assertTrue(OfferMatcher.showsReply("reply with 1 to accept", "1"));
        assertFalse(OfferMatcher.showsReply(root, "7"));
        // An unknown key at the root, 9, brings back an invalid-choice screen, and a code outside
        // the menu brings a network error screen.
        assertTrue(OfferMatcher.isInvalidChoice(dial("*180*9#")));
        assertTrue(OfferMatcher.isNetworkError(dial("*123#")));
        // priceOf reads the amount after a currency marker, with or without a space and in either
        // case: ksh 19 gives 19 and KES20 gives 20. Text without a price gives 0.
        assertEquals(19, OfferMatcher.priceOf("1gb 1 hour @ ksh 19"));
        assertEquals(20, OfferMatcher.priceOf("100MB KES20"));
        assertEquals(0, OfferMatcher.priceOf("data deals"));
    }

    @Test
    public void readsFlexMinsMonthlyAndBrands() {
        // The *444# and *544# roots hold the flex, minutes and monthly entries. Each reader gives
        // a key, or -1 or null when the entry is absent.
        String top444 = dial("*444#");
        String flex = dial("*444*2#");
        assertEquals(2, OfferMatcher.flexMenuOption(top444));
        assertTrue(OfferMatcher.isFlexList(flex));
        assertFalse(OfferMatcher.isOfferList(flex));
        // The unit label and the validity must both be on one line. 600 FLEX for 7 days is key 2,
        // and the same units for 24 hours are not listed, so the result is -1.
        assertEquals(2, OfferMatcher.flexOption(flex, "600 FLEX", "7 days"));
        assertEquals(-1, OfferMatcher.flexOption(flex, "600 FLEX", "24 hours"));
        // flexUnits takes the number after Flex, 250 here, and gives 0 when the name has no flex
        // units.
        assertEquals(250, OfferMatcher.flexUnits("Flex 250"));
        assertEquals(0, OfferMatcher.flexUnits("1GB"));
        // brandWords returns the brand words in lowercase, tunukiwa from Tunukiwa 1GB, and an
        // empty array when the name is only a size.
        assertArrayEquals(new String[]{"tunukiwa"}, OfferMatcher.brandWords("Tunukiwa 1GB"));
        assertEquals(0, OfferMatcher.brandWords("1GB").length);
        // brandOption finds the key whose menu line carries one of the brand words, 3 on the *444#
        // root.
        assertEquals(3, OfferMatcher.brandOption(top444, new String[]{"tunukiwa"}));
        assertTrue(OfferMatcher.screenNamesBrand("tunukiwa deals\n1. 1gb @ ksh 20", new String[]{"tunukiwa"}));

        String top544 = dial("*544#");
        String monthly = dial("*544*4*2*0712345678#");
        String minsMore = dial("*544*2*98#");
        String sub = dial("*544*2*98*4#");
        assertEquals(2, OfferMatcher.minsMenuOption(top544));
        assertEquals("4", OfferMatcher.monthlyOption(top544));
        // "Monthly Data 5GB @ Ksh 500" is an offer, not the Monthly category.
        assertNull(OfferMatcher.monthlyOption(monthly));
        // homeOption finds the key that goes back to the main menu, written 00 on the monthly
        // screen.
        assertEquals("00", OfferMatcher.homeOption(monthly));
        // On the extended minutes page, MINUTES_SMS finds key 4, while plain MINUTES gets null.
        assertEquals("4", OfferMatcher.minsSubCategoryOption(minsMore, "MINUTES_SMS"));
        assertNull(OfferMatcher.minsSubCategoryOption(minsMore, "MINUTES"));
        assertEquals("1", OfferMatcher.findByPriceInSubCat(sub, 30, 0));
        assertEquals("1", OfferMatcher.findByPriceInSubCat(sub, 35, 30));
        assertNull(OfferMatcher.findByPriceInSubCat(sub, 35, 0));
    }

    @Test
    public void findsTheOfferByWhatItGives() {
        String list = dial("*180*1*2*0712345678#");
        // find is given the list, the wanted size and validity, the amount paid and, last, a price
        // asked before. A match returns the option key and the price the menu shows, 49 for 1.5GB
        // 3 hours at option 2.
        OfferMatcher.Match m = OfferMatcher.find(null, "B", list, "1.5GB", "3 hours", 49, 0);
        assertTrue(m.ok);
        assertEquals(2, m.option);
        assertEquals(49, m.menuPrice);
        // Same size, other validity: the line is near, so the reason names it.
        m = OfferMatcher.find(null, "B", list, "1GB", "24 hours", 19, 0);
        // This result is neither a match nor absent from the page: 1GB is listed, but only for 1
        // hour, so the reason quotes that nearest line.
        assertFalse(m.ok || m.notHere);
        assertTrue(m.reason, m.reason.startsWith("Option 1 is 1gb 1 hour"));
        // On the next page only.
        m = OfferMatcher.find(null, "B", list, "6GB", "7 days", 700, 0);
        // notHere marks an offer that is not on this page, and it still carries a reason.
        assertTrue(!m.ok && m.notHere && !m.reason.isEmpty());
        // Dearer than paid fits only at the price Safaricom asked last time.
        assertFalse(OfferMatcher.find(null, "B", list, "2GB", "24 hours", 50, 0).ok);
        // The same 2GB 24 hours request fails with 50 paid and no earlier price, but passes once
        // 99 is given as the earlier asked price.
        assertTrue(OfferMatcher.find(null, "B", list, "2GB", "24 hours", 50, 99).ok);
        // A name without a size is looked for by its words.
        assertTrue(OfferMatcher.find(null, "B", "1. weekend special @ ksh 20\n2. other @ ksh 5", "Weekend Special",
                "", 20, 0).ok);
        assertNull(OfferMatcher.checkLine(list, 1, "1GB", "1 hour", 19, 0));
        assertTrue(OfferMatcher.checkLine(list, 2, "1GB", "1 hour", 19, 0).startsWith("Option 2 is"));
        assertEquals("Safaricom's menu has no option 9", OfferMatcher.checkLine(list, 9, "1GB", "1 hour", 19, 0));
    }

    @Test
    public void splitsCodesAndReadsNames() {
        // Pn marks where the phone number goes. root keeps the first code and the closing hash,
        // *180#. steps lists every key, tail holds the keys after Pn (3,1) and navHints the keys
        // before it (1,2).
        String code = "*180*1*2*Pn*3*1#";
        assertTrue(OfferMatcher.isTemplate(code));
        assertFalse(OfferMatcher.isTemplate("*180*1#"));
        assertEquals("*180#", OfferMatcher.root(code));
        assertEquals("1,2,Pn,3,1", OfferMatcher.steps(code));
        assertEquals("3,1", OfferMatcher.tail(code));
        assertEquals("1,2", OfferMatcher.navHints(code));
        // A literal number in the code is replaced by Pn, so a dialed code gives the same kind of
        // step list as a template.
        assertEquals("2,2,Pn", OfferMatcher.steps("*180*2*2*0712345678#"));
        // An empty code gives an empty root instead of an error.
        assertEquals("", OfferMatcher.root(""));

        // features counts minutes, SMS, hours and megabytes from free text: 30 Mins + 30 SMS 24
        // hours gives 30, 30, 24 and 0 MB.
        OfferMatcher.Features f = OfferMatcher.features("30 Mins + 30 SMS 24 hours");
        assertTrue(f.minutes == 30 && f.sms == 30 && f.hours == 24 && f.mb == 0);
        // Gigabytes become megabytes at 1024 each, so 1.25 × 1024 = 1280. till midnight sets the
        // midnight flag and leaves hours at 0.
        f = OfferMatcher.features("1.25GB till midnight");
        assertTrue(f.mb == 1280 && f.midnight && f.hours == 0);
        // 1 week counts as 7 × 24 = 168 hours.
        assertEquals(168, OfferMatcher.features("1 week").hours, 0);
        // coreName drops the brand word and the price part, leaving 1GB 1hr.
        assertEquals("1GB 1hr", OfferMatcher.coreName("Tunukiwa 1GB 1hr @ Ksh 19"));
        // toLocal strips spaces and turns the 254 prefix into a leading 0. It puts a 0 in front of
        // a bare nine-digit number and leaves a short string as it is.
        assertEquals("0712345678", OfferMatcher.toLocal("+254 712 345678"));
        assertEquals("0112345678", OfferMatcher.toLocal("112345678"));
        assertEquals("12345", OfferMatcher.toLocal("12345"));
        // A till midnight validity counts as 24 hours.
        assertEquals(24, OfferMatcher.offerHours("50 Mins", "till midnight"));
        // A 30 days validity marks the offer as monthly.
        assertTrue(OfferMatcher.wantsMonthly("5GB", "30 days"));
        // periodOption picks the line whose period equals the hours asked: 168 matches 7 days at
        // key 2.
        assertEquals(2, OfferMatcher.periodOption("1. daily\n2. 7 days", 168));
        // minsWalkOffer is true for a minutes offer under the *544# root and false for the same
        // offer under *180#.
        assertTrue(OfferMatcher.minsWalkOffer("*544#", "300 Mins", "MINUTES"));
        assertFalse(OfferMatcher.minsWalkOffer("*180#", "300 Mins", "MINUTES"));
        // callbackKind reads the kind from the offer name, SMS from 200 SMS.
        assertEquals("SMS", OfferMatcher.callbackKind("200 SMS"));
        assertTrue(OfferMatcher.isCallback("CALLBACK"));
    }

    @Test
    public void picksTheWayToTheOffer() {
        String root = dial("*180#");
        String forWho = dial("*180*1#");
        // navPick gives the key leading toward the offer kind: 2 for SMS at the root and 2 for
        // DATA on the who-for screen.
        assertEquals(2, OfferMatcher.navPick(root, "SMS", ""));
        assertEquals(2, OfferMatcher.navPick(forWho, "DATA", ""));
        // With the number in, the taught key is the last guide; nothing fits gives -1.
        assertEquals(1, OfferMatcher.navPickCallback(forWho, "DATA", 1, true, 1, "1"));
        // Changing only the fourth argument from true to false turns the answer from 1 into 2.
        assertEquals(2, OfferMatcher.navPickCallback(forWho, "DATA", 1, false, 1, "1"));
        assertEquals(3, OfferMatcher.navPickCallback(root, "MINUTES", 3, true, 0, ""));
        // With no kind and no hints nothing fits, so the result is -1.
        assertEquals(-1, OfferMatcher.navPickCallback(root, "", 0, true, 0, ""));
    }
}
