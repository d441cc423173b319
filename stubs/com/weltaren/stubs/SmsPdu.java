/*
 * Encodes a test SMS as the PDUs a receiver gets; every part carries the current UTC time with
 * zone 0, and no SMSC address.
 */
package com.weltaren.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Stands in for the phone's modem: builds the 3GPP SMS-DELIVER PDUs (GSM 7-bit, SMSC prefix
 * included) that Android hands to an SMS_RECEIVED receiver. A text longer than one SMS becomes
 * several parts joined by a concatenation header.
 */
public final class SmsPdu {
    private SmsPdu() {}

    /** The PDUs of one incoming SMS; the sender is a phone number (+2547…, 07…) or a name (MPESA). */
    public static Object[] deliver(String sender, String text) {
        List<String> parts = new ArrayList<>();
        if (text.length() <= 160) {
            parts.add(text);
        } else {
            for (int i = 0; i < text.length(); i += 153) {
                parts.add(text.substring(i, Math.min(text.length(), i + 153)));
            }
        }
        Object[] pdus = new Object[parts.size()];
        for (int i = 0; i < pdus.length; i++) {
            pdus[i] = part(sender, parts.get(i), pdus.length == 1 ? 0 : i + 1, pdus.length);
        }
        return pdus;
    }

    private static byte[] part(String sender, String text, int seq, int total) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x00);                                  // no SMSC address
        b.write(seq == 0 ? 0x04 : 0x44);                // SMS-DELIVER, no more messages, UDHI for parts
        boolean numeric = sender.matches("\\+?\\d+");
        if (numeric) {
            String digits = sender.replace("+", "");
            b.write(digits.length());
            b.write(sender.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                int lo = digits.charAt(i) - '0';
                int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                b.write(hi << 4 | lo);
            }
        } else {
            byte[] oa = pack7(sender, 0, 0);
            b.write((sender.length() * 7 + 3) / 4);     // length in useful semi-octets
            b.write(0xD0);                              // alphanumeric
            b.write(oa, 0, oa.length);
        }
        b.write(0x00);                                  // TP-PID
        b.write(0x00);                                  // TP-DCS: GSM 7-bit
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int v : new int[] {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0}) {
            b.write((v % 10) << 4 | v / 10);            // swapped BCD
        }
        if (seq == 0) {
            byte[] ud = pack7(text, 0, 0);
            b.write(text.length());
            b.write(ud, 0, ud.length);
        } else {
            // 6-byte concatenation header, then one fill bit to reach the 7th septet.
            byte[] ud = pack7(text, 49, 6);
            // Every long SMS gets the same header bytes apart from part count and number, whereas
            // a real sender gives each long message its own.
            ud[0] = 5; ud[1] = 0; ud[2] = 3; ud[3] = 42; ud[4] = (byte) total; ud[5] = (byte) seq;
            b.write(7 + text.length());
            b.write(ud, 0, ud.length);
        }
        return b.toByteArray();
    }

    /** GSM 03.38 packing from bit {@code start}; only characters whose GSM code equals ASCII. */
    private static byte[] pack7(String s, int start, int headerBytes) {
        byte[] out = new byte[Math.max(headerBytes, (start + s.length() * 7 + 7) / 8)];
        for (int i = 0, bit = start; i < s.length(); i++, bit += 7) {
            char c = s.charAt(i);
            // Characters outside this set throw here, where a real sender would use GSM escapes or
            // switch to UCS-2.
            if (!(Character.isLetterOrDigit(c) && c < 0x80 || " !\"#%&'()*+,-./:;<=>?\n".indexOf(c) >= 0)) {
                throw new IllegalArgumentException("not a plain GSM 7-bit character: " + c);
            }
            int idx = bit / 8, shift = bit % 8;
            out[idx] |= (byte) (c << shift);
            if (shift > 1) {
                out[idx + 1] |= (byte) (c >> (8 - shift));
            }
        }
        return out;
    }
}
