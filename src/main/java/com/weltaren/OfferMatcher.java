/*
 * Reads the text of a USSD screen and chooses which numbered option to reply with while buying a
 * bundle. Every screen reader starts from keyed or options, which split the screen into numbered
 * lines. Most then use priceOf to tell a priced offer line from an unpriced category, and features
 * to read data, minutes, SMS and validity. find and checkLine compare a line with an offer's name
 * and validity through sameBundle and then fitReason, while the navPick methods choose the
 * category, period or hinted key on the way there. USSD templates are split by parts into a root,
 * steps and a tail.
 */
package com.weltaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads Safaricom USSD screens: numbered options, offer lines, prices and menu keys. */
public class OfferMatcher {

    /** One numbered line on a USSD screen. */
    public static class Option {
        public int number;
        public String text = "";
    }

    /** Where the wanted offer sits on a screen, or why it is not there. */
    public static class Match {
        public boolean ok;
        /**
         * Stays -1 until a fitting line is found.
         */
        public int option = -1;
        public String line;
        public int menuPrice;
        /**
         * True only when no line of the same bundle was seen at all; a same-bundle line rejected
         * for its validity or price leaves it false and fills reason.
         */
        public boolean notHere;
        public String reason = "";
    }

    /** What an offer gives: data, minutes, SMS and how long it lasts. */
    public static class Features {
        /**
         * mb is in megabytes, with GB multiplied by 1024; hours comes from hours, days, weeks or
         * months, in that order of preference; midnight is set by the word appearing anywhere.
         */
        public double mb;
        public int minutes;
        public int sms;
        public boolean midnight;
        public double hours;
    }

