// Stand-in for the AdX tracking SDK, which no registry serves: it logs each tracked event
// (tag "AdX") instead of sending it to AdX's servers.
package com.AdX.tag;

import android.content.Context;
import android.util.Log;

public class AdXConnect {
    static final String TAG = "AdX";

    public static void getAdXConnectInstance(Context context, boolean update, int logLevel) {
        Log.i(TAG, "connect package=" + context.getPackageName() + " update=" + update + " logLevel=" + logLevel);
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
        Log.i(TAG, "event " + event + " data=" + data + " currency=" + currency);
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency, String customData) {
        Log.i(TAG, "event " + event + " data=" + data + " currency=" + currency + " custom=" + customData);
    }
}
