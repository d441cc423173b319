package com.weltaren;

public class TestOrders {
    public static boolean isTest(String receipt) { return false; }
}
