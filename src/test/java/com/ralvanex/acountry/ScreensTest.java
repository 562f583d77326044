/*
 * Tests the game's secondary screens. HTML help and support pages open as WebViewActivity, and Up
 * from there leads back to the game activity. A provider error page shows as a dialog. The
 * manage-space screen clears the cache directory saved in preferences but keeps its folders. The
 * social login dialog returns its fields and routes each button to its own listener.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ralvanex.acountry.socnetapi.AuthDialog;
import com.ralvanex.west3d.R;
import com.ralvanex.west3d.West3D;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends GameTest
{
	@Test
	public void helpAndSupportWindowsShowTheirHtmlAndUpGoesBackToTheGame()
	{
		West3D game = launch();
		PlatformUI ui = GameMain.instance().getPlatformUI();
		assertTrue(ui.openHtmlSupportWindow("<p>Support</p>"));
		// The support HTML travels in the WebViewActivity.DATA_ID extra of the started intent.
		assertEquals("<p>Support</p>", shadowOf(game).getNextStartedActivity().getStringExtra(WebViewActivity.DATA_ID));
		assertTrue(ui.openHtmlHelpWindow("<p>Help</p>", new HashMap<String, String>()));
		Intent help = shadowOf(game).getNextStartedActivity();

		// The recorded help intent is replayed by hand to build the window, because Robolectric
		// does not start recorded activities itself.
		WebViewActivity window = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
		// The web view's id is resolved by name at runtime.
		WebView web = (WebView)window.findViewById(window.getResources().getIdentifier("help_dlg_web_view", "id", window.getPackageName()));
		assertEquals("<p>Help</p>", shadowOf(web).getLastLoadData().data);
		assertTrue((window.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// The home item is consumed (true), and the declared parent activity is the game.
		assertTrue(window.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(West3D.class.getName(), NavUtils.getParentActivityIntent(window).getComponent().getClassName());
	}

	@Test
	public void providerErrorShowsItsPage()
	{
		West3D game = launch();
		// An empty page opens nothing and reports false.
		assertFalse(GameMain.instance().getPlatformUI().openHtmlProviderErrorWindow(""));
		assertTrue(GameMain.instance().getPlatformUI().openHtmlProviderErrorWindow("<b>Provider down</b>"));
		// The error page is a dialog rather than an activity, so its WebView is found by walking
		// the dialog's view tree.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("<b>Provider down</b>", shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadData().data);
	}

	/**
	 * Depth-first search that returns the first WebView it meets, or null when the tree has none.
	 */
	private static WebView findWebView(View view)
	{
		if (view instanceof WebView)
			return (WebView)view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void manageSpaceClearsTheSavedCacheDirectoryKeepingDirectories() throws Exception
	{
		ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		// The cache is placed under the files directory and its path saved in preferences, so the
		// screen must clear this saved directory rather than the context's own cache.
		File cache = new File(screen.getFilesDir(), "game-cache");
		File sub = new File(cache, "levels");
		sub.mkdirs();
		List<File> files = new ArrayList<>();
		files.add(new File(cache, "a.bin"));
		files.add(new File(sub, "b.bin"));
		for (File f : files)
			assertTrue(f.createNewFile());
		Preferences prefs = new Preferences(screen);
		prefs.init();
		prefs.setString("Application", "CacheDirectory", cache.getAbsolutePath());

		// Clearing asks first; only the positive button deletes, and the deletion completes once
		// the main looper is idled.
		screen.findViewById(R.id.manageSpaceClearCache).performClick();
		AlertDialog confirm = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear cache", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Files at every depth are gone, while the subdirectory itself remains.
		for (File f : files)
			assertFalse(f.exists());
		assertTrue(sub.isDirectory());
	}

	@Test
	public void loginFormHandsItsValuesAndButtonsToItsListeners()
	{
		West3D game = launch();
		AuthDialog dialog = game.createAuthDialog();
		final List<String> clicks = new ArrayList<>();
		// Each listener records its name, so the order of clicks can be checked afterwards.
		dialog.setOnLogin(v -> clicks.add("login"));
		dialog.setOnCancel(v -> clicks.add("cancel"));
		// Values set before show() must still read back after it.
		dialog.setLogin("farmer@example.com");
		dialog.setPassword("secret");
		dialog.setSavePass(true);
		dialog.show();

		assertEquals("farmer@example.com", dialog.getLogin());
		assertEquals("secret", dialog.getPassword());
		assertTrue(dialog.isSavePassChecked());
		Dialog shown = ShadowDialog.getLatestDialog();
		((Button)shown.findViewById(game.getResources().getIdentifier("dialog_connection_connect_btn", "id", game.getPackageName()))).performClick();
		((Button)shown.findViewById(game.getResources().getIdentifier("dialog_connection_cancel_btn", "id", game.getPackageName()))).performClick();
		// Connect reached only the login listener, and cancel only the cancel listener, in click
		// order.
		assertEquals(List.of("login", "cancel"), clicks);
	}
}
