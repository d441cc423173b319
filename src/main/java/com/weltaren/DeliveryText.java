/*
 * Classifies the texts the network sends back after a bundle purchase and checks that a
 * confirmation names the offer and number that were bought. judge first asks whether the text
 * reports success or acceptance, then runs mismatch to compare size, validity and number against
 * the order. Failure and low-airtime wording give a retryable verdict instead. Every wording check
 * runs on text lowercased and whitespace-collapsed by low, and failure phrases override success
 * phrases.
 */
package com.weltaren;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads Safaricom's result texts after a purchase: success, failure, wrong bundle, low airtime. */
public class DeliveryText {

    /** Verdict on a result text: 0 success, 1 retryable, 2 wrong bundle, else undecided. */
    public static class Result {
        /**
         * Stays -1 when judge finds neither success nor failure wording, and reason stays empty
         * then.
         */
        public int verdict = -1;
        public String reason = "";
    }

    // A Kenyan mobile number as Safaricom writes it: 07..., 01..., 2547... or +2547...
    private static final Pattern PHONE = Pattern.compile("(?<!\\d)(?:\\+?254|0)[17]\\d{8}(?!\\d)");

    public static Result judge(String text, String name, String validity, String phone) {
        Result r = new Result();
        // Success or acceptance still becomes verdict 2 when the text names a different bundle,
        // validity or number.
        if (saysSuccess(text) || saysAccepted(text)) {
            String wrong = mismatch(text, name, validity, phone);
            r.verdict = wrong == null ? 0 : 2;
            r.reason = wrong == null ? "Safaricom confirmed: " + clip(text) : wrong;
        } else if (isLowAirtime(text) || saysFailed(text)) {
            r.verdict = 1;
            r.reason = "Safaricom said: " + clip(text);
        }
        return r;
    }

    /** The text on one line, cut to 160 characters. */
    public static String clip(String text) {
        String t = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        // 159 characters plus the ellipsis make 160.
        return t.length() > 160 ? t.substring(0, 159) + "\u2026" : t;
    }

    /**
     * Null when the text names nothing other than this offer and number; else the reason. Only
     * what the text names is compared: a text without a size, validity or number fits.
     */
    public static String mismatch(String text, String name, String validity, String phone) {
        // have is read from the result text, want from the offer's core name plus its validity.
        String t = text == null ? "" : text.toLowerCase(Locale.US);
        OfferMatcher.Features have = OfferMatcher.features(t);
        OfferMatcher.Features want = OfferMatcher.features(OfferMatcher.coreName(name) + " "
                + (validity == null ? "" : validity));
        String offer = name + (validity == null || validity.isEmpty() ? "" : " (" + validity + ")");
        // Each size counts only when both sides name one. MB values less than 1 apart count as
        // equal.
        if ((want.mb > 0 && have.mb > 0 && Math.abs(want.mb - have.mb) >= 1)
                || (want.minutes > 0 && have.minutes > 0 && want.minutes != have.minutes)
                || (want.sms > 0 && have.sms > 0 && want.sms != have.sms)
                || (OfferMatcher.flexUnits(name) > 0 && OfferMatcher.flexUnits(t) > 0
                && OfferMatcher.flexUnits(name) != OfferMatcher.flexUnits(t))) {
            return "Safaricom named another bundle, not " + offer + ": " + clip(text);
        }
        if (!OfferMatcher.validityFits(have, want)) {
            return "Safaricom named another validity, not " + offer + ": " + clip(text);
        }
        List<String> named = phones(t);
        // The number check runs only when a phone was given and the text names at least one
        // number; the first number found is shown in the reason.
        if (phone != null && !phone.trim().isEmpty() && !named.isEmpty() && !mentionsPhone(t, phone)) {
            return "Safaricom named another number (" + named.get(0) + "), not "
                    + OfferMatcher.toLocal(phone) + ": " + clip(text);
        }
        return null;
    }

    /** The text names this number, in any of its forms (07..., 2547..., +2547...). */
    public static boolean mentionsPhone(String text, String phone) {
        String local = OfferMatcher.toLocal(phone);
        // A number that does not reduce to 10 local digits is never reported as found.
        if (local.length() != 10) return false;
        return phones(text).contains(local);
    }

    // Every mobile number in the text, in its local form.
    private static List<String> phones(String text) {
        List<String> list = new ArrayList<>();
        // Lookarounds stop a match inside a longer run of digits. After 0 or 254 the next digit
        // must be 1 or 7.
        Matcher m = PHONE.matcher(text == null ? "" : text);
        while (m.find()) list.add(OfferMatcher.toLocal(m.group()));
        return list;
    }

    public static boolean saysSuccess(String text) {
        String t = low(text);
        // Failure wording wins, so "not successful" is never read as success.
        if (saysFailed(t)) return false;
        return t.contains("successful") || t.contains("successfully") || t.contains("has been credited")
                || t.contains("you have received") || t.contains("has received");
    }

    /** Safaricom took the request and will finish it later ("request has been received"). */
    public static boolean saysAccepted(String text) {
        String t = low(text);
        if (saysFailed(t)) return false;
        return t.contains("request has been received") || t.contains("request has been accepted")
                || t.contains("being processed") || t.contains("will receive");
    }

    public static boolean saysFailed(String text) {
        String t = low(text);
        return t.contains("not successful") || t.contains("unsuccessful") || t.contains("failed")
                || t.contains("could not") || t.contains("cannot") || t.contains("can't")
                || t.contains("unable") || t.contains("not allowed") || t.contains("not eligible")
                || t.contains("declined") || t.contains("sorry") || t.contains("invalid phone number")
                || t.contains("not available") || t.contains("cancelled");
    }

    /** Safaricom's answer when the airtime does not cover the bundle. */
    public static boolean isLowAirtime(String text) {
        String t = low(text);
        return t.contains("insufficient") || t.contains("not enough airtime")
                || t.contains("low balance") || t.contains("low airtime") || t.contains("top up");
    }

    /** A screen that shows nothing but a code or digits, e.g. "*180*5#" or "1". */
    public static boolean isEchoOnly(String text) {
        String t = text == null ? "" : text.trim();
        // Only digits, star, hash and spaces, with at least one digit, so "*#" alone is not an
        // echo.
        return t.matches("[\\d*#\\s]+") && t.matches("(?s).*\\d.*");
    }

    /** The digits of a text, "" if none. */
    public static String echoValue(String text) {
        // Example: "*180*5#" gives "1805".
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    private static String low(String text) {
        // Collapsing whitespace lets a phrase broken across lines still match.
        return text == null ? "" : text.toLowerCase(Locale.US).replaceAll("\\s+", " ");
    }
}
