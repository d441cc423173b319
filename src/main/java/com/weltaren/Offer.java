/*
 * A mutable record of one bundle offer, holding its price in amount, its type and its USSD
 * template; the fields are public and written directly.
 */
package com.weltaren;

/**
 * One bundle offer the shop sells. Instances are shared through OfferRules, so a write to
 * {@code active} is seen by every holder.
 */
public class Offer {
    public long id;
    public String code = "";
    public String name = "";
    public int amount;
    public String validity;
    // DATA, MINUTES, SMS, ..._SMS or CALLBACK.
    public String type;
    // USSD template such as *180*5*{PHONE}#.
    public String ussdStart;
    public boolean active = true;
}
