// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (no registry serves ADM): the app's
// ADM service. A registration answer is kept (ADM.getRegistrationId reads it) and passed to
// onRegistered, onUnregistered or onRegistrationError; a message goes to onMessage.
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Every callback runs inside onStartCommand, on the main thread, and the name passed to the
 * constructor is stored but never used. The ADM library's class is an IntentService, which runs
 * the callbacks on a worker thread named after that name.
 */
public abstract class ADMMessageHandlerBase extends Service {
    static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

    private final String name;

    protected ADMMessageHandlerBase(String name) {
        this.name = name;
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorMessage);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String registrationId = intent.getStringExtra(ADM.REGISTRATION_ID);
            String unregistered = intent.getStringExtra("unregistered");
            if (error != null) {
                onRegistrationError(error);
            } else if (unregistered != null) {
                getSharedPreferences(ADM.PREFERENCES, Context.MODE_PRIVATE).edit().remove(ADM.REGISTRATION_ID).commit();
                onUnregistered(unregistered);
            } else if (registrationId != null) {
                getSharedPreferences(ADM.PREFERENCES, Context.MODE_PRIVATE).edit().putString(ADM.REGISTRATION_ID, registrationId).commit();
                onRegistered(registrationId);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
