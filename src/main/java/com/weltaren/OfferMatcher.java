package com.weltaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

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
        public int option = -1;
        public String line;
        public int menuPrice;
        public boolean notHere;
        public String reason = "";
    }

    /** What an offer gives: data, minutes, SMS and how long it lasts. */
    public static class Features {
        public double mb;
        public int minutes;
        public int sms;
        public boolean midnight;
        public double hours;
    }

    public static List<Option> options(String lower) { return new ArrayList<>(); }

    public static Match find(Context context, String code, String lower, String name, String validity,
                             int amount, int knownPrice) {
        return new Match();
    }

    public static String checkLine(String text, int option, String name, String validity,
                                   int amount, int knownPrice) {
        return null;
    }

    public static String moreOption(String lower) { return null; }

    public static String homeOption(String lower) { return null; }

    public static String monthlyOption(String lower) { return null; }

    public static boolean isPaymentMode(String lower) { return false; }

    public static boolean isOfferList(String lower) { return false; }

    public static boolean isNetworkError(String lower) { return false; }

    public static boolean isInvalidChoice(String lower) { return false; }

    public static boolean asksForNumber(String lower) { return false; }

    public static boolean numberPrompt(String lower) { return false; }

    public static boolean isFlexList(String lower) { return false; }

    public static boolean showsReply(String lower, String key) { return false; }

    public static int priceOf(String line) { return 0; }

    public static int airtimeOption(String lower) { return -1; }

    public static int otherNumberOption(String lower, boolean flag) { return -1; }

    public static int minsMenuOption(String lower) { return -1; }

    public static int flexMenuOption(String lower) { return -1; }

    public static String minsSubCategoryOption(String lower, String type) { return null; }

    public static String findByPriceInSubCat(String lower, int amount, int knownPrice) { return null; }

    public static int flexOption(String lower, String name, String validity) { return -1; }

    public static boolean flexFits(String line, String name, String validity) { return false; }

    public static int flexUnits(String name) { return 0; }

    public static String[] brandWords(String name) { return new String[0]; }

    public static int brandOption(String lower, String[] brand) { return -1; }

    public static boolean screenNamesBrand(String lower, String[] brand) { return false; }

    public static int periodOption(String lower, int hours) { return -1; }

    public static int offerHours(String name, String validity) { return 0; }

    public static boolean wantsMonthly(String name, String validity) { return false; }

    public static boolean minsWalkOffer(String ussd, String name, String type) { return false; }

    public static String callbackKind(String name) { return ""; }

    public static int navPickCallback(String lower, String kind, int hours, boolean phoneSent,
                                      int nav, String hint) {
        return -1;
    }

    public static int navPick(String lower, String type, String hint) { return -1; }

    public static boolean isCallback(String type) { return false; }

    public static boolean isTemplate(String ussd) { return false; }

    public static String root(String ussd) { return ""; }

    public static String tail(String ussd) { return ""; }

    public static String navHints(String ussd) { return ""; }

    public static String steps(String ussd) { return ""; }

    public static String coreName(String name) { return ""; }

    public static Features features(String name) { return new Features(); }

    public static String toLocal(String phone) { return ""; }
}