    // "1. Data", "98.MORE", "00. HOME" or "2) Other". A dot followed by a digit is a decimal, as in
    // "1.25GB till midnight", not an option.
    private static final Pattern OPTION = Pattern.compile("^\\s*(\\d{1,3})[.)](?!\\d)\\s*(.*\\S)\\s*$");
    /**
     * Four alternatives with one capture group each: a currency word before the number, "@ 19",
     * "19/=" and "19 bob". Decimals are not captured, so "Ksh 19.50" reads as 19.
     */
    private static final Pattern PRICE = Pattern.compile(
            "\\b(?:kshs?|kes|sh)\\.?\\s*(\\d[\\d,]*)|@\\s*(\\d[\\d,]*)|(\\d[\\d,]*)\\s*/=|(\\d[\\d,]*)\\s*bob\\b");
    private static final Pattern DATA = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(gb|mb)\\b");
    private static final Pattern MINUTES = Pattern.compile("(\\d+)\\s*(?:mins?|minutes?)\\b");
    private static final Pattern SMS = Pattern.compile("(\\d+)\\s*(?:sms|texts?)\\b");
    private static final Pattern HOURS = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?:hours?|hrs?|h)\\b");
    private static final Pattern DAYS = Pattern.compile("(\\d+)\\s*days?\\b");
    private static final Pattern WEEKS = Pattern.compile("(\\d+)\\s*weeks?\\b");
    private static final Pattern MONTHS = Pattern.compile("(\\d+)\\s*months?\\b");
    /**
     * Either word order is accepted: "250 flex" fills group 1 and "flex 250" fills group 2.
     */
    private static final Pattern FLEX = Pattern.compile("(\\d+)\\s*flex\\b|\\bflex\\s*(\\d+)");

    // Offers of these brands sit in the brand's own list. The first spelling is the one shown.
    private static final String[][] BRANDS = {{"tunukiwa"}, {"pata more", "patamore"}};

    // ---- screens ----

    /** The numbered lines of a screen, in order; "00. HOME" has the number 0. */
    public static List<Option> options(String lower) {
        // Keys such as "00" and "98" parse to 0 and 98, so keys that differ only by leading zeros
        // give the same number; keyed keeps the key as shown for callers that must reply with it.
        List<Option> list = new ArrayList<>();
        for (String[] k : keyed(lower)) {
            Option o = new Option();
            o.number = Integer.parseInt(k[0]);
            o.text = k[1];
            list.add(o);
        }
        return list;
    }

    // Each numbered line as {key as shown, text}.
    private static List<String[]> keyed(String text) {
        List<String[]> list = new ArrayList<>();
        if (text == null) return list;
        // Each line must match as a whole, so titles and other unnumbered text are dropped; both
        // \n and \r\n line ends are split.
        for (String line : text.split("\\r?\\n")) {
            Matcher m = OPTION.matcher(line);
            if (m.matches()) list.add(new String[]{m.group(1), m.group(2).trim()});
        }
        return list;
    }

    // The lines of a screen that are not numbered options.
    private static String plain(String text) {
        StringBuilder b = new StringBuilder();
        if (text == null) return "";
        for (String line : text.split("\\r?\\n")) {
            if (!OPTION.matcher(line).matches()) b.append(line).append('\n');
        }
        // The result is lower-cased here, so callers may pass a screen in any case.
        return b.toString().toLowerCase(Locale.US);
    }

    // The key of the first option whose whole text (lower case, letters only) is one of the words.
    private static String keyFor(String lower, String... words) {
        for (String[] k : keyed(lower)) {
            // Digits and punctuation become spaces and runs of spaces collapse, so "98. MORE>>"
            // gives "more" and matches, while "More Data" does not, because the whole text must
            // equal one of the words.
            String t = k[1].toLowerCase(Locale.US).replaceAll("[^a-z ]", " ").trim().replaceAll("\\s+", " ");
            for (String w : words) if (t.equals(w)) return k[0];
        }
        return null;
    }

    public static String moreOption(String lower) {
        return keyFor(lower, "more", "next", "more options", "next page");
    }

    public static String homeOption(String lower) {
        return keyFor(lower, "home", "main menu", "main");
    }

    /** The Monthly category; a priced line such as "Monthly Data 5GB @ Ksh 500" is an offer, not it. */
    public static String monthlyOption(String lower) {
        for (String[] k : keyed(lower)) {
            String t = k[1].toLowerCase(Locale.US);
            // A price of 0 is what separates the category from a priced monthly offer.
            if (t.startsWith("monthly") && priceOf(t) == 0) return k[0];
        }
        return null;
    }

    /** A screen that asks how to pay: "Pay with Airtime", "Pay with M-PESA". */
    public static boolean isPaymentMode(String lower) {
        String l = lower == null ? "" : lower.toLowerCase(Locale.US);
        // The screen needs both payment wording and an option naming airtime or M-PESA.
        if (!(l.contains("pay with") || l.contains("pay using") || l.contains("pay via")
                || l.contains("payment"))) return false;
        for (Option o : options(l)) {
            if (o.text.contains("airtime") || o.text.contains("m-pesa") || o.text.contains("mpesa")) return true;
        }
        return false;
    }

    /**
     * A list of bundles: a numbered line with a price and the data, minutes or SMS it gives. A
     * Flex list, whose lines give Flex units, is not one; it is read by isFlexList.
     */
    public static boolean isOfferList(String lower) {
        for (Option o : options(lower)) {
            Features f = features(o.text);
            // Flex lines give units rather than MB, minutes or SMS, so features finds nothing in
            // them and they fail this test.
            if (priceOf(o.text) > 0 && (f.mb > 0 || f.minutes > 0 || f.sms > 0)) return true;
        }
        return false;
    }

    /** The phone's or Safaricom's answer when a code or session did not go through. */
    public static boolean isNetworkError(String lower) {
        String l = lower == null ? "" : lower.toLowerCase(Locale.US);
        return l.contains("connection problem") || l.contains("invalid mmi") || l.contains("network error")
                || l.contains("network busy") || l.contains("ussd error") || l.contains("unknown application")
                || l.contains("external application down") || l.contains("unable to process");
    }

    public static boolean isInvalidChoice(String lower) {
        String l = lower == null ? "" : lower.toLowerCase(Locale.US);
        return l.contains("invalid choice") || l.contains("invalid input") || l.contains("invalid selection")
                || l.contains("invalid option") || l.contains("wrong input") || l.contains("invalid entry");
    }

    /** "Enter phone number", "Enter the recipient's number" and the like. */
    public static boolean asksForNumber(String lower) {
        // Only the unnumbered lines count, so an option such as "1. Enter other number" does not
        // by itself make the screen a number prompt.
        String l = plain(lower);
        return (l.contains("enter") || l.contains("input"))
                && (l.contains("number") || l.contains("phone") || l.contains("msisdn") || l.contains("recipient"));
    }

    /** A looser number prompt: the screen's text ends on the number it wants ("Recipient:", "Phone No."). */
    public static boolean numberPrompt(String lower) {
        return asksForNumber(lower)
                || plain(lower).trim().matches("(?s).*(number|phone no\\.?|msisdn|recipient)\\s*:?");
    }

    /** A Flex list: its priced lines are Flex offers. */
    public static boolean isFlexList(String lower) {
        for (Option o : options(lower)) {
            if (priceOf(o.text) > 0 && o.text.toLowerCase(Locale.US).contains("flex")) return true;
        }
        return false;
    }

    /** The screen takes this reply: an option with that key, or a line saying "reply/press KEY". */
    public static boolean showsReply(String lower, String key) {
        for (String[] k : keyed(lower)) if (k[0].equals(key)) return true;
        String l = lower == null ? "" : lower.toLowerCase(Locale.US);
        // The key is quoted, so characters such as "*" or "#" match literally; for example, "Reply
        // with 1 to confirm" with key "1" matches.
        return l.matches("(?s).*\\b(reply|press|send|enter|dial)\\s+(with\\s+)?" + Pattern.quote(key) + "\\b.*");
    }

    /** The KES price on a line ("@ Ksh 19", "Ksh19", "KES 19", "19/="), 0 if none. */
    public static int priceOf(String line) {
        if (line == null) return 0;
        Matcher m = PRICE.matcher(line.toLowerCase(Locale.US));
        if (!m.find()) return 0;
        // The first non-null group belongs to the alternative that matched; commas are dropped, so
        // "1,000" gives 1000.
        for (int g = 1; g <= 4; g++) {
            if (m.group(g) != null) return Integer.parseInt(m.group(g).replace(",", ""));
        }
        return 0;
    }

    public static int airtimeOption(String lower) {
        // Returns the first option mentioning airtime, or -1 when there is none.
        for (Option o : options(lower)) if (o.text.toLowerCase(Locale.US).contains("airtime")) return o.number;
        return -1;
    }

    /**
     * "Buy for Other Number". Right after an offer is chosen (afterChoice) a shorter "Other" or
     * "Someone else" also counts, since there it can only mean the receiving number.
     */
    public static int otherNumberOption(String lower, boolean afterChoice) {
        for (Option o : options(lower)) {
            String t = o.text.toLowerCase(Locale.US);
            // Priced lines are offers, so "1GB for other @ Ksh 50" is never taken as the Buy for
            // Other choice.
            if (priceOf(t) > 0) continue;
            if (t.contains("other number") || t.contains("another number") || t.contains("other phone")
                    || t.contains("for other") || t.contains("for another")) return o.number;
            // The text must start with the word "other", so "Others" fails the word boundary.
            if (afterChoice && (t.matches("other\\b.*") || t.contains("someone else"))) return o.number;
        }
        return -1;
    }

    /** The Mins category (not a priced Mins offer). */
    public static int minsMenuOption(String lower) {
        for (Option o : options(lower)) {
            String t = o.text.toLowerCase(Locale.US);
            // The word must open the text: "Mins + SMS" qualifies, but "Daily mins" does not.
            if (priceOf(t) == 0 && t.matches("(mins|minutes|calls)\\b.*")) return o.number;
        }
        return -1;
    }

    /** The FLEX category (not a priced Flex offer). */
    public static int flexMenuOption(String lower) {
        for (Option o : options(lower)) {
            String t = o.text.toLowerCase(Locale.US);
            if (priceOf(t) == 0 && t.contains("flex")) return o.number;
        }
        return -1;
    }

    /** Inside Mins, the sub-category for an offer that also gives SMS or data ("Mins + SMS"). */
    public static String minsSubCategoryOption(String lower, String type) {
        String t = type == null ? "" : type.toUpperCase(Locale.US);
        // SMS is tested before DATA, so a type containing both looks for the SMS sub-category; a
        // type with neither gives null.
        String word = t.contains("SMS") ? "sms" : t.contains("DATA") ? "data" : null;
        if (word == null) return null;
        for (String[] k : keyed(lower)) {
            String line = k[1].toLowerCase(Locale.US);
            if (priceOf(line) == 0 && line.contains(word)) return k[0];
        }
        return null;
    }

    /** The one line of a sub-category at the price Safaricom used last time, else at the paid amount. */
    public static String findByPriceInSubCat(String lower, int amount, int knownPrice) {
        // Example: knownPrice 20 with amount 25 searches for lines at 20, and knownPrice 0
        // searches at 25; a want of 0 matches nothing.
        int want = knownPrice > 0 ? knownPrice : amount;
        String found = null;
        for (String[] k : keyed(lower)) {
            if (want > 0 && priceOf(k[1]) == want) {
                // Two lines at the same price could be either; choose neither.
                if (found != null) return null;
                found = k[0];
            }
        }
        return found;
    }

    // ---- offers ----

    /** Flex units in a name such as "250 FLEX" or "Flex 250"; 0 for any other offer. */
    public static int flexUnits(String name) {
        if (name == null) return 0;
        Matcher m = FLEX.matcher(name.toLowerCase(Locale.US));
        if (!m.find()) return 0;
        // The digits come from whichever word order matched.
        return Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2));
    }

    public static boolean flexFits(String line, String name, String validity) {
        int units = flexUnits(name);
        // The units must be equal, and the line's validity must agree with the name plus validity;
        // for example, "250 Flex 30 days" fits name "250 FLEX" with validity "30 days".
        return units > 0 && flexUnits(line) == units
                && validityFits(features(line), features(name + " " + (validity == null ? "" : validity)));
    }

    public static int flexOption(String lower, String name, String validity) {
        for (Option o : options(lower)) if (flexFits(o.text, name, validity)) return o.number;
        return -1;
    }

    /** The brand whose own list holds the offer, in its spellings; [] when the name has none. */
    public static String[] brandWords(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        for (String[] brand : BRANDS) {
            // Returns the whole spellings array of the first brand with any spelling in the name,
            // so brandOption can match either "pata more" or "patamore".
            for (String w : brand) if (n.contains(w)) return brand;
        }
        return new String[0];
    }

    public static int brandOption(String lower, String[] brand) {
        for (Option o : options(lower)) {
            String t = o.text.toLowerCase(Locale.US);
            // Only unpriced lines qualify, so the brand's category is chosen rather than one of
            // its offers.
            for (String w : brand) if (priceOf(t) == 0 && t.contains(w)) return o.number;
        }
        return -1;
    }

    /** The screen's title, not one of its options, names the brand. */
    public static boolean screenNamesBrand(String lower, String[] brand) {
        String p = plain(lower);
        for (String w : brand) if (p.contains(w)) return true;
        return false;
    }

    /** The option for the period that fits the hours ("24 Hours", "Daily", "7 Days", "Weekly"). */
    public static int periodOption(String lower, int hours) {
        if (hours <= 0) return -1;
        for (Option o : options(lower)) {
            String t = o.text.toLowerCase(Locale.US);
            if (priceOf(t) > 0) continue;
            int h = offerHours(t, "");
            // Lines with no count fall back to period words: Daily is 24, Weekly 168 and Monthly
            // 720. For example, "7 Days" reads as 168 hours through features and matches hours
            // 168.
            if (h == 0) h = t.contains("daily") ? 24 : t.contains("weekly") ? 168 : t.contains("monthly") ? 720 : 0;
            if (h == hours) return o.number;
        }
        return -1;
    }

    /** Whole hours an offer lasts; "till midnight" counts as a day. 0 when it does not say. */
    public static int offerHours(String name, String validity) {
        Features f = features((name == null ? "" : name) + " " + (validity == null ? "" : validity));
        // Rounded to the nearest hour: "1.5 hours" gives 2.
        if (f.hours > 0) return (int) Math.round(f.hours);
        return f.midnight ? 24 : 0;
    }

    public static boolean wantsMonthly(String name, String validity) {
        // 720 is what features gives for "30 days" or "1 month".
        return offerHours(name, validity) >= 720;
    }

    /** A minutes offer on *544#, which is walked by name through Mins. */
    public static boolean minsWalkOffer(String ussd, String name, String type) {
        // Only templates whose root is *544# qualify; the type, or a minutes count in the name,
        // then decides.
        if (!"*544#".equals(root(ussd))) return false;
        String t = type == null ? "" : type.toUpperCase(Locale.US);
        return t.contains("MIN") || features(name).minutes > 0;
    }

    /** The kind of bundle a name gives: DATA, MINUTES or SMS; "" when it does not say. */
    public static String callbackKind(String name) {
        Features f = features(name);
        // When a name gives several kinds, data wins over minutes and minutes over SMS.
        return f.mb > 0 ? "DATA" : f.minutes > 0 ? "MINUTES" : f.sms > 0 ? "SMS" : "";
    }

    /**
     * The next press on a menu walk: Buy for Other until the number is in, then the category of
     * the kind, then the period of the hours, then the taught key as a hint. -1 when none fits.
     */
    public static int navPickCallback(String lower, String kind, int hours, boolean phoneSent,
                                      int nav, String hint) {
        // Buy for Other is tried only until the customer's number is sent; after that it is not
        // considered.
        if (!phoneSent) {
            int other = otherNumberOption(lower, false);
            if (other > 0) return other;
        }
        int category = categoryOption(lower, kind);
        // A category key of 0, as from "00", still counts, while Buy for Other and a period need a
        // key above 0.
        if (category >= 0) return category;
        int period = periodOption(lower, hours);
        if (period > 0) return period;
        return hintOption(lower, hint);
    }

    /** The next press on a shortcut's menu: Buy for Other, the category of the type, or the hint. */
    public static int navPick(String lower, String type, String hint) {
        int other = otherNumberOption(lower, false);
        if (other > 0) return other;
        int category = categoryOption(lower, type);
        if (category >= 0) return category;
        return hintOption(lower, hint);
    }

    // The unpriced option naming the kind's category ("Data Deals", "Minutes", "SMS Bundles").
    private static int categoryOption(String lower, String kind) {
        String k = kind == null ? "" : kind.toUpperCase(Locale.US);
        // The kind is matched by substring, so "DATA_SMS" picks data and "MINUTES" picks mins,
        // minutes or calls.
        String words = k.contains("DATA") ? "data" : k.contains("MIN") ? "mins|minutes|calls"
                : k.contains("SMS") ? "sms" : null;
        if (words == null) return -1;
        for (Option o : options(lower)) {
            String t = o.text.toLowerCase(Locale.US);
            // Word boundaries stop "data" from matching inside a longer word.
            if (priceOf(t) == 0 && t.matches(".*\\b(" + words + ")\\b.*")) return o.number;
        }
        return -1;
    }

    private static int hintOption(String lower, String hint) {
        String h = hint == null ? "" : hint.trim();
        // Only a 1 to 3 digit hint is used, and only when the screen shows that option number;
        // otherwise the result is -1.
        if (!h.matches("\\d{1,3}")) return -1;
        for (Option o : options(lower)) if (o.number == Integer.parseInt(h)) return o.number;
        return -1;
    }

    public static boolean isCallback(String type) {
        return type != null && type.toUpperCase(Locale.US).contains("CALLBACK");
    }

    // ---- USSD templates such as *180*1*2*{PHONE}*3# ----

    /** A code with a place for the customer's number (Pn or {PHONE}). */
    public static boolean isTemplate(String ussd) {
        return ussd != null && (ussd.contains("Pn") || ussd.contains("{PHONE}"));
    }

    /** The code to dial first: "*180*1*2*Pn#" gives "*180#". */
    public static String root(String ussd) {
        String[] parts = parts(ussd);
        // parts[0] is the service code, so "*180*1*2*Pn#" gives "*180#"; a code that does not
        // start with "*" gives "".
        return parts.length == 0 ? "" : "*" + parts[0] + "#";
    }

    /** The steps after the number: "*180*1*2*Pn*3*1#" gives "3,1". */
    public static String tail(String ussd) {
        String[] steps = steps(ussd).split(",");
        int phone = indexOfPhone(steps);
        // With no phone placeholder there is no tail, so the result is "".
        return phone < 0 ? "" : join(steps, phone + 1, steps.length);
    }

    /** The menu presses before the number, read as hints: "*180*1*2*Pn*3#" gives "1,2". */
    public static String navHints(String ussd) {
        String[] steps = steps(ussd).split(",");
        int phone = indexOfPhone(steps);
        // Without a placeholder, every step becomes a hint.
        return join(steps, 0, phone < 0 ? steps.length : phone);
    }

    /** Every step after the root, comma-joined; a phone number in a full code becomes Pn. */
    public static String steps(String ussd) {
        String[] parts = parts(ussd);
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            if (b.length() > 0) b.append(',');
            // A run of nine or more digits, with an optional +, is taken as a phone:
            // "*180*0712345678*1#" gives "Pn,1".
            b.append(parts[i].matches("\\+?\\d{9,}") ? "Pn" : parts[i]);
        }
        return b.toString();
    }

    private static String[] parts(String ussd) {
        String s = ussd == null ? "" : ussd.trim();
        // A trailing "#" is optional, and text not starting with "*" has no parts.
        if (!s.startsWith("*")) return new String[0];
        s = s.substring(1);
        if (s.endsWith("#")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? new String[0] : s.split("\\*");
    }

    private static int indexOfPhone(String[] steps) {
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].equals("Pn") || steps[i].equals("{PHONE}")) return i;
        }
        return -1;
    }

    private static String join(String[] steps, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to; i++) {
            // Empty steps, as from "**", are skipped.
            if (steps[i].isEmpty()) continue;
            if (b.length() > 0) b.append(',');
            b.append(steps[i]);
        }
        return b.toString();
    }

    // ---- names ----

    /** The name without brand words or a price: "Tunukiwa 1GB 1hr @ Ksh 19" gives "1GB 1hr". */
    public static String coreName(String name) {
        String n = name == null ? "" : name;
        // Prices in the PRICE forms, decimals included, are replaced by spaces; brand words go
        // next, and the last step trims leading and trailing dashes, colons, commas, brackets and
        // a trailing @.
        n = n.replaceAll("(?i)(@\\s*)?\\b(kshs?|kes|sh)\\.?\\s*\\d[\\d,]*(\\.\\d+)?|@\\s*\\d[\\d,]*|\\d[\\d,]*\\s*/=", " ");
        n = n.replaceAll("(?i)\\b(bingwa|sokoni|tunukiwa|pata\\s*more)\\b", " ");
        return n.replaceAll("\\s+", " ").replaceAll("^[\\s\\-:,(]+|[\\s\\-:,(@]+$", "").trim();
    }

    /** Data, minutes, SMS and validity read from a name or line such as "1.5GB 3 hours". */
    public static Features features(String name) {
        Features f = new Features();
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        Matcher m = DATA.matcher(n);
        // Only the first data figure counts: "1.5GB" gives 1536 MB.
        if (m.find()) f.mb = Double.parseDouble(m.group(1)) * ("gb".equals(m.group(2)) ? 1024 : 1);
        m = MINUTES.matcher(n);
        if (m.find()) f.minutes = Integer.parseInt(m.group(1));
        m = SMS.matcher(n);
        if (m.find()) f.sms = Integer.parseInt(m.group(1));
        f.midnight = n.contains("midnight");
        m = HOURS.matcher(n);
        // Units are tried in the order hours, days, weeks, months, and only the first one found is
        // used: "3 days" gives 72 and "2 weeks" gives 336.
        if (m.find()) f.hours = Double.parseDouble(m.group(1));
        else if ((m = DAYS.matcher(n)).find()) f.hours = 24.0 * Integer.parseInt(m.group(1));
        else if ((m = WEEKS.matcher(n)).find()) f.hours = 168.0 * Integer.parseInt(m.group(1));
        else if ((m = MONTHS.matcher(n)).find()) f.hours = 720.0 * Integer.parseInt(m.group(1));
        return f;
    }

    /** The 10-digit local form of a number (07..., 01...); any other input comes back as its digits. */
    public static String toLocal(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        // Example: "+254 712 345 678" strips to "254712345678" and gives "0712345678"; a
        // nine-digit "712345678" gets a leading 0.
        if (d.length() == 12 && d.startsWith("254")) return "0" + d.substring(3);
        if (d.length() == 9 && (d.startsWith("7") || d.startsWith("1"))) return "0" + d;
        return d;
    }

    // ---- finding the offer ----

    /** Locate the offer on the screen by what its lines give, not by their numbers. */
    public static Match find(Context context, String code, String lower, String name, String validity,
                             int amount, int knownPrice) {
        Match match = new Match();
        // Compared below with "number: text" of each option; with no context or code it is "" and
        // matches no option.
        String learned = context == null || code == null ? "" : SmartUssd.learnedLine(context, code);
        String near = null;
        for (Option o : options(lower)) {
            if (!sameBundle(o.text, name, validity)) continue;
            String wrong = fitReason(o, name, validity, amount, knownPrice);
            if (wrong != null) {
                // Only the first rejection reason is kept, to report why a line of the right
                // bundle was turned down.
                if (near == null) near = wrong;
                continue;
            }
            // Several lines may fit: the one learned last time wins, then the first.
            boolean isLearned = learned.equals(o.number + ": " + o.text);
            // The first fitting line is taken, and a later one replaces it only if it is the
            // learned line; the loop stops once the learned line is seen.
            if (!match.ok || isLearned) {
                match.ok = true;
                match.option = o.number;
                match.line = o.text;
                match.menuPrice = priceOf(o.text);
            }
            if (isLearned) break;
        }
        // With no fit, notHere tells the caller whether the bundle is absent or present but at the
        // wrong validity or price.
        if (!match.ok) {
            match.notHere = near == null;
            match.reason = near != null ? near : label(name, validity) + " is not on this menu";
        }
        return match;
    }

    /** Null if the line at this option is the offer, else why it is not. */
    public static String checkLine(String text, int option, String name, String validity,
                                   int amount, int knownPrice) {
        // Only the line with the given number is checked; a number the screen lacks gives the "no
        // option" message.
        for (Option o : options(text)) {
            if (o.number != option) continue;
            if (!sameBundle(o.text, name, validity)) {
                return "Option " + option + " is " + o.text + ", not " + label(name, validity);
            }
            return fitReason(o, name, validity, amount, knownPrice);
        }
        return "Safaricom's menu has no option " + option;
    }

    // The line gives the same data, minutes, SMS and Flex units as the offer. A name that gives
    // none of them is looked for by its words.
    private static boolean sameBundle(String line, String name, String validity) {
        Features want = features(coreName(name));
        Features have = features(line);
        int units = flexUnits(name);
        // A name with no counted content, such as "Tunukiwa Special", is compared by its core name
        // as a substring of the line.
        if (want.mb <= 0 && want.minutes <= 0 && want.sms <= 0 && units <= 0) {
            String core = coreName(name).toLowerCase(Locale.US);
            return !core.isEmpty() && line.toLowerCase(Locale.US).contains(core);
        }
        // Data must agree within 1 MB, so 1.5GB and 1536MB match; minutes, SMS and Flex units must
        // be equal, including when both are 0.
        return Math.abs(want.mb - have.mb) < 1 && want.minutes == have.minutes
                && want.sms == have.sms && units == flexUnits(line);
    }

    // Null when a line of the same bundle also has the offer's validity and an acceptable price.
    private static String fitReason(Option o, String name, String validity, int amount, int knownPrice) {
        if (!validityFits(features(o.text), features(name + " " + (validity == null ? "" : validity)))) {
            return "Option " + o.number + " is " + o.text + ", not " + label(name, validity);
        }
        int price = priceOf(o.text);
        // The price may be what the customer paid or less, or what Safaricom asked last time.
        if (price > 0 && amount > 0 && price > amount && price != knownPrice) {
            return "Safaricom asks KES " + price + " for " + o.text + ", more than the KES " + amount
                    + " paid" + (knownPrice > 0 ? " (it was KES " + knownPrice + ")" : "");
        }
        return null;
    }

    // Validity agrees: midnight on both sides, and equal hours when both give hours. A side that
    // says nothing about validity fits any.
    static boolean validityFits(Features have, Features want) {
        boolean haveSays = have.midnight || have.hours > 0;
        boolean wantSays = want.midnight || want.hours > 0;
        if (!haveSays || !wantSays) return true;
        // Once both sides say something, midnight on one side only is a mismatch: "till midnight"
        // against "24 hours" fails.
        if (have.midnight != want.midnight) return false;
        // Hours are compared only when both sides give them, with a tolerance of 0.01.
        return have.hours <= 0 || want.hours <= 0 || Math.abs(have.hours - want.hours) < 0.01;
    }

    private static String label(String name, String validity) {
        // Example: "1GB" with validity "24 hours" gives "1GB (24 hours)".
        return name + (validity == null || validity.isEmpty() ? "" : " (" + validity + ")");
    }
}
