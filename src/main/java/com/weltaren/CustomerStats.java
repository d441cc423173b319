package com.weltaren;

/** Customer figures for the customer list and profile screens. */
public class CustomerStats {

    /** A query over the customers. */
    public static class Q {
    }

    /** One customer's profile figures. */
    public static class Profile {
    }
}
