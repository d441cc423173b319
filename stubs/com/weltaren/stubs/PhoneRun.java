package com.weltaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltaren.DatabaseHelper;
import com.weltaren.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the phone: starts the app from its launcher intent under Robolectric, delivers
 * the SMS of a file (one a line: sender, a space, the body) as SMS_RECEIVED broadcasts with real
 * PDUs, then prints what the app shows, the orders in its database and the SMS it sent, and saves
 * a PNG of the screen. Run: mvn -q test -Dtest=PhoneRun -Dsms=stubs/sms-example.txt
 * (its name matches none of Surefire's test patterns, so a plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("STARTED " + home.getClass().getSimpleName());

        String file = System.getProperty("sms", "stubs/sms-example.txt");
        for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            String sender = line.trim().split("\\s+", 2)[0];
            String body = line.trim().substring(sender.length()).trim();
            Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", SmsPdu.deliver(sender, body))
                    .putExtra("format", SmsMessage.FORMAT_3GPP);
            int receivers = shadowOf(app).getReceiversForIntent(sms).size();
            app.sendBroadcast(sms);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("SMS from " + sender + " delivered to " + receivers + " receiver(s)");
        }

        System.out.println("--- screen");
        print(home.getWindow().getDecorView());
        System.out.println("--- orders");
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(
                "SELECT id, mpesa_code, phone, amount, status, offer_name, note FROM worker_transactions ORDER BY id", null)) {
            while (c.moveToNext()) {
                System.out.println("#" + c.getLong(0) + " " + c.getString(1) + " " + c.getString(2)
                        + " KES " + c.getInt(3) + " " + c.getString(4) + " " + c.getString(5)
                        + " – " + c.getString(6));
            }
        }
        System.out.println("--- SMS sent");
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        System.out.println(last == null ? "(none)" : "last to " + last.getDestinationAddress() + ": " + last.getText());
        screenshot(home);
    }

    private static void print(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void screenshot(Activity a) {
        try {
            View root = a.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screenshots/home.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        } catch (Throwable t) {
            System.out.println("no screenshot on this machine: " + t);
        }
    }
}
