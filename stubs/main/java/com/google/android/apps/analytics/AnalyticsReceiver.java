// Stand-in for Google Analytics' (v1 SDK) install-referrer receiver, which no registry serves:
// it keeps the referrer for the tracker in the "google_analytics" preferences.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {
    static final String PREFERENCES = "google_analytics";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null)
            return;
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
    }
}
