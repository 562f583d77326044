/*
 * Checks how the launcher activity starts the game and passes the lifecycle, frame ticks, the back
 * key and launch URLs on to the engine, and what happens when a second activity starts.
 * engineCalls reduces the recorded calls to their first word, so arguments do not affect the lists
 * compared.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ralvanex.device.Device;
import com.ralvanex.engine.Engine;
import com.ralvanex.west3d.West3D;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class GameStartTest extends GameTest
{
	@Test
	public void launcherStartsTheGameAndForwardsItsLifecycle()
	{
		West3D activity = launch();
		GameMain game = GameMain.instance();
		assertNotNull(game);
		assertTrue(ACountry.mNativeLibIsLoaded);
		assertTrue(Engine.initialised);
		assertSame(game.getCountryView(), shadowOf(activity).getContentView());

		controller.windowFocusChanged(true);
		activity.onLowMemory();
		// Restart runs onStart and onResume again, so the engine sees both twice; destroy ends
		// with deinit and leaves no GameMain instance.
		controller.pause().stop().restart().resume().pause().stop().destroy();

		assertEquals(Arrays.asList("init", "onStart", "onResume", "onWindowFocusChanged", "onLowMemory",
				"onPause", "onStop", "onStart", "onResume", "onPause", "onStop", "deinit"),
				engineCalls("init", "onStart", "onResume", "onWindowFocusChanged", "onLowMemory", "onPause", "onStop", "deinit"));
		assertFalse(GameMain.haveInstance());
	}

	@Test
	public void frameTimerTicksTheEngineOnlyWhileResumed()
	{
		launch();
		// Frames are counted only once a surface exists; 200 ms of main-looper time then gives at
		// least three.
		Device.createSurface(GameMain.instance().getCountryView(), 1280, 800);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int frames = Engine.frames;
		assertTrue(frames >= 3);

		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// While paused, another 200 ms adds no frames.
		assertEquals(frames, Engine.frames);
	}

	@Test
	public void backKeyGoesToTheEngineWhichKeepsTheGame()
	{
		West3D activity = launch();
		activity.onBackPressed();
		assertEquals(Arrays.asList("onBackPressed"), engineCalls("onBackPressed"));
		// The back key goes only to the engine, and the activity does not finish.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void launchUrlGoesToTheEngineFirstAndOnlyOnce()
	{
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("west3d://gift?id=7")));
		// The URL from the launch intent reaches the engine, and the engine's answer, true, is
		// recorded with it.
		assertTrue(Engine.calls.contains("handleUrl west3d://gift?id=7 -> true"));

		controller.pause().stop().restart();
		// Stopping and restarting does not send the URL again, so there is exactly one handleUrl.
		assertEquals(1, engineCalls("handleUrl").size());
	}

	@Test
	public void urlTheEngineDeclinesGoesToPlatformUI()
	{
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/promo?ADXID=42")));
		// The engine declines this URL, so PlatformUI handles it, and the ADXID value 42 shows up
		// in the AdX log as the deep link data.
		assertTrue(Engine.calls.contains("handleUrl http://example.com/promo?ADXID=42 -> false"));
		assertTrue(ShadowLog.getLogsForTag("AdX").get(0).msg.contains("DeepLinkLaunch data=42"));
	}

	@Test
	public void secondActivityForceFinishesTheFirstGame()
	{
		West3D first = launch();
		GameMain firstGame = GameMain.instance();
		ActivityController<West3D> second = Robolectric.buildActivity(West3D.class).setup();

		assertTrue(first.isFinishing());
		assertNotNull(GameMain.instance());
		assertFalse(firstGame == GameMain.instance());
		// The first game is forced to finish, so the engine sees init, then the first game's
		// deinit, then the second game's init, and GameMain.instance() is a new object.
		assertEquals(Arrays.asList("init", "deinit", "init"), engineCalls("init", "deinit"));
		second.pause().stop().destroy();
	}
}
