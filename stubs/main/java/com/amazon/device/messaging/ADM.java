// Stand-in for Amazon Device Messaging's client, which no registry serves. ADM is supported where
// the ADM service (package com.amazon.device.messaging) is installed; registering asks it for a
// registration id, which it answers to the app's ADMMessageReceiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ADM {
    static final String ADM_PACKAGE = "com.amazon.device.messaging";
    static final String PREFERENCES = "com.amazon.device.messaging";
    static final String REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        try {
            context.getPackageManager().getPackageInfo(ADM_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getRegistrationId() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, null);
    }

    public void startRegister() {
        send("com.amazon.device.messaging.intent.REGISTER");
    }

    public void startUnregister() {
        send("com.amazon.device.messaging.intent.UNREGISTER");
    }

    private void send(String action) {
        context.startService(new Intent(action).setPackage(ADM_PACKAGE).putExtra("app", context.getPackageName()));
    }
}
