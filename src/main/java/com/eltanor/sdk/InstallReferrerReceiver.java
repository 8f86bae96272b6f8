/*
 * Captures the Play Store install-referrer broadcast and parses its referrer extra into key/value
 * pairs with ReferrerParser. It then writes each non-null value into a private preferences file.
 * readStoredReferrer and clearStoredReferrer later read and wipe that same file.
 */
package com.eltanor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.Map;

/**
 * Receives the INSTALL_REFERRER broadcast from Google Play, parses the referrer
 * string and stores its parameters in shared preferences.
 */
public final class InstallReferrerReceiver extends BroadcastReceiver {
    /**
     * Set only by readStoredReferrer, so clearStoredReferrer does nothing until that has run at
     * least once in this process.
     */
    private static SharedPreferences prefs;

    /**
     * Returns every entry that onReceive stored in the file; the map is empty if no referrer was
     * ever saved.
     */
    static Map readStoredReferrer(Context context) {
        prefs = context.getSharedPreferences("pSBv5PukhoJz4TVu9Ga7", Context.MODE_PRIVATE);
        return prefs.getAll();
    }

    static void clearStoredReferrer() {
        if (prefs != null) {
            prefs.edit().clear().commit();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unparcels the extras so that malformed ones fail here and are ignored.
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.containsKey(null);
            }
        } catch (Exception e) {
            return;
        }

        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }

        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.length() == 0) {
            return;
        }

        // A referrer with no '=' is treated as percent-encoded, so "utm_source%3Dplay" becomes
        // "utm_source=play"; if decoding throws, the raw string is kept.
        if (!referrer.contains("=")) {
            try {
                referrer = URLDecoder.decode(referrer, "UTF-8");
            } catch (Exception e) {
            }
        }

        Map<String, String> parsedReferrer = ReferrerParser.parse(referrer);

        SharedPreferences.Editor edit = context.getSharedPreferences("pSBv5PukhoJz4TVu9Ga7", Context.MODE_PRIVATE).edit();
        for (String key : parsedReferrer.keySet()) {
            String value = parsedReferrer.get(key);
            if (value != null) {
                edit.putString(key, value);
            }
        }
        // commit writes synchronously, so the values are on disk before onReceive returns.
        edit.commit();
    }

}
