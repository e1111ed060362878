package com.obvavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Static helpers for the scan: preference files, the network state, the device's country and
 * the phone and host rules.
 */
public class PreferenceHelper {
    /** Hosts not worth crawling for numbers, one a line. */
    public static String defaultBlacklistedHosts = "facebook.com\ntwitter.com\nx.com\ninstagram.com\nlinkedin.com\n"
            + "youtube.com\ngoogle.com\nbing.com\nyahoo.com\nwikipedia.org\n";

    /**
     * Each name is its own preference file; every caller passes the same string as file name and
     * key, such as "COUNTRY_SCAN".
     */
    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return prefs(context, name).getString(key, defValue);
    }

    // Writes are committed at once, so that the resume state is on disk if the process dies.
    public static void putString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String name, String key, int defValue) {
        return prefs(context, name).getInt(key, defValue);
    }

    public static void putInt(Context context, String name, String key, int value) {
        prefs(context, name).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
        return prefs(context, name).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        prefs(context, name).edit().putBoolean(key, value).commit();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network there is no active NetworkInfo, so null counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDefaultCountry(Context context) {
        // Empty when the default locale has no country, which leaves the country field blank.
        return Locale.getDefault().getCountry().toUpperCase(Locale.ROOT);
    }

    public static boolean isValidUsPhone(String e164) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // "US" as default region lets a number without +1 be read as a US one; any parse error
            // means not valid.
            return util.isValidNumberForRegion(util.parse(e164, "US"), "US");
        } catch (Exception exc) {
            return false;
        }
    }

    /** True when the URL's host is one of the non-blank entries or a subdomain of one. */
    public static boolean isBlacklisted(String[] entries, String url) {
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String entry : entries) {
            String e = entry.trim().toLowerCase(Locale.ROOT);
            // The leading dot keeps "notfacebook.com" from matching "facebook.com" while
            // "m.facebook.com" matches; blank lines, as in "a\n\nb", are skipped.
            if (!e.isEmpty() && (host.equals(e) || host.endsWith("." + e))) {
                return true;
            }
        }
        return false;
    }
}
