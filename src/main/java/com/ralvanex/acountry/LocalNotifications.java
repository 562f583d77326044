/*
 * Schedules local notifications as one-shot AlarmManager alarms that deliver to
 * LocalNotificationReceiver, and cancels them later. schedule parses a JSON array and calls
 * initService for each entry, which builds the intent, gives the alarm a new request code from a
 * static counter and records that code. Recorded codes live both in m_listNotify and,
 * space-separated, in preferences, so clearBackgroundNotifications can cancel alarms from the
 * stored string after the in-memory list is gone.
 */
package com.ralvanex.acountry;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager of local notifications.
 */
public class LocalNotifications
{
	/**
	 * Seeded from the clock truncated to int, so request codes from one process run are unlikely
	 * to repeat those of an earlier run; it is static, so all instances share one sequence.
	 */
	static int mLocalNotifyId = (int)System.currentTimeMillis();
	/**
	 * Request codes scheduled by this instance; StoreToPrefs writes exactly this list, replacing
	 * whatever id string was stored before.
	 */
	private ArrayList<Integer> m_listNotify = new ArrayList<Integer>();

	private ACountry country;

	public LocalNotifications (ACountry c)
	{
		country = c;
	}

	/**
	 * Setup custom data for notification.
	 */
	public void setupCustomData ()
	{
	}

	/**
	 * Clear notifications.
	 */
	public void clearBackgroundNotifications ()
	{
		Logger.verbose ("[LOCAL NOTIFICATIONS] clear background notifications");

		Intent intent = new Intent (country, LocalNotificationReceiver.class);
		Preferences prefs = country.getSharedPrefs ();
		String s = prefs.getString (Globals.LOCAL_NOTIFY_PREF,
								   Globals.LOCAL_NOTIFY_IDS,
								   "");

		// An empty string is both the default and the value written after a clear.
		if(0 == s.length ())
		{
			Logger.verbose ("[LOCAL NOTIFICATIONS] nothing to clean");
		}
		else
		{
			AlarmManager alarmManager = (AlarmManager)country.getSystemService(Context.ALARM_SERVICE);

			Logger.verbose ("[LOCAL NOTIFICATIONS] Tokenize string:" + s);
			StringTokenizer st = new StringTokenizer (s);
			while (st.hasMoreTokens ())
			{
				String token = st.nextToken ();
				Logger.verbose ("[LOCAL NOTIFICATIONS] Token value string:" + token);
				int val = Integer.parseInt (token);
				Logger.verbose ("[LOCAL NOTIFICATIONS] Token value int:" + val);

				if (val != -1)
				{
					// Matching for cancel ignores extras, so an intent for the same receiver with
					// the same request code and flags yields a PendingIntent equal to the
					// scheduled one.
					PendingIntent sender = PendingIntent.getBroadcast (country, val, intent, 0);
					Logger.verbose ("[LOCAL NOTIFICATIONS] cancel notify:" + s);
					alarmManager.cancel (sender);
				}
			}

			Logger.verbose ("[LOCAL NOTIFICATIONS] clear notifications prefs");
			prefs.setString (Globals.LOCAL_NOTIFY_PREF,
							Globals.LOCAL_NOTIFY_IDS,
							"");

			// The stored string and the list are reset only when there was something to cancel.
			m_listNotify.clear ();
		}
	}

	public long schedule (String json)
	{
		try
		{
			// Expects entries like
			// {"text":"Hi","time":60,"bage_count":1,"custom_data":[{"k":"v"}]}. Missing text or
			// numbers default to "" and 0, but a missing custom_data throws; since the catch sits
			// outside the loop, that stops the remaining entries while earlier ones stay
			// scheduled.
			JSONArray jsonArray = new JSONArray (json);

			int count_notifications = jsonArray.length ();

			Logger.info ("[LOCAL NOTIFICATIONS] schedule notifications count: " + count_notifications);

			for (int i = 0; i < count_notifications; ++i)
			{
				JSONObject notify = jsonArray.getJSONObject (i);

				String text = notify.optString ("text");
				int time = notify.optInt ("time");
				int badge = notify.optInt ("bage_count");
				JSONArray custom_data = notify.getJSONArray ("custom_data");

				int data_length = custom_data.length ();
				HashMap<String, String> map = new HashMap<>();

				for (int j = 0; j < data_length; ++j)
				{
					JSONObject entry = custom_data.getJSONObject (j);
					// Only the first key of each custom_data object is read, and a repeated name
					// overwrites the earlier value.
					String name = entry.keys ().next ();
					map.put (name, entry.optString (name));
				}

				initService (time, text, badge, map);
			}
		}
		catch (JSONException e)
		{
			Logger.error ("[LOCAL NOTIFICATIONS] exception:" + e.getMessage ());
		}

		return 0;
	}

