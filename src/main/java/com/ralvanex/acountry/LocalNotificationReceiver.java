/*
 * Turns alarm broadcasts scheduled by LocalNotifications into a shown notification by passing
 * their extras to ACountry.generateNotification.
 */
package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Local notification listener.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
	/**
	 * Show the scheduled notification.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any failure, such as a missing extras bundle, is printed and no notification is shown.
		try
		{
			Bundle bundle = intent.getExtras();
			// The title comes from the TIME tag key because initService stores the app name under
			// that key.
			String title = bundle.getString(Globals.LOCAL_NOTIFY_TIME_TAG);
			String msg = bundle.getString(Globals.LOCAL_NOTIFY_TEXT_TAG);
			boolean sound_on = bundle.getBoolean(Globals.LOCAL_NOTIFY_SOUND_ON);
			@SuppressWarnings("unchecked")
			HashMap<String, String> custom_data = (HashMap<String, String>)bundle.getSerializable(Globals.LOCAL_NOTIFY_CUSTOM_DATA);

		    ACountry.generateNotification(context, title, msg, custom_data, false, sound_on);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
    }

}
