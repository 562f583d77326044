/*
 * Tests how advertising settings are read from Engine.settings under "ads.<network>.<name>". The
 * init value yields two keys, and an "enabled" value switches a feature on. Custom event names are
 * looked up from subtype keys joined with '#': first without the category, then with it, and with
 * the category alone only when every subtype is empty.
 */
package com.ralvanex.acountry.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvanex.acountry.GameTest;
import com.ralvanex.acountry.advertising.statistics.AdxTrackingStatistics;
import com.ralvanex.engine.Engine;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

public class AdvertisingKeysTest extends GameTest
{
	/**
	 * Engine.settings is shared static state, so the keys these tests set are removed after each
	 * one.
	 */
	@After
	public void forgetKeys()
	{
		for (String key : new String[] {"ads.Test.init", "ads.Test.revenue", "ads.Test.a#b#c", "ads.Test.a#b#c#shop", "ads.Test.shop"})
			Engine.settings.remove(key);
	}

	/**
	 * Builds statistics parameters from three subtypes and an event category.
	 */
	private static HashMap<String, String> event(String subtype1, String subtype2, String subtype3, String category)
	{
		HashMap<String, String> params = new HashMap<>();
		params.put(StatisticsService.PARAM_SUBTYPE_1, subtype1);
		params.put(StatisticsService.PARAM_SUBTYPE_2, subtype2);
		params.put(StatisticsService.PARAM_SUBTYPE_3, subtype3);
		params.put(StatisticsService.PARAM_EVENT, category);
		return params;
	}

	@Test
	public void keysSplitIntoTwoAndEnabledNeedsTheFirst() throws Exception
	{
		launch();
		// Only the first two whitespace-separated words become keys; "third" is ignored.
		Engine.settings.setProperty("ads.Test.init", "first second third");
		Engine.settings.setProperty("ads.Test.revenue", "enabled");
		AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys("Test");
		assertEquals("first", keys.key_0);
		assertEquals("second", keys.key_1);
		// Only the value "enabled" counts; any other value, or a missing setting, gives false.
		assertTrue(AdvertisingKeys.hasEnabled("Test", "revenue"));
		assertFalse(AdvertisingKeys.hasEnabled("Test", "init"));
		assertFalse(AdvertisingKeys.hasEnabled("Test", "missing"));
		assertNull(AdvertisingKeys.getStaticKeys("Test"));

		Engine.settings.setProperty("ads.Test.init", "only");
		// With a single word, the second key is an empty string, not null.
		assertEquals("", AdvertisingKeys.getKeys("Test").key_1);
		try {
			// A network with no settings yields empty keys, which verifyKeys rejects with
			// EmptyKeysException.
			AdvertisingKeys.verifyKeys(AdvertisingKeys.getKeys("Nobody"));
			throw new AssertionError("empty keys passed");
		} catch (AdvertisingKeys.EmptyKeysException expected) {
		}
	}

	@Test
	public void customEventNamesAreFoundWithTheLabelFirstThenTheCategory()
	{
		launch();
		StatisticsService service = new AdxTrackingStatistics(null);
		Engine.settings.setProperty("ads.Test.a#b#c", "WithLabel");
		// The key without the category, "a#b#c", is tried first.
		assertEquals("WithLabel", service.parseCustomEvent("Test", event("a", "b", "c", "shop")));

		Engine.settings.remove("ads.Test.a#b#c");
		// Once that key is gone, "a#b#c#shop" is found.
		Engine.settings.setProperty("ads.Test.a#b#c#shop", "WithCategory");
		assertEquals("WithCategory", service.parseCustomEvent("Test", event("a", "b", "c", "shop")));

		Engine.settings.setProperty("ads.Test.shop", "CategoryOnly");
		// With every subtype empty, the category key alone, "ads.Test.shop", is used.
		assertEquals("CategoryOnly", service.parseCustomEvent("Test", event("", "", "", "shop")));
		// A non-empty subtype without a matching key gives null instead of falling back to the
		// category alone.
		assertNull(service.parseCustomEvent("Test", event("x", "", "", "shop")));
		// With only the second subtype set, the action is "#b": the separator before it stays, and
		// no trailing one is added for the empty third.
		assertEquals("#b", service.getCustomAction(event("", "b", "", "")));
	}
}
