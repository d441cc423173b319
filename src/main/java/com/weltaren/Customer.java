package com.weltaren;

/** One customer of the shop, as shown on the customer profile screen. */
public class Customer {
}
