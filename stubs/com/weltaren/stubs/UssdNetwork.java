/*
 * Parses the menu file into screens keyed by their bracketed id, with settings lines above the
 * first bracket setting the own number and airtime. dial clears any earlier purchase, shows the
 * root screen and then feeds it any replies typed inline. reply moves one cursor, at, through menu
 * screens and the fixed purchase steps, and menu keeps the last menu screen so that BACK can
 * return to it. Any final text closes the session.
 */
package com.weltaren.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Safaricom's USSD network as one phone line sees it: the *180# (deals), *444#
 * (with FLEX) and *544# (with Mins and Monthly) menus, Buy for Other with its number prompt,
 * payment by airtime, Buy once, Confirm and the result text, an airtime balance that each sale
 * spends, the low-airtime answer and the "already recommended" answer for a number that got the
 * same bundle before. The menus are data in stubs/ussd-menus.txt; one session is open at a time.
 */
public class UssdNetwork {

    /** One menu screen: its text lines and where each option leads. */
    private static final class Screen {
        final List<String> lines = new ArrayList<>();
        final Map<String, String> targets = new LinkedHashMap<>();
    }

    private final Map<String, Screen> screens = new LinkedHashMap<>();
    private final List<String> delivered = new ArrayList<>();
    private String ownNumber = "0722000000";
    private int airtime;

    // The open session: a menu screen id, or one of the purchase steps below.
    private boolean open;
    private String at;
    private String menu;
    private String afterNumber;
    private String number;
    private String bundle;
    private int price;

    public UssdNetwork() {
        File file = new File("stubs/ussd-menus.txt");
        try {
            Screen screen = null;
            for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    screen = new Screen();
                    screens.put(line.substring(1, line.length() - 1), screen);
                } else if (screen == null) {
                    String[] kv = line.split("\\s+", 2);
                    if (kv[0].equals("own-number")) ownNumber = kv[1];
                    if (kv[0].equals("airtime")) airtime = Integer.parseInt(kv[1]);
                } else if (line.matches("\\d+\\. .* -> .*")) {
                    int arrow = line.lastIndexOf(" -> ");
                    String shown = line.substring(0, arrow);
                    screen.lines.add(shown);
                    screen.targets.put(shown.substring(0, shown.indexOf('.')), line.substring(arrow + 4).trim());
                } else {
                    screen.lines.add(line);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file.getAbsolutePath(), e);
        }
    }

    /** Opens a session for a code such as *180# or *180*1*2*0712345678#; the first screen's text. */
    public String dial(String code) {
        open = false;
        number = null;
        bundle = null;
        String[] parts = code.replace("#", "").substring(1).split("\\*");
        String root = "*" + parts[0] + "#";
        if (!code.matches("\\*\\d+(\\*\\d+)*#") || !screens.containsKey(root)) {
            return "Connection problem or invalid MMI code.";
        }
        open = true;
        String screen = go(root);
        // The digits after the root are the replies typed in one go.
        for (int i = 1; i < parts.length && open; i++) screen = reply(parts[i]);
        return screen;
    }

    /** The text typed and sent; the next screen's text. */
    public String reply(String input) {
        if (!open) throw new IllegalStateException("no USSD session is open");
        String in = input == null ? "" : input.trim();
        switch (at) {
            case "number":
                if (!in.matches("0[17]\\d{8}")) return end("Invalid phone number. Please enter a valid Safaricom number.");
                number = in;
                return go(afterNumber);
            case "buyfor":
                if (in.equals("1")) { number = ownNumber; return go("pay"); }
                if (in.equals("2")) return ask("pay");
                break;
            case "pay":
                if (in.equals("1")) return go("once");
                if (in.equals("2")) return end("M-PESA payment is not available for this bundle. Please pay with airtime.");
                if (in.equals("0")) return go(menu);
                break;
            case "once":
                if (in.equals("1") || in.equals("2")) return go("confirm");
                break;
            case "confirm":
                if (in.equals("1")) return result();
                if (in.equals("2")) return end("You have cancelled the request.");
                break;
            default:
                String target = screens.get(at).targets.get(in);
                if (target != null) return follow(target);
        }
        return end("Invalid choice. Please try again.");
    }

    /** Cancel pressed: the session ends. */
    public void cancel() {
        open = false;
    }

    /** False once a last screen was shown or the session was cancelled. */
    public boolean isOpen() {
        return open;
    }

    public int airtime() {
        return airtime;
    }

    public void setAirtime(int kes) {
        airtime = kes;
    }

    /** One entry per bundle given: "<bundle> to <number>". */
    public List<String> delivered() {
        return delivered;
    }

    private String follow(String target) {
        String[] t = target.split(" ", 2);
        switch (t[0]) {
            case "number": return ask(t[1]);
            case "self": number = ownNumber; return go(t[1]);
            case "say": return end(t[1]);
            case "buy":
                String[] pb = t[1].split(" ", 2);
                price = Integer.parseInt(pb[0]);
                bundle = pb[1];
                return go(number == null ? "buyfor" : "pay");
            default: return go(target);
        }
    }

    private String ask(String next) {
        afterNumber = next;
        at = "number";
        return "Enter phone number";
    }

    private String go(String where) {
        at = where;
        String offer = bundle + " @ Ksh " + price;
        switch (where) {
            case "buyfor": return offer + "\n1. Buy for Myself\n2. Buy for Other Number";
            case "pay": return offer + " for " + number + "\n1. Pay with Airtime\n2. Pay with M-PESA\n0. BACK";
            case "once": return "Buy " + bundle + " for " + number + "\n1. Buy once\n2. Auto Renew";
            case "confirm": return "Buy " + offer + " for " + number + "?\n1. Confirm\n2. Cancel";
            default:
                menu = where;
                return String.join("\n", screens.get(where).lines);
        }
    }

    private String result() {
        String given = bundle + " to " + number;
        if (delivered.contains(given)) {
            return end("Sorry, " + number + " has already been recommended " + bundle
                    + " today. Please try another offer.");
        }
        if (airtime < price) {
            return end("Sorry, you do not have enough airtime to buy " + bundle
                    + ". Please top up and try again.");
        }
        airtime -= price;
        delivered.add(given);
        return end("You have successfully purchased " + bundle + " for " + number + ".");
    }

    private String end(String text) {
        open = false;
        return text;
    }
}
