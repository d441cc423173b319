package com.weltaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OfferRules {
    public static void ensureLoaded(Context c) { }
    public static void loadCustom(List<Offer> offers) { }
    public static Offer findExact(int amount) { return null; }
    public static Offer findByCode(String code) { return null; }
    public static List<Offer> all() { return new ArrayList<>(); }
    public static List<Offer> candidatesAtAmount(int amount) { return new ArrayList<>(); }
    public static String unmatchedReason(int amount, String code) { return ""; }
}
