/*
 * Checks local notifications. Scheduling a JSON list through LocalNotifications sets one alarm per
 * entry, and firing the alarms shows a single notification that counts them. The texts shown so
 * far are kept in shared preferences, each preceded by ':::'. Clearing cancels the alarms and
 * empties the stored ids, and dismissing or opening the notification removes the stored list.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralvanex.engine.Engine;
import com.ralvanex.west3d.R;
import com.ralvanex.west3d.West3D;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationsTest extends GameTest
{
	/**
	 * Two entries, each with text, time, bage_count and custom_data; the second entry's text is
	 * the one that ends up shown.
	 */
	private static final String TWO = "[{\"text\":\"Crops are ready\",\"time\":60,\"bage_count\":1,\"custom_data\":[{\"notification_type\":\"0\"}]},"
			+ "{\"text\":\"Visit your town\",\"time\":120,\"bage_count\":2,\"custom_data\":[{\"notification_type\":\"1\"}]}]";

	private NotificationManager notifications(Context context)
	{
		return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String storedList(Context context)
	{
		// The stored list is read from the notifications key in preferences named after the
		// package.
		return context.getSharedPreferences(GameConfig.getPackageName(), Context.MODE_MULTI_PROCESS).getString("notifications", null);
	}

	@Test
	public void scheduledNotificationsFireAndShowAsOneInbox() throws Exception
	{
		West3D activity = launch();
		((LocalNotifications)Engine.localNotifications).schedule(TWO);
		ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
		assertEquals(2, alarms.getScheduledAlarms().size());

		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		Notification shown = shadowOf(notifications(activity)).getNotification(0);
		// Both alarms lead to one notification with id 0 that counts 2 and shows the latest text,
		// with sound off and the R.layout.notification layout.
		assertEquals(2, shown.number);
		assertEquals("West 3D", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Visit your town", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0, shown.defaults & Notification.DEFAULT_SOUND);
		assertEquals(R.layout.notification, shown.contentView.getLayoutId());
		// Each stored text is preceded by ':::', in the order the alarms fired.
		assertEquals(":::Crops are ready:::Visit your town", storedList(activity));
	}

	@Test
	public void clearingCancelsTheScheduledAlarms()
	{
		West3D activity = launch();
		LocalNotifications local = (LocalNotifications)Engine.localNotifications;
		local.schedule(TWO);
		local.clearBackgroundNotifications();
		assertTrue(shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		assertEquals("", GameMain.instance().getSharedPrefs().getString(Globals.LOCAL_NOTIFY_PREF, Globals.LOCAL_NOTIFY_IDS, null));
	}

	@Test
	public void storedListSplitsOnTheSeparatorAndOpeningOrDismissingClearsIt()
	{
		West3D activity = launch();
		// The text a:::b counts as two stored entries, so number is 2; with these arguments the
		// default sound is on and R.layout.notification is not used.
		ACountry.generateNotification(activity, "T", "a:::b", new HashMap<String, String>(), false, true);
		Notification shown = shadowOf(notifications(activity)).getNotification(0);
		assertEquals(2, shown.number);
		assertEquals(Notification.DEFAULT_SOUND, shown.defaults & Notification.DEFAULT_SOUND);
		assertFalse(shown.contentView.getLayoutId() == R.layout.notification);

		// Dismissing the notification removes the stored list.
		activity.sendBroadcast(new Intent("NOTIFICATION_DELETED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(storedList(activity));

		ACountry.generateNotification(activity, "T", "c", new HashMap<String, String>(), false, false);
		// The next notification starts a new list, which holds only ':::c'.
		assertEquals(":::c", storedList(activity));
		// Opening the activity from the notification also removes the stored list.
		controller.newIntent(new Intent().putExtra("INTENT_NOTIFICATION", true));
		assertNull(storedList(activity));
	}
}
