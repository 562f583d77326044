/*
 * Robolectric tests that launch the game, start the ad manager the way the engine does, and check
 * what each advertising and statistics service did. The evidence comes from two places: messages
 * logged under each service's tag, read through log(), and HTTP requests caught by a loopback
 * server that acts as the proxy. device() and stopTrackers() set up and tear down that server and
 * the proxy settings around every test.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.LogLevel;
import com.facebook.FacebookSdk;
import com.ralvanex.acountry.advertising.Statistics;
import com.ralvanex.acountry.advertising.StartAdsFlags;
import com.ralvanex.device.AdvertisingIdService;
import com.ralvanex.engine.Engine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AdvertisingTest extends GameTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the server's handler threads add to it while the test thread polls and
	 * reads it.
	 */
	private final List<String> pings = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer trackers;

	@Before
	public void device() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
		AdvertisingIdService.install(app);
		// Port 0 lets the system pick a free port, which is read back below for the proxy
		// settings.
		trackers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		trackers.createContext("/", exchange -> {
			// Requests sent through a proxy carry the absolute URI, so each entry is a whole URL
			// with host and query.
			pings.add(exchange.getRequestURI().toString());
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		trackers.start();
		// The tracking hosts are reached through a proxy setting pointing at this machine.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(trackers.getAddress().getPort()));
	}

	@After
	public void stopTrackers()
	{
		// Cleared so that later tests don't route HTTP to a server that has been stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		trackers.stop(0);
	}

	/** Starts the ad manager as the engine does; the app's Apache client goes through the proxy too. */
	private PlatformUI startAds()
	{
		ACountry.getDefaultHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", trackers.getAddress().getPort()));
		PlatformUI ui = GameMain.instance().getPlatformUI();
		ui.startADSMgr(StartAdsFlags.start_ads_initialize);
		return ui;
	}

	/** settings.ini in the game's documents asks for Adjust's sandbox, which logs verbosely. */
	private void useAdjustSandbox() throws Exception
	{
		File documents = new File(app.getFilesDir(), "documents");
		documents.mkdirs();
		Files.writeString(new File(documents, "settings.ini").toPath(), "[adjust]\nuse_sandbox = 1\n");
		Preferences prefs = new Preferences(app);
		prefs.init();
		// Each test that uses this calls it before launch().
		prefs.setString("Application", "DocumentDirectory", documents.getAbsolutePath());
	}

	private static String log(String tag)
	{
		StringBuilder all = new StringBuilder();
		// Each message is followed by a newline, so an exact match such as "stopSession
		// appId=null\n" means exactly one message under that tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			all.append(item.msg).append('\n');
		return all.toString();
	}

	@Test
	public void servicesStartOrAreSkippedAsTheEnginesKeysSay()
	{
		launch();
		PlatformUI ui = startAds();

		assertTrue(Engine.calls.contains("isAdvertisingServiceAvailable MMAdvertiser -> false"));
		// An exact match: the only AppDriver message is this request.
		assertEquals("request siteId=1234 siteKey=c0ffee mode=1\n", log("AppDriver"));
		assertTrue(log("AdX").startsWith("connect package=com.ralvanex.west3d"));
		assertTrue(log("LineTracker").contains("install event"));
		assertTrue(log("AdvSmaad").contains("conversion"));
		// Nothing under the InMobi tag starts a session, yet stopping the activity below logs
		// stopSession.
		assertFalse(log("InMobi").contains("startSession"));
		assertTrue(log("west3d").contains("[Adjust] adjust init success. key: qwerty123456, environment: production"));
		// A provider name the manager does not handle answers false.
		assertFalse(ui.doADSAction("AdjustX", "show", new HashMap<String, String>()));

		controller.pause().stop();
		assertEquals("stopSession appId=null\n", log("InMobi"));
	}

	@Test
	public void adjustUsesTheSandboxThatSettingsIniAsksFor() throws Exception
	{
		useAdjustSandbox();
		launch();
		startAds();
		assertTrue(log("west3d").contains("[Adjust] adjust init success. key: qwerty123456, environment: sandbox"));
		assertTrue(log("Adjust").contains("SANDBOX"));
	}

	@Test
	public void installPingsCarryTheAppsIdsAndAreRememberedOnceAnswered() throws Exception
	{
		// Fixed ids are set before launch so that the pings' path and query can be matched
		// exactly.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35209900176148A");
		launch();
		PlatformUI ui = startAds();
		// Pings leave on other threads, so the test waits up to 3000 ms for both.
		awaitUntil(() -> pings.size() >= 2, 3000);

		// The device id was set with an upper-case A but is expected here in lower case.
		assertTrue(pings.contains("http://soma.smaato.net/oapi/dl.jsp?app=com.ralvanex.west3d&ownid=35209900176148a&version=1.0&firststart=true"));
		assertTrue(pings.contains("http://tracker.adfonic.net/is/com.ralvanex.west3d/9774d56d682e549c"));

		// A second start must send only the first-start ping again, now with firststart=false.
		pings.clear();
		ui.onStart();
		awaitUntil(() -> pings.size() >= 1, 3000);
		// Gives any extra ping time to arrive, so that the exact list check below would catch it.
		Thread.sleep(200);
		assertEquals(List.of("http://soma.smaato.net/oapi/dl.jsp?app=com.ralvanex.west3d&ownid=35209900176148a&version=1.0&firststart=false"), pings);
	}

	@Test
	public void statisticsEventsReachEachSdkUnderTheirKeyedNames() throws Exception
	{
		// Turns on the Facebook SDK's debug logging, which the AppEvents assertions read.
		FacebookSdk.setIsDebugEnabled(true);
		useAdjustSandbox();
		launch();
		startAds();
		// Adjust is set up once a process: where an earlier test set it up, its log level stays.
		AdjustFactory.getLogger().setLogLevel(LogLevel.VERBOSE);
		Statistics statistics = (Statistics)Engine.statistics;
		// The tracking id passed here is the one GoogleAnalytics names when its session stops at
		// the end.
		statistics.init("UA-1234-1", "player-1", true, 5, false);

		// A level_5 event, which each service below is expected to report in its own form:
		// custom=5, ui_level 5, fb_level 5 and category=level_5.
		HashMap<String, String> levelUp = new HashMap<>();
		levelUp.put("subtype_1", "level");
		levelUp.put("subtype_2", "");
		levelUp.put("subtype_3", "");
		levelUp.put("event", "level_5");
		levelUp.put("value", "1");
		statistics.sendCustomEvent("player-1", levelUp);
		HashMap<String, String> sale = new HashMap<>();
		sale.put("price", "199");
		sale.put("product_id", "gold_pack");
		sale.put("transaction_type", "buy");
		// A 199 purchase of gold_pack, expected as data=199 in USD for AdX, as fb_mobile_purchase
		// for Facebook and as a transaction total of 199.0 for GoogleAnalytics.
		statistics.sendRevenueTracking("player-1", sale);

		assertTrue(log("AdX").contains("event LevelUp data= currency= custom=5"));
		assertTrue(log("AdX").contains("event Sale data=199 currency=USD custom=199"));
		// Adjust takes the level event under its own token, with the level as a partner parameter.
		awaitUntil(() -> log("Adjust").contains("'rev123'"), 3000);
		// Takes the text after the level event's token up to the next "Added package", so the
		// partner_params check sees that event alone and not the sale.
		String levelEvent = log("Adjust").split("\\(event'lv9u2k'\\)", 2)[1].split("Added package", 2)[0];
		// The slice is passed as the failure message, so a failure shows what was found.
		assertTrue(levelEvent, levelEvent.contains("partner_params   {\"ui_level\":\"5\"}"));
		assertTrue(log("FacebookSDK.AppEvents").contains("\"_eventName\":\"fb_mobile_level_achieved\""));
		assertTrue(log("FacebookSDK.AppEvents").contains("\"fb_level\":\"5\""));
		assertTrue(log("FacebookSDK.AppEvents").contains("\"_eventName\":\"fb_mobile_purchase\""));
		assertTrue(log("GoogleAnalytics").contains("event category=level_5 action=level label= value=1"));
		assertTrue(log("GoogleAnalytics").contains("transaction order= total=199.0 store=gold_pack tax=0.0 shipping=0.0"));

		statistics.deinit();
		assertTrue(log("GoogleAnalytics").contains("session stopped UA-1234-1"));
	}
}
