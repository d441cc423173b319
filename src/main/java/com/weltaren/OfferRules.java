/*
 * Keeps the shop's offers in one static list guarded by its own monitor. ensureLoaded reads the
 * database, and loadCustom replaces the list while reusing existing Offer objects matched by code,
 * so references held elsewhere see the new values. Lookups by amount return only active offers,
 * while lookup by code and all() include inactive ones. unmatchedReason turns a failed match into
 * a message for the shop.
 */
package com.weltaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's offers in memory, loaded from the database. The same Offer instances are handed to
 * every caller, and a reload updates them in place, so a write to {@code active} is seen by all.
 */
public final class OfferRules {

    /**
     * Shared by all threads; every read and write holds its lock.
     */
    private static final List<Offer> OFFERS = new ArrayList<>();

    private OfferRules() { }

    /** Loads the shop's saved offers, so the lookups that follow see the database. */
    public static void ensureLoaded(Context c) {
        loadCustom(new DatabaseHelper(c).customOffers());
    }

    /** Takes the saved offers as the current list. An offer already known by its code keeps its
     *  instance and takes the saved values. */
    public static void loadCustom(List<Offer> offers) {
        synchronized (OFFERS) {
            List<Offer> next = new ArrayList<>();
            for (Offer o : offers) {
                // Offers without a code can't be matched across reloads and are dropped.
                if (o == null || o.code == null) continue;
                Offer known = null;
                for (Offer k : OFFERS) {
                    if (o.code.equals(k.code)) known = k;
                }
                if (known == null) {
                    next.add(o);
                    continue;
                }
                known.id = o.id;
                known.name = o.name;
                known.amount = o.amount;
                known.validity = o.validity;
                known.type = o.type;
                known.ussdStart = o.ussdStart;
                known.active = o.active;
                next.add(known);
            }
            // Offers absent from the saved list drop out, and the list is replaced whole under the
            // lock, so readers never see a half-built list.
            OFFERS.clear();
            OFFERS.addAll(next);
        }
    }

    /** The active offer priced at {@code amount} (the first saved when several are), or null. */
    public static Offer findExact(int amount) {
        List<Offer> at = candidatesAtAmount(amount);
        return at.isEmpty() ? null : at.get(0);
    }

    /** The offer with this code, on or off, or null. */
    public static Offer findByCode(String code) {
        if (code == null) return null;
        synchronized (OFFERS) {
            for (Offer o : OFFERS) {
                if (code.equals(o.code)) return o;
            }
        }
        return null;
    }

    /** Every offer, on or off. */
    public static List<Offer> all() {
        synchronized (OFFERS) {
            // A copy, so callers can iterate without the lock; the Offer objects themselves are
            // shared.
            return new ArrayList<>(OFFERS);
        }
    }

    /** The active offers priced at {@code amount}. */
    public static List<Offer> candidatesAtAmount(int amount) {
        List<Offer> out = new ArrayList<>();
        synchronized (OFFERS) {
            for (Offer o : OFFERS) {
                if (o.active && o.amount == amount) out.add(o);
            }
        }
        return out;
    }

    /** Why a payment of {@code amount} (for offer {@code code}, when given) matched no offer. */
    public static String unmatchedReason(int amount, String code) {
        // A known code explains the mismatch directly: paying 50 for a KES 100 offer gives "<name>
        // costs KES 100, not KES 50."
        Offer byCode = code == null || code.isEmpty() ? null : findByCode(code);
        if (byCode != null) {
            return byCode.name + (byCode.active ? " costs KES " + byCode.amount + ", not KES " + amount
                    : " is switched off") + ". Choose the offer to send, or refund the customer.";
        }
        synchronized (OFFERS) {
            if (OFFERS.isEmpty()) {
                return "No offers are set up. Add your offers, then choose the offer to send.";
            }
            // Any offer at this amount, active or not, is named as switched off; that reads true
            // when no active offer at the amount exists, as after findExact returns null.
            for (Offer o : OFFERS) {
                if (o.amount == amount) {
                    return "The KES " + amount + " offer " + o.name + " is switched off."
                            + " Choose the offer to send, or refund the customer.";
                }
            }
        }
        return "No offer costs KES " + amount + ". Choose the offer to send, or refund the customer.";
    }
}
