package com.weltaren;

import android.content.Context;

public class OfferCatalog {
    public static int costOf(Context c, String code) { return 0; }
}
