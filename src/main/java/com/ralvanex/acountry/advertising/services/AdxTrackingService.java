/*
 * Initializes the AdXConnect tracker on each onStart with the application object and fixed
 * arguments.
 */
package com.ralvanex.acountry.advertising.services;

import com.AdX.tag.AdXConnect;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingService;

public class AdxTrackingService extends AdvertisingService {
	private static final String SERVICE_NAME = "AdxTracking";

	public AdxTrackingService(ACountry country) {
		super(country, SERVICE_NAME);
	}
	
	@Override
	public void onStart(long flags) {
		super.onStart(flags);
		try {
			AdXConnect.getAdXConnectInstance(country.getApplication(), false, 2);
		}
		catch(Throwable e) {
			Logger.error("[" + SERVICE_NAME + "] onStart: exception " + e.toString());
		}
	}

}
