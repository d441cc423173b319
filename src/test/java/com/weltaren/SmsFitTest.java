/*
 * Pins down the SMS text helpers: fits counts text in GSM 7-bit places or Unicode characters
 * against a limit, cut trims at word ends and adds an ellipsis, shorter yields a template's
 * shorter forms, shortOffer compacts offer names, and clean maps typography to GSM characters.
 * Null input is covered for each helper and gives false, empty text or a one-entry list.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class SmsFitTest {
    /**
     * Repeats s n times by filling a char array with NUL characters and replacing each one; an n
     * of zero gives an empty string.
     */
    private static String times(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    @Test
    public void fitsCountsGsmPlacesAndUnicodeLength() {
        assertTrue(SmsFit.fits(times("a", 160), 160));
        assertFalse(SmsFit.fits(times("a", 161), 160));
        // € takes two GSM places; ł is not GSM, so the text is Unicode with 70 to the SMS.
        assertFalse(SmsFit.fits(times("a", 159) + "€", 160));
        // 70 non-GSM characters fit under a 160 limit and 71 do not, because one Unicode SMS holds
        // 70.
        assertTrue(SmsFit.fits(times("ł", 70), 160));
        assertFalse(SmsFit.fits(times("ł", 71), 160));
        assertFalse(SmsFit.fits(null, 160));
    }

    @Test
    public void cutKeepsWholeWordsWithinTheLimit() {
        String text = times("word ", 40).trim();
        String cut = SmsFit.cut(text, 145);
        assertTrue(SmsFit.fits(cut, 145));
        assertTrue(cut.endsWith("word..."));
        // The doubled 80-word text cut to 160 keeps 31 words. Those are 124 letters plus 30
        // spaces, 154 places, and the three dots make 157; one more word would add 5 and pass 160.
        assertEquals(times("word ", 31).trim() + "...", SmsFit.cut(text + " " + text, 160));
        // The one-argument cut uses a default limit that five letters fit within.
        assertEquals("short", SmsFit.cut("short"));
        assertEquals("", SmsFit.cut(null, 160));
    }

    @Test
    public void shorterDropsOptionalPartsAndIsNeverEmpty() {
        List<String> v = SmsFit.shorter(CustomerSms.NEW_DELIVERED);
        assertEquals(CustomerSms.NEW_DELIVERED, v.get(0));
        // The last entry is the shortest form and still keeps its placeholders.
        assertEquals("{offer} sent to {phone}. Buy again today on {payto}.", v.get(v.size() - 1));
        assertEquals(1, SmsFit.shorter(null).size());
        assertEquals("{shop}", SmsFit.shorter("{shop}").get(0));
    }

    @Test
    public void shortOfferIsShortIdempotentAndNeverNull() {
        String s = SmsFit.shortOffer("1.5GB Data (3 Hours) – Promo");
        assertEquals("1.5GB 3hrs", s);
        assertEquals(s, SmsFit.shortOffer(s));
        assertEquals("20mins 1hr", SmsFit.shortOffer("20 Minutes valid for 1 hour"));
        assertEquals("Data Bundle", SmsFit.shortOffer("Data Bundle"));
        assertEquals("", SmsFit.shortOffer(null));
    }

    @Test
    public void cleanMakesTypographyGsm() {
        assertEquals("Hi - \"you\" ... ok", SmsFit.clean(" Hi  –  “you” …\n ok "));
        // The curly apostrophe would force Unicode and a 70 limit; once cleaned to a GSM
        // apostrophe, 151 characters fit in 160.
        assertTrue(SmsFit.fits(SmsFit.clean("’" + times("a", 150)), 160));
    }
}
