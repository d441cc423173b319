/*
 * Runs the owner's actions that go through the website, each against a WebsiteStub started before
 * and stopped after every test. Tests sign in with ServerSync, wait for background work with
 * WebsiteTest.waitFor or Screen.drain, and act on MainActivity. They then check what the stub
 * received through got(kind) and what the app showed on screen or in a toast. The pay-details and
 * wording tests also pass incoming SMS through SmsKit to see what customers are sent, and the QR
 * test decodes the drawn bitmap with ZXing.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weltaren.stubs.WebsiteStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner's actions reached from home: support, debts, pay details, texting customers, wording, QR. */
@RunWith(RobolectricTestRunner.class)
public class OwnerActionsTest {
    /**
     * Set fresh in start and stopped in stop, so each test has its own server and its own lists of
     * received records.
     */
    private WebsiteStub web;

    @Before
    public void start() throws Exception {
        web = SmsKit.website();
    }

    @After
    public void stop() {
        web.stop();
    }

    /** Signed in on the website stand-in, its first sync done, then started from the launcher. */
    private MainActivity signedIn() throws Exception {
        // signIn returns null on success, so any text here is an error. The wait covers the first
        // sync, which is over once the sender id is ready.
        assertNull(ServerSync.signIn(Screen.app(), "DEMO01", "4321"));
        WebsiteTest.waitFor(() -> ServerSync.senderIdReady(Screen.app()));
        return Screen.launch();
    }

    @Test
    public void supportMessageReachesTheWebsiteAndIsListed() throws Exception {
        MainActivity a = signedIn();
        Screen.click(a, "Support messages");
        // drain lets the background fetch finish, so the list already shows website: followed by
        // the greeting text the stub holds.
        Screen.drain();
        assertTrue(Screen.text(a).contains("website: " + web.data.getString("support_hello")));
        // A non-blank message is sent: the stub records it under support, and the list shows it
        // prefixed with shop:.
        Screen.field(a, "Your message (blank: refresh the list)").setText("Orders are stuck");
        Screen.click(a, "Send");
        Screen.drain();
        assertEquals("Orders are stuck", web.got("support").get(0).getString("text"));
        assertTrue(Screen.text(a).contains("shop: Orders are stuck"));
    }

    @Test
    public void debtsOnACustomerProfileAddUpOnTheWebsite() throws Exception {
        Screen.db().saveWorkerTransaction("MPESA_SMS", "TK1", "0712345678", 50, null, "DELIVERED", "");
        MainActivity a = signedIn();
        Screen.click(a, "Customers");
        Screen.drain();
        Screen.click(a, "0712345678*");
        Screen.drain();
        EditText owed = Screen.field(a, "Amount owed (KES)");
        // Two debts of 100 and 250 add up to the shown total of 350.
        owed.setText("100");
        Screen.click(a, "Record debt");
        Screen.drain();
        owed.setText("250");
        Screen.field(a, "Note").setText("airtime");
        Screen.click(a, "Record debt");
        Screen.drain();
        assertTrue(Screen.text(a).contains("Owes KES 350"));
        // A non-numeric amount is refused with a toast and never sent. The stub therefore holds
        // only two debts, the last with the phone, 250 and the note.
        owed.setText("ten");
        Screen.click(a, "Record debt");
        Screen.drain();
        assertEquals("Type the amount owed in KES", ShadowToast.getTextOfLatestToast());
        assertEquals(2, web.got("debt").size());
        JSONObject last = web.got("debt").get(1);
        assertEquals("0712345678 250 airtime", last.getString("phone") + " " + last.getInt("amount") + " "
                + last.getString("note"));
    }

    @Test
    public void editedPayDetailsAreSentOnceAndQuotedToCustomers() throws Exception {
        SmsKit.shop(0, "D50", 50, "1GB 1hr");
        // The stand-in keeps no pay details of its own, so a sync cannot overwrite the edit.
        web.data.remove("pay");
        MainActivity a = signedIn();
        Screen.click(a, "Pay details");
        Screen.click(a, "Paybill");
        Screen.field(a, "Till or Paybill number").setText("7654321");
        Screen.field(a, "Paybill account (blank: none)").setText("BUNDLES");
        Screen.field(a, "Customer care phone").setText("0733123456");
        Screen.click(a, "Save");
        // Saving hands the profile to a background sync. The pay_sync preference gets a sent value
        // once it has gone, and the test waits for that before any texts arrive.
        WebsiteTest.waitFor(() -> !Screen.app().getSharedPreferences("pay_sync", 0).getString("sent", "").isEmpty());
        // OFFERS and STATUS from a customer's number each produce a reply through the website, so
        // two sms records arrive, both quoting the new Paybill, account and care phone.
        SmsKit.receive("+254712345678", "OFFERS");
        SmsKit.receive("+254712345678", "STATUS");
        WebsiteTest.waitFor(() -> web.got("sms").size() == 2);
        String sent = web.got("sms").toString();
        assertTrue(sent, sent.contains("Pay to Paybill 7654321, account BUNDLES.") && sent.contains("Help: 0733123456."));

        // Reopened, it shows the account; saved empty, the account is dropped and the website is not sent it.
        Screen.click(a, "‹ Back");
        Screen.click(a, "Pay details");
        EditText account = Screen.field(a, "Paybill account (blank: none)");
        assertEquals("BUNDLES", account.getText().toString());
        account.setText("");
        Screen.click(a, "Save");
        // Across both saves only one profile reached the website. It holds the method, number and
        // care phone, with no account field.
        assertEquals(1, web.got("profile").size());
        assertEquals("{\"pay_method\":\"PAYBILL\",\"pay_number\":\"7654321\",\"care_phone\":\"0733123456\"}",
                web.got("profile").get(0).toString());
        SmsKit.receive("+254712345678", "OFFERS");
        WebsiteTest.waitFor(() -> web.got("sms").size() == 3);
        // With the account cleared, the reply quotes the Paybill number alone.
        assertTrue(web.got("sms").get(2).toString().contains("Pay to Paybill 7654321."));
    }

