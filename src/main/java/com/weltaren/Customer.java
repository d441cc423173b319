/*
 * Plain data holder that CustomerStats.customers fills for each number from its delivered orders
 * in the period.
 */
package com.weltaren;

/**
 * One customer of the shop, as shown on the customer screens: the bundles delivered to one
 * number in the chosen period.
 */
public class Customer {
    public String phone;
    // The contact or remembered name; "" when the shop has none.
    public String name = "";
    public int orders;
    /**
     * Sum of the delivered orders' amounts, in KES.
     */
    public int spent;
    public long lastSeen;
    // How many different offers the number bought.
    public int offers;
}
