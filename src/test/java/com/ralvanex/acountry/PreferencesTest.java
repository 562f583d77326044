/*
 * Checks that Preferences refuses writes until init() succeeds, and that it keeps each value in
 * the game's shared-preferences file under a key built from a name and a suffix. It also checks
 * that ApplicationActivityDirectory reads its directories from those preferences when they are
 * present, and otherwise computes them from the context and saves them for the next instance.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void valuesAreStoredUnderNameAndSuffixInTheGamesFile()
	{
		Preferences prefs = new Preferences(context);
		// Before init the setter reports failure and the getter falls back to its default, 3 here.
		assertFalse(prefs.setInt("coins", "gold", 5));
		assertEquals(3, prefs.getInt("coins", "gold", 3));

		assertTrue(prefs.init());
		assertTrue(prefs.setInt("coins", "gold", 5));
		// A null suffix is read back with the text "null", so the suffix is joined into the key as
		// a string.
		assertTrue(prefs.setString("coins", null, "x"));
		// A separate instance, initialised in its own initialiser block, still reads 5, so the
		// value went to the shared file and not just into this object.
		assertEquals(5, new Preferences(context) {{ init(); }}.getInt("coins", "gold", 0));
		assertEquals("x", prefs.getString("coins", "null", ""));
		// The raw key is name, "_@_", suffix: "coins_@_gold".
		assertEquals(5, context.getSharedPreferences(GameConfig.getPreferencesName(), 0).getInt("coins_@_gold", 0));
		assertTrue(prefs.getBool("coins", "gold", true));
	}

	@Test
	public void directoriesAreComputedOnceThenReadFromPreferences()
	{
		Preferences prefs = new Preferences(context);
		prefs.init();
		ApplicationActivityDirectory first = new ApplicationActivityDirectory(prefs, context);
		assertFalse(first.documentDirectoryFromPreferences());
		assertEquals(context.getCacheDir().getAbsolutePath(), first.getCacheDirectory());

		// The first instance saved what it computed, so the second finds its document directory in
		// preferences, together with the cache path overwritten here.
		prefs.setString("Application", "CacheDirectory", "/saved/cache");
		ApplicationActivityDirectory second = new ApplicationActivityDirectory(prefs, context);
		assertTrue(second.documentDirectoryFromPreferences());
		assertTrue(second.cacheDirectoryFromPreferences());
		assertEquals(first.getDocumentDirectory(), second.getDocumentDirectory());
		assertEquals("/saved/cache", second.getCacheDirectory());
	}
}
