package com.weltaren;

import android.content.Context;
import android.content.Intent;

/** Dials USSD codes on the SIM chosen for selling. */
public class UssdDialer {

    public static void onSelectedSim(Context context, Intent intent) { }
}
