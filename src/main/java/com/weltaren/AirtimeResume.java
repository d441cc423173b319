package com.weltaren;

import android.content.Context;

/** Resumes selling once airtime is topped up after a low-airtime pause. */
public class AirtimeResume {

    public static void paused(Context context) { }
}
