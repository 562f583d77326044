/*
 * Forwards in-app purchase revenue to the AppsFlyer SDK as an "IAP" event, but only when
 * AdvertisingKeys reports revenue tracking as enabled for this service.
 */
package com.ralvanex.acountry.advertising.statistics;

import com.appsflyer.AppsFlyerLib;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;

import java.util.HashMap;

public class AppsflyerStatistics extends StatisticsService {
	public static final String SERVICE_NAME		= "AppsFlyer";

	public AppsflyerStatistics(ACountry country) {
		super(country, SERVICE_NAME);
	}

	@Override
	public boolean sendRevenueTracking(String userID, HashMap<String,String> customData) {
		try {
			if (!AdvertisingKeys.hasEnabled(SERVICE_NAME, REVENUE_KEY))
				return false;

			// The price goes through as the raw string from customData and is never parsed, so no
			// number format is checked here.
			final String price = customData.get("price");
			AppsFlyerLib.sendTrackingWithEvent(country, "IAP", price);
			Logger.verbose("[appsflyer] sendRevenueTracking done");

			return true;
		} catch (Exception ex) {
			Logger.verbose("[appsflyer] sendRevenueTracking exception: " + ex.toString());
			return false;
		}
	}

}
