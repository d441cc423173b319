/*
 * When a payment SMS arrives, saves its payer as a phone contact only if all of these hold: the
 * feature is on, both contacts permissions are granted, the SMS was paid by this exact number and
 * names the payer, and the number has no contact yet. The saved name is that name plus the
 * optional ending word. Every failure is caught, so no exception leaves saveIfNew.
 */
package com.weltaren;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Saves paying customers as phone contacts, named "<name> <ending>" (e.g. "John Doe client"), so
 * the shop sees who texts. On by default; nothing is saved without the contacts permissions.
 */
public final class CustomerContacts {

    private CustomerContacts() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("customer_contacts", Context.MODE_PRIVATE);
    }

    /** The word added after saved names, or null when none is set. */
    public static String ending(Context c) {
        // Null and a blank value both mean no ending in saveIfNew.
        return prefs(c).getString("ending", null);
    }

    /** Saves the number as a contact when it has none yet and the SMS names its owner. */
    public static void saveIfNew(Context c, String sms, String phone) {
        try {
            String p = MpesaParser.normalizePhone(phone);
            // The "on" key defaults to true, which is why saving is on until switched off.
            if (p.isEmpty() || !prefs(c).getBoolean("on", true)) return;
            if (c.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                    || c.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // "" when another number paid or the SMS holds no name; nothing is saved then.
            String name = CustomerNames.nameFor(sms, p);
            if (name.isEmpty()) return;
            // Looks the normalized number up through ContactsContract.PhoneLookup; any row found
            // means a contact already exists.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(p));
            try (Cursor cur = c.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
                if (cur != null && cur.moveToFirst()) return;      // already a contact
            }
            String end = ending(c);
            // E.g. name "John Doe" with ending " client " gives "John Doe client".
            String full = end == null || end.trim().isEmpty() ? name : name + " " + end.trim();
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // A null account type and name make a local raw contact kept on the phone only.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, full).build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, p)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
            // The three inserts are sent to the contacts provider as one batch.
            c.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception ignored) { }
    }
}
