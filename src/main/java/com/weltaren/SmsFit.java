/*
 * Keeps customer texts within one SMS. clean turns common typographic characters into GSM ones,
 * size counts GSM places or reports -1 for Unicode, and fits and cut compare that count with a
 * limit, scaled by 70/160 for Unicode text. shorter gives the sender a list of ever shorter
 * template forms to try in order, and shortOffer shrinks an offer name.
 */
package com.weltaren;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Fits customer SMS texts into the length of one message. */
public class SmsFit {

    // The GSM 7-bit alphabet. A text made only of these goes out as plain GSM, 160 to one SMS.
    private static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    // These are in the GSM extension table and take two places each.
    private static final String GSM_EXT = "^{}\\[~]|€\f";

    // Optional parts of a template, dropped one after another by shorter().
    private static final String[] OPTIONAL = {
        "\\s*\\{deal\\}",
        "\\s*\\(M-Pesa \\{receipt\\}\\)",
        "^(?:Hi|Hello|Dear|Habari) \\{name\\},\\s*",
        "\\s*(?:Thanks|Thank you|Asante),? \\{shop\\}!?\\s*$",
    };

    /**
     * Swaps the usual typographic characters for their plain GSM forms (so the text is not sent
     * as a 70-character Unicode SMS) and collapses runs of spaces. Never null.
     */
    public static String clean(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('–', '-').replace('—', '-').replace('‘', '\'').replace('’', '\'')
                .replace('“', '"').replace('”', '"').replace('\u00A0', ' ').replace('•', '-')
                .replace('›', '>').replace("…", "...")
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * A short label for an offer: the part before " – ", without brackets or the words Data,
     * Bundle, Offer and Valid for, with units run together. "1.5GB Data (3 Hours)" gives
     * "1.5GB 3hrs". Giving it its own result changes nothing. Never null.
     */
    public static String shortOffer(String name) {
        if (name == null) {
            return "";
        }
        // Only the text before the first spaced en dash is kept; brackets become spaces, so "(3
        // Hours)" splits into separate words.
        String s = name.split(" – ")[0].replace("(", " ").replace(")", " ");
        // Words are removed only when whole, so "Databank" is kept; the spaces left behind are
        // collapsed later.
        s = s.replaceAll("(?i)\\b(?:data|bundles?|offer|valid(?: for)?)\\b", " ");
        // Number and unit are joined and the unit is spelled one way: "1.5 gb" gives "1.5GB" and
        // "30 Minutes" gives "30mins". The output has no space, so running it again leaves it
        // unchanged.
        s = s.replaceAll("(?i)(\\d+(?:\\.\\d+)?)\\s*(?:hours|hrs)\\b", "$1hrs")
                .replaceAll("(?i)(\\d+(?:\\.\\d+)?)\\s*(?:hour|hr)\\b", "$1hr")
                .replaceAll("(?i)(\\d+(?:\\.\\d+)?)\\s*days\\b", "$1days")
                .replaceAll("(?i)(\\d+(?:\\.\\d+)?)\\s*day\\b", "$1day")
                .replaceAll("(?i)(\\d+(?:\\.\\d+)?)\\s*(?:minutes|mins)\\b", "$1mins")
                .replaceAll("(?i)(\\d+(?:\\.\\d+)?)\\s*(?:minute|min)\\b", "$1min")
                .replaceAll("(?i)(\\d+(?:\\.\\d+)?)\\s*gb\\b", "$1GB")
                .replaceAll("(?i)(\\d+(?:\\.\\d+)?)\\s*mb\\b", "$1MB");
        s = s.replaceAll("\\s+", " ").trim();
        // A name made only of dropped words keeps its own wording.
        return s.isEmpty() ? name.trim() : s;
    }

    /** True when the text goes out as one SMS of at most max GSM characters. */
    public static boolean fits(String text, int max) {
        if (text == null) {
            return false;
        }
        int size = size(text);
        // GSM text is measured in places against max; Unicode text is measured in characters
        // against the scaled limit, for example 70 when max is 160.
        return size >= 0 ? size <= max : text.length() <= unicodeMax(max);
    }

    /** The text, or as much of it as fits in max, cut at a word and ended with "...". */
    public static String cut(String text, int max) {
        if (text == null) {
            return "";
        }
        if (fits(text, max)) {
            return text;
        }
        String end = "...";
        // The text is checked again here to choose the limit and whether extension characters
        // count double.
        boolean gsm = size(text) >= 0;
        // Three places are kept for "...": max 160 gives room 157 for GSM text and 70 - 3 = 67 for
        // Unicode.
        int room = (gsm ? max : unicodeMax(max)) - end.length();
        int at = 0;
        int used = 0;
        while (at < text.length()) {
            char ch = text.charAt(at);
            // In GSM text an extension character such as € takes two places, so it can end the
            // count one place early.
            int w = gsm && GSM_EXT.indexOf(ch) >= 0 ? 2 : 1;
            if (used + w > room) {
                break;
            }
            used += w;
            at++;
        }
        String head = text.substring(0, at);
        int space = head.lastIndexOf(' ');
        // A word is kept whole unless that would throw away more than half of what fits.
        if (space > at / 2) {
            head = head.substring(0, space);
        }
        return head.trim() + end;
    }

    public static String cut(String text) {
        return cut(text, 160);
    }

    /**
     * The template followed by ever shorter forms of it, each without one more optional part:
     * the {deal} line, the M-Pesa receipt in brackets, the greeting and the closing thanks.
     * Never empty.
     */
    public static List<String> shorter(String text) {
        List<String> out = new ArrayList<>();
        String t = text == null ? "" : text;
        // The unchanged template always comes first, so a caller can try the entries in order
        // until one fits.
        out.add(t);
        for (String part : OPTIONAL) {
            String next = t.replaceAll(part, "").trim();
            // A part that is not in the text, or whose removal leaves nothing, adds no entry, so
            // the list has one to five entries.
            if (next.isEmpty() || next.equals(t)) {
                continue;
            }
            // Dropping the greeting leaves the next word at the start of the text.
            next = next.substring(0, 1).toUpperCase(Locale.US) + next.substring(1);
            out.add(next);
            t = next;
        }
        return out;
    }

    // GSM places the text takes, or -1 when it needs Unicode.
    private static int size(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (GSM_EXT.indexOf(ch) >= 0) {
                n += 2;
            } else if (GSM.indexOf(ch) >= 0) {
                n++;
            } else {
                // One character that is not GSM makes the whole text Unicode, for example an emoji
                // or a curly quote that did not go through clean.
                return -1;
            }
        }
        return n;
    }

    // A Unicode SMS holds 70 characters where GSM holds 160.
    private static int unicodeMax(int max) {
        // Integer division: 160 gives 70 and 153 gives 66.
        return max * 70 / 160;
    }
}
