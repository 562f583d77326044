/*
 * Tests push-notification setup and delivery through a fake push server installed on the device. A
 * registration id from either the GCM or the ADM service must reach the engine as a single
 * setGCMRegistrationId call. Incoming messages with a title become notification 0, and ADM
 * messages are shown only when their checksum matches. A separate case checks that the
 * install-referrer broadcast is stored raw and parsed into only whitelisted parameters.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ralvanex.device.PushServer;
import com.ralvanex.engine.Engine;
import com.ralvanex.west3d.West3D;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends GameTest
{
	private final PushServer server = new PushServer(RuntimeEnvironment.getApplication());

	/**
	 * Builds message extras from alternating key and value arguments, so the argument count must
	 * be even.
	 */
	private static Bundle message(String... keyValues)
	{
		Bundle extras = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2)
			extras.putString(keyValues[i], keyValues[i + 1]);
		return extras;
	}

	private Notification shown(Context context)
	{
		// Reads notification id 0, where these tests expect push messages to land; it is null when
		// nothing is showing.
		return shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void gcmRegistrationIdReachesTheEngine()
	{
		West3D activity = launch();
		// With no push service package installed, initialisation reports false.
		assertFalse(activity.InitializePushNotifications());

		server.install(PushServer.GSF_PACKAGE);
		assertTrue(activity.InitializePushNotifications());
		String regId = server.answerRegistrations();
		assertTrue(regId.startsWith("gcm-" + GameConfig.getGCMSenderId()));

		// After two initialisations and one answered registration, the engine has received the id
		// exactly once.
		activity.InitializePushNotifications();
		assertEquals(Arrays.asList("setGCMRegistrationId " + regId), engineCallsOf("setGCMRegistrationId"));
	}

	@Test
	public void pushMessageShowsItsTitleAndText()
	{
		West3D activity = launch();
		server.sendGcm(message("title", "Gift", "message", "A gift is waiting"));
		assertEquals("Gift", shown(activity).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A gift is waiting", shown(activity).extras.getString(Notification.EXTRA_TEXT));

		((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// A message without a title posts no notification.
		server.sendGcm(message("message", "no title"));
		assertNull(shown(activity));
	}

	@Test
	public void admRegistersAndShowsOnlyMessagesWhoseChecksumMatches() throws Exception
	{
		West3D activity = launch();
		server.install(PushServer.ADM_PACKAGE);
		activity.InitializePushNotifications();
		String regId = server.answerRegistrations();
		assertEquals(Arrays.asList("setGCMRegistrationId " + regId), engineCallsOf("setGCMRegistrationId"));

		// This message carries no checksum field and is shown.
		server.sendAdm(message("title", "Event", "message", "Harvest festival", "timeStamp", "1700000000", "collapse_key", "c"));
		assertEquals("Harvest festival", shown(activity).extras.getString(Notification.EXTRA_TEXT));

		((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// A message whose checksum does not match its contents is dropped without a notification.
		server.sendAdm(message("title", "Event", "message", "Forged", "timeStamp", "1", "adm_message_md5", "AAAAAAAAAAAAAAAAAAAAAA=="));
		assertNull(shown(activity));
	}

	@Test
	public void installReferrerKeepsOnlyTheWhitelistedParameters()
	{
		West3D activity = launch();
		// The referrer arrives URL-encoded, as the store sends it.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
				.putExtra("referrer", "utm_source%3Dads%26utm_campaign%3Dspring%26gclid%3D42"));
		// The broadcast is delivered on the main looper, so it must be idled before the result is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		// Of the three encoded parameters, two are kept, utm_campaign among them.
		assertEquals(2, InstallReceiver.retrieveReferralParams(activity).size());
		assertEquals("spring", InstallReceiver.retrieveReferralParams(activity).get("utm_campaign"));
		// The raw, still-encoded string is saved as well, under "referrer" in the
		// "google_analytics" preferences.
		assertEquals("utm_source%3Dads%26utm_campaign%3Dspring%26gclid%3D42",
				activity.getSharedPreferences("google_analytics", 0).getString("referrer", null));
	}
}
