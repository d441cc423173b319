package com.weltaren;

import android.content.Context;

public class CustomerContacts {
    public static void saveIfNew(Context c, String sms, String phone) { }
    public static String ending(Context c) { return null; }
}
