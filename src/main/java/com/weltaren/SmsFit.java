package com.weltaren;

import java.util.ArrayList;
import java.util.List;

/** Fits customer SMS texts into the length of one message. */
public class SmsFit {

    public static String clean(String text) { return ""; }

    public static String shortOffer(String name) { return ""; }

    public static boolean fits(String text, int max) { return false; }

    public static String cut(String text, int max) { return ""; }

    public static String cut(String text) { return ""; }

    public static List<String> shorter(String text) {
        List<String> out = new ArrayList<>();
        out.add(text == null ? "" : text);
        return out;
    }
}