    @Test
    public void listedCustomersAreTextedEachUnderTheSenderId() throws Exception {
        SmsKit.shop(0);
        SmsKit.senderId(web, "DEMOSHOP");
        DatabaseHelper db = Screen.db();
        // Two delivered orders from two phones give the list the two customers that are texted.
        db.saveWorkerTransaction("MPESA_SMS", "TK1", "0712345678", 50, null, "DELIVERED", "");
        db.saveWorkerTransaction("MPESA_SMS", "TK2", "0722000111", 50, null, "DELIVERED", "");
        MainActivity a = Screen.launch();
        Screen.click(a, "Customers");
        Screen.drain();
        Screen.click(a, "Text these customers");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Weekend offers are on!");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog hands the click on through the main looper, then the sending runs in the background.
        Screen.idle();
        Screen.drain();
        // Each customer gets one sms record addressed to its own number with the typed text, and
        // the toast counts those sent against those listed.
        assertEquals("Sent to 2 of 2 customers", ShadowToast.getTextOfLatestToast());
        String sent = web.got("sms").toString();
        assertEquals(2, web.got("sms").size());
        assertTrue(sent.contains("\"to\":\"0712345678\"") && sent.contains("\"to\":\"0722000111\""));
        assertTrue(sent.contains("Weekend offers are on!"));
    }

    @Test
    public void editedWordingIsPreviewedUsedSwitchedOffAndReset() throws Exception {
        DatabaseHelper db = SmsKit.shop(0, "D50", 50, "1GB 1hr");
        MainActivity a = Screen.launch();
        Screen.click(a, "SMS setup");
        Screen.click(a, "Customer SMS wording");
        // Putting back the built-in wording first gives a known starting text before the edit.
        Screen.click(a, "Put back the built-in wording");
        Screen.click(a, "Unmatched Amount*");
        Screen.field(a, "Wording").setText("Hi {name}, KES {amount} buys no offer. Call {care}.");
        // The preview fills the placeholders with sample values: John for {name}, 19 for {amount}
        // and our number for {care}.
        assertTrue(Screen.text(a).contains("Hi John, KES 19 buys no offer. Call our number."));
        Screen.click(a, "Save");
        SmsKit.receive("MPESA", SmsKit.payment("QAB1CD2EF3", 20, null));
        // A real payment of 20 at no offer price sends the edited text, now with the paid amount,
        // 20.
        assertEquals(SmsKit.PAYER + ": Hi John, KES 20 buys no offer. Call our number.", SmsKit.lastSim());

        Screen.click(a, "Unmatched Amount*");
        Screen.click(a, "On: customers get this SMS");
        Screen.click(a, "Save");
        assertTrue(Screen.text(a).contains("Unmatched Amount (off)"));
        // The last sent message is cleared, so a null from lastSim shows that the switched-off
        // wording sent nothing. The payment is still held, which makes it the second UNMATCHED
        // order.
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).clearLastSentTextMessageParams();
        SmsKit.receive("MPESA", SmsKit.payment("QAB1CD2EF4", 20, null));
        assertEquals(2, db.countStatus("UNMATCHED"));
        assertNull(SmsKit.lastSim());

        Screen.click(a, "Put back the built-in wording");
        // The reset brings back the default text for unmatched_amount, and the label no longer
        // shows (off).
        assertTrue(Screen.text(a).contains("Unmatched Amount\n" + CustomerSms.defaultFor("unmatched_amount")));
    }

    @Test
    public void qrCodeShowsOnceSignedInAndDecodesToTheShopsLink() throws Exception {
        MainActivity a = Screen.launch();
        Screen.click(a, "Shop QR code");
        Screen.find(a, "Sign in to the website first*");
        Screen.click(a, "‹ Back");
        assertNull(ServerSync.signIn(Screen.app(), "DEMO01", "4321"));
        Screen.click(a, "Shop QR code");
        ImageView qr = null;
        // The ImageView on screen is the QR code. Its pixels reach ZXing's QRCodeReader through an
        // RGB luminance source and a hybrid binarizer.
        for (View v : Screen.shown(a)) if (v instanceof ImageView) qr = (ImageView) v;
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
        // The decoded text is the shop's link, carrying the signed-in code DEMO01.
        assertEquals("https://shop.example/s.php?c=DEMO01", read);
    }
}
