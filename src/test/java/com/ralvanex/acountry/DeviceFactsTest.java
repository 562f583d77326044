/*
 * Checks the device facts that PlatformUI hands the engine once the game is launched: ids,
 * advertising id, local time, installer, network type, free disk space, the silent push flag, the
 * install referrer, assets and screen class, URL opening, alerts and head-tracking samples. In
 * most tests a Robolectric shadow first sets the fact (secure settings, Wi-Fi info, telephony,
 * permissions, connectivity, file-system stats, package features), and the matching PlatformUI
 * getter is then compared with it. PlatformUI is taken from GameMain.instance() after launch().
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralvanex.device.AdvertisingIdService;
import com.ralvanex.west3d.West3D;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public class DeviceFactsTest extends GameTest
{
	@Test
	public void idsComeFromTheDeviceWithPlaceholdersTurnedEmpty()
	{
		West3D activity = launch();
		PlatformUI ui = GameMain.instance().getPlatformUI();
		// The ANDROID_ID written to secure settings comes back unchanged.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", ui.getAndroidID());
		// Only the lengths are checked: 40 characters for ODIN1 and 36 for generateUUID.
		assertEquals(40, ui.getODIN1().length());
		assertEquals(36, ui.generateUUID().length());
		WifiManager wifi = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("01:23:45:67:89:ab");
		// The colons are removed from the MAC address, so 01:23:45:67:89:ab becomes 0123456789ab.
		assertEquals("0123456789ab", ui.getMacAddressForWifi());

		// Each of these placeholder values maps to an empty string.
		for (String placeholder : new String[] {null, "0", "unknown", "000000000000000"})
			assertEquals("", ui.convertValidUD(placeholder));
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		// Without READ_PHONE_STATE the IMEI getter returns an empty string even though the
		// telephony service has a device id; once the permission is granted, the id comes through.
		assertEquals("", ui.getAndroidIMEI());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("356938035643809", ui.getAndroidIMEI());
	}

	@Test
	public void advertisingIdComesFromGooglePlayServicesOnceFetched() throws InterruptedException
	{
		// The service is installed before launch, and the id is read only after waiting up to 2000
		// ms for it to become non-empty.
		AdvertisingIdService service = AdvertisingIdService.install(RuntimeEnvironment.getApplication());
		launch();
		PlatformUI ui = GameMain.instance().getPlatformUI();
		awaitUntil(() -> !ui.getAdvertisingId().isEmpty(), 2000);
		assertEquals(service.advertisingId, ui.getAdvertisingId());
	}

	@Test
	public void deviceStateForTheEngine()
	{
		West3D activity = launch();
		PlatformUI ui = GameMain.instance().getPlatformUI();
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.HOUR_OF_DAY), ui.getLocalHour());
		// A delta of 1 allows for the minute turning over between the two reads.
		assertEquals(now.get(Calendar.MINUTE), ui.getLocalMinute(), 1);

		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending.with.a.very.long.name");
		// The installer name is cut to its first 32 characters: the 41-character name here comes
		// back as its 32-character prefix.
		assertEquals("com.android.vending.with.a.very.", ui.getAppStoreName());

		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(Reachability.NET_REACHABILITY_WIFY, ui.getNetworkReachability());

		ShadowStatFs.registerStats(GameMain.instance().getAppActiveDir().getCacheDirectory(), 1000, 300, 250);
		// Counts available blocks (250) rather than free ones (300), times the 4096-byte block
		// size: 250 × 4096 = 1,024,000 bytes.
		assertEquals(250L * 4096, ui.getFreeDiskSpaceInBytes(true));

		assertTrue(ui.setSilentPushMode(true));
		// Turning silent push on stores 1 under the application settings key.
		assertEquals(1, GameMain.instance().getSharedPrefs().getInt(Globals.APPLICATION_SETTINGS_KEY, Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY, 0));
	}

	@Test
	public void installReferrerIsJoinedOnceThenCleared()
	{
		West3D activity = launch();
		Map<String, String> params = new HashMap<>();
		params.put("utm_source", "ads");
		params.put("reward", "5");
		params.put("unknown", "x");
		// The unknown key is dropped, and the other two are joined as key=value with ';' in map
		// order, which is why both orders are accepted.
		InstallReceiver.storeReferralParams(activity, params);

		String referrer = GameMain.instance().getPlatformUI().getInstallReferrer();
		assertTrue(referrer.equals("utm_source=ads;reward=5") || referrer.equals("reward=5;utm_source=ads"));
		// A second read returns an empty string, so the referrer is handed out only once.
		assertEquals("", GameMain.instance().getPlatformUI().getInstallReferrer());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void activityAnswersAssetsStorageAndScreenClass()
	{
		West3D activity = launch();
		// Reading an asset returns its whole content (3244 bytes for menu), and a missing asset
		// gives null.
		assertEquals(3244, activity.getAssetFileBuffer("menu").length);
		assertNull(activity.getAssetFileBuffer("missing.bin"));
		// The xlarge qualifier makes the activity report itself as a tablet.
		assertTrue(activity.isTablet(activity));
		assertTrue(activity.getStorageFreeSpace() >= 0);
		activity.OnFatalError("boom");
		// Fatal errors are logged under the west3d tag with an [ACTIVITY] prefix.
		assertEquals("[ACTIVITY] fatal error: boom", ShadowLog.getLogsForTag("west3d").stream().filter(l -> l.msg.contains("boom")).findFirst().get().msg);
	}

	@Test
	public void openUrlSendsAViewIntentAndAlertsShow()
	{
		West3D activity = launch();
		PlatformUI ui = GameMain.instance().getPlatformUI();
		assertTrue(ui.openUrl("https://example.com/news"));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(Uri.parse("https://example.com/news"), sent.getData());
		// A null URL is refused by both openUrl and handleOpenUrl without starting anything.
		assertEquals(false, ui.openUrl(null));
		assertEquals(false, ui.handleOpenUrl(null));

		ui.showAlertMessage("Sync", "Saved");
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void headPositionsReachTheEngineWhileResumed()
	{
		// The head-tracking feature is switched on before launch, and availability follows it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.amazon.headtracking", true);
		launch();
		assertTrue(GameMain.instance().getPlatformUI().isHeadTreackingAvailable());
		// 100 ms of main-looper time produces at least four samples, and the first one ends with
		// 0.0 400.0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int samples = engineCallsOf("headTracking").size();
		assertTrue(samples >= 4);
		assertTrue(engineCallsOf("headTracking").get(0).endsWith(" 0.0 400.0"));

		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Another 100 ms after pausing adds no samples, so sampling stops while the activity is
		// paused.
		assertEquals(samples, engineCallsOf("headTracking").size());
	}
}
