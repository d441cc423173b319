package com.weltaren;

import android.content.Context;

/** Shop owner notifications and after-sale upkeep. */
public class ShopCare {

    public static void notify(Context context, int id, String title, String text) { }

    public static void clearRetry(Context context, long id) { }

    public static void afterSale(Context context) { }
}
