/*
 * Checks the GL setup of ACountryView through DeviceEGL: which config is picked for ES2 and for
 * ES1, the order of surface and resize calls the engine receives, whether touches are delivered
 * before and after the surface exists, and the screen-size maths that picks the theme and scale.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvanex.device.Device;
import com.ralvanex.engine.Engine;

import java.util.Arrays;

import javax.microedition.khronos.egl.DeviceEGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;

public class GameSurfaceTest extends GameTest
{
	/**
	 * The EGL in use is a DeviceEGL, which keeps each window surface it creates together with its
	 * config.
	 */
	private final DeviceEGL egl = (DeviceEGL)EGLContext.getEGL();

	private DeviceEGL.Surface lastWindowSurface()
	{
		// The newest surface is the last one in the list.
		return egl.windowSurfaces.get(egl.windowSurfaces.size() - 1);
	}

	@Test
	public void surfaceIsCreatedResizedAndDestroyedWithTheDeepestOpaqueEs2Config()
	{
		launch();
		ACountryView view = GameMain.instance().getCountryView();
		Device.createSurface(view, 1280, 800);

		DeviceEGL.Surface surface = lastWindowSurface();
		// On ES2 the chosen config has a 24-bit depth buffer and no alpha.
		assertEquals(24, surface.config.get(EGL10.EGL_DEPTH_SIZE));
		assertEquals(0, surface.config.get(EGL10.EGL_ALPHA_SIZE));
		assertTrue(view.isReady());

		// A resize with zero width is not passed on; only 1280x800 and 1024x768 appear in the
		// recorded calls.
		Device.resizeSurface(view, 0, 800);
		Device.resizeSurface(view, 1024, 768);
		Device.destroySurface(view);

		assertTrue(surface.destroyed);
		// Calls starting with paradigm that come between the surface calls are filtered out before
		// comparing.
		assertEquals(Arrays.asList("surfaceCreated", "glResize 1280x800", "glResize 1024x768", "surfaceDestroyed"),
				Engine.calls.subList(Engine.calls.indexOf("surfaceCreated"), Engine.calls.indexOf("surfaceDestroyed") + 1).stream()
						.filter(c -> !c.startsWith("paradigm")).toList());
	}

	@Test
	public void es1EngineGetsTheFirstOpaqueEs1Config()
	{
		// Engine.settings is static, so the finally block restores ES2 for the tests that follow.
		Engine.settings.setProperty("opengl.es2", "false");
		try {
			launch();
			Device.createSurface(GameMain.instance().getCountryView(), 1280, 800);
			DeviceEGL.Surface surface = lastWindowSurface();
			// The ES1 path takes the config at index 1.
			assertEquals(1, surface.config.index);
		} finally {
			Engine.settings.setProperty("opengl.es2", "true");
		}
	}

	@Test
	public void touchesReachTheEngineOnceTheSurfaceIsUp()
	{
		launch();
		ACountryView view = GameMain.instance().getCountryView();
		long now = SystemClock.uptimeMillis();
		// Before a surface exists the view returns false and sends no touch to the engine.
		assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		assertTrue(engineCalls("touch").isEmpty());

		Device.createSurface(view, 1280, 800);
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640, 400, 0)));
		// The recorded touch gives the action, pointer index, ids and coordinates, and the
		// engine's true is what dispatchTouchEvent returns.
		assertTrue(Engine.calls.contains("touch action=0 index=0 ids=[0] x=[640.0] y=[400.0] -> true"));
	}

	@Test
	public void paradigmFollowsTheScreenSize()
	{
		launch();
		GameMain game = GameMain.instance();
		// At 160 dpi on both axes the diagonal is sqrt(1280² + 800²) / 160 = 1509.4 / 160 ≈ 9.43
		// inches.
		assertEquals(9.43, game.getInches(1280, 800, 160, 160), 0.01);
		// The theme is chosen from the pixel size and the inches: 9.43 inches gives the tablet
		// theme and 4.0 gives the phone theme.
		assertEquals(GameMain.THEME_TABLET, game.getTheme(1280, 800, 9.43));
		assertEquals(GameMain.THEME_PHONE, game.getTheme(800, 480, 4.0));
		assertEquals(1.04, game.getScale(1280, 800, 9.43, GameMain.THEME_TABLET), 0.01);
		assertEquals(1.5, game.getScale(480, 720, 4.0, GameMain.THEME_PHONE), 0.01);
	}
}
