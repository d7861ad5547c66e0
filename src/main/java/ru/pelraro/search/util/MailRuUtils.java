package ru.pelraro.search.util;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.mrb.MrbSharedPreferences;

/**
 * Install identifiers and small helpers shared by the statistics code.
 */
public class MailRuUtils {

    /**
     * Made once as a random UUID and kept in preferences, so it stays the same across runs.
     */
    public static String getDeviceId(Context context) {
        MailRuBrowserSharedPreferences prefs = MailRuBrowserSharedPreferences.getInstance();
        String deviceId = prefs.getDeviceId();
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.putDeviceId(deviceId);
        }
        return deviceId;
    }

    /**
     * The partner referer stored by MrbPartner, or null when none came back.
     */
    public static String getReferer(Context context) {
        return MailRuBrowserSharedPreferences.getInstance().getReferer();
    }

    /**
     * Browser id; made once like the device id.
     */
    public static String getBid() {
        MailRuBrowserSharedPreferences prefs = MailRuBrowserSharedPreferences.getInstance();
        String bid = prefs.getBid();
        if (bid == null) {
            bid = UUID.randomUUID().toString();
            prefs.putBid(bid);
        }
        return bid;
    }

    public static boolean isTermParseFailed() {
        return MrbSharedPreferences.getInstance().isTermParseFailed();
    }

    /**
     * MD5 of the UTF-8 bytes as lower-case hex, for example "" gives
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String digest_hex(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
        byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
        StringBuilder result = new StringBuilder();
        for (byte b : digest) {
            result.append(String.format("%02x", b & 0xFF));
        }
        return result.toString();
    }
}
