/*
 * Runs the app end to end on one Robolectric phone from text files of offers and received SMS,
 * then prints and saves the results. Unlike a real phone, the SMS arrive back to back in file
 * order, the SIM sits in slot 1 with all four permissions already granted, and no dialled USSD
 * code is answered until every SMS has been delivered.
 */
package com.weltaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltaren.AccountAccessActivity;
import com.weltaren.DatabaseHelper;
import com.weltaren.MainActivity;
import com.weltaren.Offer;
import com.weltaren.OfferRules;
import com.weltaren.ShopAccount;
import com.weltaren.SmsGateway;

import org.json.JSONObject;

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
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone: starts the website stand-in, starts the app from its launcher intent
 * under Robolectric and signs the shop in on its sign-in screen, delivers the SMS of a file (one a
 * line: sender, a space, the body) as SMS_RECEIVED broadcasts with real PDUs, serves the USSD
 * sessions the app dials from the stand-in network, then prints what the app shows, the orders in
 * its database and the SMS it sent, and saves a PNG of the screen.
 * Run: mvn -q test -Dtest=PhoneRun -Dsms=stubs/sms-example.txt
 * (its name matches none of Surefire's test patterns, so a plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shop's website (and SMS company) on this machine; the app's website setting points at it.
        WebsiteStub web = WebsiteStub.start(0);
        app.getSharedPreferences("server_sync", Context.MODE_PRIVATE).edit()
                .putString("url", "http://127.0.0.1:" + web.port()).commit();
        // The phone's SIM in slot 1, with the permissions the shop granted at setup.
        SmsGateway.set(app, "sim", "1");
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        if (!ShopAccount.isSignedIn(app)) {
            Intent next = shadowOf(app).getNextStartedActivity();
            Activity signIn = Robolectric.buildActivity(AccountAccessActivity.class,
                    next != null ? next : new Intent(app, AccountAccessActivity.class)).setup().get();
            List<View> fields = find(signIn.getWindow().getDecorView(), EditText.class, new ArrayList<>());
            ((EditText) fields.get(0)).setText(web.data.getJSONObject("shop").getString("code"));
            ((EditText) fields.get(1)).setText(web.data.getJSONObject("shop").getString("pin"));
            find(signIn.getWindow().getDecorView(), Button.class, new ArrayList<>()).get(0).performClick();
            // Sign-in gets at most 200 rounds of 50 ms, about ten seconds; after that the run goes
            // on signed out and prints false.
            for (int i = 0; i < 200 && !ShopAccount.isSignedIn(app); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("SIGNED IN " + ShopAccount.isSignedIn(app));
            Intent back = shadowOf(app).getNextStartedActivity();
            home = Robolectric.buildActivity(MainActivity.class,
                    back != null ? back : launch).setup().get();
        }
        System.out.println("STARTED " + home.getClass().getSimpleName());

        // The shop's offers, as its offer editor saved them.
        String offers = System.getProperty("offers", "stubs/offers-example.txt");
        DatabaseHelper shop = new DatabaseHelper(app);
        for (String line : Files.readAllLines(new File(offers).toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f.length < 5) continue;
            Offer o = new Offer();
            o.code = f[0].trim(); o.name = f[1].trim(); o.amount = Integer.parseInt(f[2].trim());
            o.validity = f[3].trim(); o.type = f[4].trim(); o.ussdStart = f.length > 5 ? f[5].trim() : null;
            shop.saveCustomOffer(o);
        }
        OfferRules.loadCustom(shop.customOffers());

        String file = System.getProperty("sms", "stubs/sms-example.txt");
        // Each SMS the phone receives also lands in its inbox, where "Send again" looks.
        SmsInbox inbox = SmsInbox.install();
        for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            String sender = line.trim().split("\\s+", 2)[0];
            String body = line.trim().substring(sender.length()).trim();
            Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", SmsPdu.deliver(sender, body))
                    .putExtra("format", SmsMessage.FORMAT_3GPP);
            int receivers = app.getPackageManager().queryBroadcastReceivers(sms, 0).size();
            inbox.add(sender, body);
            app.sendBroadcast(sms);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("SMS from " + sender + " delivered to " + receivers + " receiver(s)");
        }

        // Safaricom's USSD network behind the phone's USSD dialog serves every sale the app dials.
        UssdNetwork net = new UssdNetwork();
        UssdDialog.runAll(app, net);
        System.out.println("--- USSD: airtime left KES " + net.airtime());
        for (String d : net.delivered()) System.out.println("bundle given: " + d);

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
        try (Cursor c = shop.getReadableDatabase().rawQuery(
                "SELECT phone, key, route, status, text FROM sms_log ORDER BY id", null)) {
            while (c.moveToNext()) {
                System.out.println("to " + c.getString(0) + " [" + c.getString(1) + ", " + c.getString(2)
                        + ", " + c.getString(3) + "] " + c.getString(4));
            }
        }
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
                .getLastSentTextMessageParams();
        System.out.println("SIM's last: " + (last == null ? "(none)"
                : "to " + last.getDestinationAddress() + ": " + last.getText()));
        for (JSONObject m : web.got("sms")) System.out.println("website's sender ID sent: " + m);
        web.stop();
        screenshot(home);
    }

    private static List<View> find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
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
            // The screen is laid out at a fixed 480 by 800 pixels, not at the emulated device's
            // display size.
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
