// Stand-in for the C2DM client library's C2DMBaseReceiver, which no registry serves: the app's
// push service. Each intent the messaging service sends it is dispatched to the app's callbacks:
// a message to onMessage, a registration answer to onRegistered, onUnregistered or onError.
package com.google.android.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends Service {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final String senderId;

    public C2DMBaseReceiver(String senderId) {
        this.senderId = senderId;
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (RECEIVE.equals(intent.getAction())) {
                onMessage(this, intent);
            } else if (REGISTRATION.equals(intent.getAction())) {
                String error = intent.getStringExtra("error");
                String registrationId = intent.getStringExtra("registration_id");
                if (error != null)
                    onError(this, error);
                else if (intent.getStringExtra("unregistered") != null)
                    onUnregistered(this);
                else if (registrationId != null)
                    onRegistered(this, registrationId);
            }
        } catch (IOException e) {
            Log.e("C2DM", "registration for " + senderId + " failed: " + e.getMessage());
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