	/**
	 * Main service initializer.
	 */
	public long initService (int at_time, String alert_body, int badge_num, HashMap<String, String> map)
	{
		String appName;

		try
		{
			// If the label lookup throws, the name from ACountry is used instead.
			appName = country.getPackageManager ()
							 .getApplicationLabel (country.getApplicationInfo ()).toString ();
		}
		catch (Exception e)
		{
			appName = country.getApplicationName ();
		}

		try
		{
			Logger.verbose ("[LOCAL NOTIFICATIONS] initService");
			Logger.verbose ("[LOCAL NOTIFICATIONS] at_time: " + at_time);
			Logger.verbose ("[LOCAL NOTIFICATIONS] alert_body: " + alert_body);
			Logger.verbose ("[LOCAL NOTIFICATIONS] badge_num: " + badge_num);
			Logger.verbose ("[LOCAL NOTIFICATIONS] alert_title: " + appName);

			Calendar cal = Calendar.getInstance ();
			// at_time is an offset in seconds from now: 3600 fires an hour later, while 0 or a
			// negative value gives a past time, which AlarmManager fires at once.
			cal.add (Calendar.SECOND, at_time);

			Intent intent = new Intent (country, LocalNotificationReceiver.class);

			intent.putExtra (Globals.LOCAL_NOTIFY_TEXT_TAG, alert_body);
			// The app name goes under the TIME tag, which LocalNotificationReceiver reads back as
			// the title.
			intent.putExtra (Globals.LOCAL_NOTIFY_TIME_TAG, appName);
			intent.putExtra (Globals.LOCAL_NOTIFY_BADGE_NUM_TAG, badge_num);

			int ifOn = country.getSharedPrefs ().getInt (Globals.APPLICATION_SETTINGS_KEY,
								      Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY,
								      Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_DEFAULT_VALUE);

			// Sound is on only when the silent push mode setting equals exactly 1.
			if (1 == ifOn)
			{
				intent.putExtra (Globals.LOCAL_NOTIFY_SOUND_ON, true);
			}
			else
			{
				intent.putExtra (Globals.LOCAL_NOTIFY_SOUND_ON, false);
			}


			// The clone is iterated and emptied only for logging and counting; the untouched
			// original map is what goes into the intent.
			HashMap<String, String> tmp = (HashMap<String, String>) map.clone ();
			Iterator it = tmp.entrySet ().iterator ();
			intent.putExtra (Globals.LOCAL_NOTIFY_CUSTOM_DATA, map);
			int count = 0;
			while (it.hasNext ())
			{
				Map.Entry<String, String> entry = (Map.Entry<String, String>)it.next ();
				Logger.verbose ("[LOCAL NOTIFICATIONS] data custom key: " + entry.getKey ());
				Logger.verbose ("[LOCAL NOTIFICATIONS] data custom value: " + entry.getValue ());

				count++;
				it.remove ();
			}

			// A distinct request code per alarm makes each PendingIntent separate, so a new alarm
			// doesn't replace an earlier one.
			PendingIntent sender = PendingIntent.getBroadcast (country, mLocalNotifyId, intent, 0);

			Logger.verbose ("[LOCAL NOTIFICATIONS] notify alarm manager id: "
							+ mLocalNotifyId
							+ " entry count: "
							+ count);

			m_listNotify.add (mLocalNotifyId);
			mLocalNotifyId++;

			// Schedule the alarm!
			AlarmManager am = (AlarmManager) country.getSystemService(Context.ALARM_SERVICE);

			// From Android M on, setAndAllowWhileIdle lets the alarm fire during Doze; older
			// versions use plain set.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				am.set (AlarmManager.RTC_WAKEUP, cal.getTimeInMillis (), sender);
			} else
			{
				am.setAndAllowWhileIdle (AlarmManager.RTC_WAKEUP, cal.getTimeInMillis (), sender);
			}

			// The ids are persisted after each alarm so that clearBackgroundNotifications can
			// still find them after the process dies.
			StoreToPrefs ();
		}
		catch (Exception e)
		{
			Logger.error ("[LOCAL NOTIFICATIONS] initService failed: " + e.getMessage ());
		}

		return 0;
	}
	
	/**
	 * Joins ids with single spaces, e.g. [5, 6, 7] becomes "5 6 7", which the default
	 * StringTokenizer in clearBackgroundNotifications splits back apart.
	 */
	void StoreToPrefs ()
	{
		Preferences prefs = country.getSharedPrefs ();

    	String s = "";
    	for(int i = 0; i < m_listNotify.size(); i++)
    	{
    		s += Integer.toString (m_listNotify.get (i));
    		if(i < m_listNotify.size () - 1)
    		{
    			s += " ";
    		}
    	}

    	Logger.verbose ("[LOCAL NOTIFICATIONS] store ids notifications in prefs: \"" + s + "\"");

    	prefs.setString (Globals.LOCAL_NOTIFY_PREF,
    					Globals.LOCAL_NOTIFY_IDS,
    					s);
    }
}
