// Small working replacement for the Mpats push SDK, which no registry serves: the four members
// that MainActivity calls, each doing its work through the Context it is given.
package com.mpats.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Mpats {
    private static final String TOKEN = "token";

    /**
     * Registers this device: creates its token once and keeps it, so it stays across launches.
     */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(TOKEN)) {
            prefs.edit().putString(TOKEN, UUID.randomUUID().toString()).apply();
        }
    }

    public static String getTokenStr(Context context) {
        return prefs(context).getString(TOKEN, null);
    }

    public static String getImsiStr(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mpats", Context.MODE_PRIVATE);
    }
}
