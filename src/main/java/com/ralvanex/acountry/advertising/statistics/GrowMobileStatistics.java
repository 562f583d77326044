/*
 * Reports purchases and selected custom events to the GrowMobile SDK. Revenue is sent in USD as a
 * parsed float. Custom events pass through the base class's parseCustomEvent and get a label built
 * from the params. Each method catches any exception and returns false, so callers see a boolean
 * and never a throw.
 */
package com.ralvanex.acountry.advertising.statistics;

import com.growmobile.GrowMobileSDK;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;

import java.util.HashMap;

public class GrowMobileStatistics extends StatisticsService {
	public static final String SERVICE_NAME		= "GrowMobile";

	public GrowMobileStatistics(ACountry country) {
		super(country, SERVICE_NAME);
	}

	@Override
	public boolean sendRevenueTracking(String userID, HashMap<String, String> customData) {
		try {
			if (!AdvertisingKeys.hasEnabled(SERVICE_NAME, REVENUE_KEY))
				return false;
			// A missing "price" throws NullPointerException and a non-numeric one throws
			// NumberFormatException, and the catch below turns both into false; "0.99" becomes
			// 0.99f.
			final float price = Float.parseFloat(customData.get("price"));
			GrowMobileSDK.reportInAppPurchase("USD", price);
			Logger.verbose("[" + SERVICE_NAME + "] sendRevenueTracking done");
			return true;
		} catch (Exception ex) {
			Logger.verbose("[" + SERVICE_NAME + "] unable to sendRevenueTracking: " + ex.toString());
			return false;
		}
	}

	@Override
	public boolean sendCustomEvent(String userId, HashMap<String, String> params) {
		try {
			// A null event name from parseCustomEvent ends the call with false before anything is
			// sent.
			final String event = parseCustomEvent(SERVICE_NAME, params);
			if (event == null)
				return false;

			String label = "";
			// TutorFinish gets label "0" when the custom label is "force" and "1" for any other
			// label.
			if (event.compareTo("TutorFinish") == 0) {
				if (getCustomLabel(params).compareTo("force") == 0)
					label = "0";
				else
					label = "1";
			} else if (event.compareTo("LevelUp") == 0) {
				// Drops the first six characters, the length of "level_", so category "level_12"
				// gives label "12"; a category shorter than six characters throws
				// StringIndexOutOfBoundsException, which is caught below.
				label = getCustomCategory(params).substring("level_".length());
			}
	
			// An empty label becomes "default". This covers events other than TutorFinish and
			// LevelUp, and a category that is exactly "level_".
			if (label.length() == 0)
				label = "default";

			GrowMobileSDK.reportAction(event, label);
			Logger.verbose("[" + SERVICE_NAME + "] sendCustomEvent done");
			return true;
		} catch (Exception ex) {
			Logger.verbose("[" + SERVICE_NAME + "] sendCustomEvent exception: " + ex.toString());
			return false;
		}
	}
}
