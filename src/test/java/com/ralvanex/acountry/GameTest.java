package com.ralvanex.acountry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralvanex.device.FacebookHosts;
import com.ralvanex.engine.Engine;
import com.ralvanex.west3d.West3D;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as the launcher does; the engine stand-in records what reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	protected ActivityController<West3D> controller;

	@Before
	public void resetEngine()
	{
		Engine.reset();
		FacebookHosts.install(null);
	}

	@After
	public void destroyGame()
	{
		if (GameMain.haveInstance())
			GameMain.instance().destroy();
	}

	protected West3D launch()
	{
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	protected West3D launch(Intent intent)
	{
		controller = Robolectric.buildActivity(West3D.class, intent).setup();
		return controller.get();
	}

	/**
	 * Lets work on other threads finish, running what it posts to the main looper, until done
	 * holds or maxMillis have passed.
	 */
	protected static void awaitUntil(BooleanSupplier done, int maxMillis) throws InterruptedException
	{
		for (int waited = 0; waited < maxMillis && !done.getAsBoolean(); waited += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets work on other threads reach the engine until a call starting with prefix has. */
	protected static void awaitEngine(String prefix) throws InterruptedException
	{
		awaitUntil(() -> Engine.called(prefix), 5000);
		assertTrue("engine never got " + prefix + " in " + Engine.calls, Engine.called(prefix));
	}

	/** The view added last to the activity's content. */
	protected View lastContentView()
	{
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		return content.getChildAt(content.getChildCount() - 1);
	}

	/** The engine calls so far that start with the given word, whole. */
	protected static List<String> engineCallsOf(String word)
	{
		List<String> result = new ArrayList<>();
		for (String call : Engine.calls)
			if (call.equals(word) || call.startsWith(word + " "))
				result.add(call);
		return result;
	}

	/** The engine calls so far that start with one of the given words, first word only. */
	protected static List<String> engineCalls(String... words)
	{
		List<String> result = new ArrayList<>();
		for (String call : Engine.calls)
			for (String w : words)
				if (call.equals(w) || call.startsWith(w + " "))
					result.add(w);
		return result;
	}
}
