// Stand-in for the GCM client library's GCMBroadcastReceiver, which no registry serves: it keeps
// the registration id the GCM service answers (GCMRegistrar reads it) and hands push messages on
// to the app's push service, the service the app declares for them.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        if (REGISTRATION.equals(intent.getAction()) && registrationId != null)
            context.getSharedPreferences(GCMRegistrar.PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(GCMRegistrar.PROPERTY_REG_ID, registrationId).commit();

        ResolveInfo service = context.getPackageManager().resolveService(
                new Intent(intent.getAction()).setPackage(context.getPackageName()), 0);
        if (service != null)
            context.startService(new Intent(intent).setComponent(
                    new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name)));
    }
}
