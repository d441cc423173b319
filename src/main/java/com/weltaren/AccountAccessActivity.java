package com.weltaren;

import android.app.Activity;

/** Screen that opens from a notification so the owner can sign in to the shop account. */
public class AccountAccessActivity extends Activity {
}
