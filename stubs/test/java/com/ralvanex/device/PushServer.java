// Stand-in for the push messaging servers and the device's messaging services (GCM/C2DM on
// Google devices, ADM on Amazon ones), which cannot be had here. It answers a registration
// request the app sent with a new registration id, sends push messages to the app as those
// services broadcast them, and runs the services the app starts for them, as the device would.
package com.ralvanex.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.robolectric.Robolectric;

public class PushServer {
    public static final String GSF_PACKAGE = "com.google.android.gsf";
    public static final String ADM_PACKAGE = "com.amazon.device.messaging";

    private final Application app;

    public PushServer(Application app) {
        this.app = app;
    }

    /** Installs a messaging service (GSF_PACKAGE or ADM_PACKAGE) on the device. */
    public void install(String servicePackage) {
        PackageInfo info = new PackageInfo();
        info.packageName = servicePackage;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Answers each registration request the app sent since the last call with a new id; returns
     * the last id given, or null when there was no request.
     */
    public String answerRegistrations() {
        String given = null;
        for (Intent request : takeStartedServices(false)) {
            String action = request.getAction();
            if ("com.google.android.c2dm.intent.REGISTER".equals(action)) {
                given = "gcm-" + request.getStringExtra("sender") + "-" + UUID.randomUUID();
                broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", given));
            } else if ("com.amazon.device.messaging.intent.REGISTER".equals(action)) {
                given = "amzn1.adm-registration." + UUID.randomUUID();
                broadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("registration_id", given));
            }
        }
        return given;
    }

    /** Sends a GCM/C2DM push message with these extras. */
    public void sendGcm(Bundle extras) {
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
    }

    /**
     * Sends an ADM push message with these extras and, unless they carry one, ADM's checksum of
     * its data: the MD5 of "key:value" pairs sorted by key and joined with ",", in Base64
     * (collapse_key is delivery data, not message data).
     */
    public void sendAdm(Bundle extras) throws Exception {
        if (!extras.containsKey("adm_message_md5")) {
            StringBuilder data = new StringBuilder();
            for (String key : new TreeSet<>(extras.keySet()))
                if (!key.equals("collapse_key"))
                    data.append(data.length() > 0 ? "," : "").append(key).append(':').append(extras.getString(key));
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data.toString().getBytes(StandardCharsets.UTF_8));
            extras.putString("adm_message_md5", Base64.getEncoder().encodeToString(md5));
        }
        broadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtras(extras));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Runs each service of the app that was started, with its intent. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        for (Intent intent : takeStartedServices(true)) {
            try {
                Class<? extends Service> service = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service, intent).create().startCommand(0, 1).destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("the app declares a missing service " + intent.getComponent(), e);
            }
        }
    }

    /** Takes the started services of the app (own) or of others, leaving the rest started. */
    private List<Intent> takeStartedServices(boolean own) {
        List<Intent> all = new ArrayList<>(shadowOf(app).getAllStartedServices());
        shadowOf(app).clearStartedServices();
        List<Intent> taken = new ArrayList<>();
        for (Intent intent : all) {
            boolean isOwn = intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName());
            if (isOwn == own)
                taken.add(intent);
            else
                app.startService(intent);
        }
        return taken;
    }
}
