/*
 * Builds a sign-in form in code and sends the typed shop code and PIN to ServerSync.signIn on a
 * background thread. When that call returns no error, it moves on to MainActivity. A shop already
 * signed in skips the form and goes straight there.
 */
package com.weltaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Screen that opens from a notification so the owner can sign in to the shop account.
 * The shop code and PIN are checked by the website; once signed in it goes on to MainActivity.
 */
public class AccountAccessActivity extends Activity {

    private EditText code;
    private EditText pin;
    private Button signIn;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A shop already signed in has nothing to do here.
        if (ShopAccount.hasAccount(this) && ShopAccount.isSignedIn(this)) {
            // openMain finishes this activity, so returning here keeps a layout from being built
            // for a screen that is closing.
            openMain();
            return;
        }
        // 16 dp turned into pixels by the screen density, e.g. 32 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Sign in to your shop");
        title.setTextSize(20);
        root.addView(title);
        code = new EditText(this);
        code.setHint("Shop code");
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        root.addView(code);
        pin = new EditText(this);
        pin.setHint("PIN");
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        root.addView(pin);
        signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        root.addView(signIn);
        message = new TextView(this);
        root.addView(message);
        setContentView(root);
    }

    private void signIn() {
        final String c = code.getText().toString().trim();
        final String p = pin.getText().toString().trim();
        // Both fields are trimmed first, so input of only spaces counts as empty and no sign-in
        // call is made.
        if (c.isEmpty() || p.isEmpty()) {
            message.setText("Type the shop code and PIN");
            return;
        }
        // Stays disabled until the result arrives, so repeated taps do not start several sign-in
        // threads at once.
        signIn.setEnabled(false);
        message.setText("Signing in…");
        new Thread(() -> {
            // A null result means signed in; any other string is an error text that is shown to
            // the owner as it is.
            String error = ServerSync.signIn(getApplicationContext(), c, p);
            // Views may only be changed on the main thread, so the result is handled there.
            runOnUiThread(() -> {
                if (error == null) {
                    openMain();
                    return;
                }
                signIn.setEnabled(true);
                message.setText(error);
            });
        }, "sign-in").start();
    }

    private void openMain() {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops what lies
        // above it, instead of stacking a new copy.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
