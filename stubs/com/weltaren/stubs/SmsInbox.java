package com.weltaren.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's SMS inbox, the system's Telephony provider at content://sms/inbox,
 * which Robolectric does not have. The test or the start runner adds the SMS the phone received;
 * a query gives the columns asked for (address, body, date) of the rows dated at or after its
 * one selection argument ("date >= ?"), newest first.
 */
public class SmsInbox extends ContentProvider {

    private final List<Object[]> rows = new ArrayList<>();

    /** Puts the inbox on the content resolver under the "sms" authority. */
    public static SmsInbox install() {
        return Robolectric.setupContentProvider(SmsInbox.class, "sms");
    }

    /** An SMS the phone received now. */
    public void add(String from, String body) {
        rows.add(0, new Object[]{from, body, System.currentTimeMillis()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        long since = args == null || args.length == 0 ? 0 : Long.parseLong(args[0]);
        for (Object[] r : rows) {
            if ((Long) r[2] < since) continue;
            Object[] out = new Object[projection.length];
            for (int i = 0; i < out.length; i++) {
                if (projection[i].equals(Telephony.Sms.ADDRESS)) out[i] = r[0];
                if (projection[i].equals(Telephony.Sms.BODY)) out[i] = r[1];
                if (projection[i].equals(Telephony.Sms.DATE)) out[i] = r[2];
            }
            c.addRow(out);
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
