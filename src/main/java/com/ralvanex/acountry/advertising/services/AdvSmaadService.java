/*
 * Starts the AdvSmaad SDK on each onStart. A new AdvSmaad instance is built for the country,
 * checking is switched on and doConvNetwork is called. Any exception is logged.
 */
package com.ralvanex.acountry.advertising.services;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingService;

import jp.gmotech.smaad.AdvSmaad;

public class AdvSmaadService extends AdvertisingService {
	private static final String SERVICE_NAME = "AdvSmaad";

	private AdvSmaad advSmaad = null;
	
	//-------------------------------------------------------------------------
	// constructors
	//-------------------------------------------------------------------------
	
	public AdvSmaadService(ACountry country) {
		super(country, SERVICE_NAME);
	}
	
	//-------------------------------------------------------------------------
	// service functions
	//-------------------------------------------------------------------------
	
	@Override
	public void onStart(long flags) {
		super.onStart(flags);
		
		try {
			// A new instance is created on every onStart, replacing the one from any earlier
			// start.
			advSmaad = new AdvSmaad(country);
			
			advSmaad.setCheck(true);
			advSmaad.checkMobileIdentity = true;
			advSmaad.doConvNetwork();
		} catch(Exception e) {
			Logger.error("[" + SERVICE_NAME + "] onStart: exception " + e.toString());
		}
	}

}
