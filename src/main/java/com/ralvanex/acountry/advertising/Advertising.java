/*
 * Keeps the advertising services that the game reports as available and forwards lifecycle calls
 * to them. The constructor builds each candidate service with the same ACountry. addServise keeps
 * a service only when GameMain.isAdvertisingServiceAvailable accepts its name, and the list keeps
 * registration order. start runs create and then onStart, and each service is filtered by
 * canHandleStartFlag in both steps; stop, pause, resume and destroy reach every registered
 * service. doAction routes a named action to one service.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.services.AdFonicService;
import com.ralvanex.acountry.advertising.services.AdjustService;
import com.ralvanex.acountry.advertising.services.AdsMobiService;
import com.ralvanex.acountry.advertising.services.AdvSmaadService;
import com.ralvanex.acountry.advertising.services.AdxTrackingService;
import com.ralvanex.acountry.advertising.services.AppDriverService;
import com.ralvanex.acountry.advertising.services.FacebookService;
import com.ralvanex.acountry.advertising.services.InMobiService;
import com.ralvanex.acountry.advertising.services.LineFreeCoinsService;
import com.ralvanex.acountry.advertising.services.MillennialService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Advertising {

	private ACountry country = null;
	/**
	 * Services accepted by addServise, in the order they were added; every lifecycle loop below
	 * visits them in this order.
	 */
	private List<AdvertisingService> listServices = new ArrayList<AdvertisingService>();
	
	//-------------------------------------------------------------------------
	// constructors
	//-------------------------------------------------------------------------

	public Advertising(ACountry country, GameMain game) {
		this.country = country;
		initializeServices(game);
	}
	
	//-------------------------------------------------------------------------
	// service functions
	//-------------------------------------------------------------------------

	private void initializeServices(GameMain game) {
		Logger.info("[Advertising] initialize services");

		// Each candidate is constructed before the availability check, so a rejected service's
		// constructor still runs.
		addServise(game, new InMobiService(country));					// inmobi
		addServise(game, new AdsMobiService(country));					// ads.mobi
		addServise(game, new AdFonicService(country));					// adfonic
		addServise(game, new MillennialService(country));				// Millennial Media
		addServise(game, new AdxTrackingService(country));				// AdxTracking
		addServise(game, new AppDriverService(country));				// AppDriver
		addServise(game, new FacebookService(country));				// Facebook
		addServise(game, new AdjustService(country));				// Adjust
		addServise(game, new AdvSmaadService(country));				// AdvSmaad
		addServise(game, new LineFreeCoinsService(country));		// LineFreeCoins
	}
	
	/**
	 * Keeps the service and returns true only when the game accepts its name; a rejected service
	 * is dropped and false is returned. Adding two services with the same name keeps both, and
	 * doAction would then reach only the first.
	 */
	public boolean addServise(GameMain game, AdvertisingService advService) {
		boolean rv = false;
		
		if (game.isAdvertisingServiceAvailable(advService.getName())) {
			listServices.add(advService);
			Logger.info("[android_ads] " + advService.getName() + " init success");
			rv = true;			
		}
		
		return rv;
	}	
	
	/**
	 * Every matching service receives onCreate before any service receives onStart, because create
	 * finishes its whole loop first.
	 */
	public void start(long flag) {
		create(flag);
		onStart(flag);
	}
	
	public void create(long flag) {
		Logger.info("[Advertising] create");
		for(AdvertisingService service : listServices) {
			// Each service decides from the flag (see StartAdsFlags) whether it takes part; one
			// that declines gets neither onCreate nor onStart for this start.
			if(service.canHandleStartFlag(flag)) {
				service.onCreate(flag);
			}
		}
	}
	
	public void onStart(long flag) {
		Logger.info("[Advertising] onStart");
		for(AdvertisingService service : listServices) {
			if(service.canHandleStartFlag(flag)) {
				service.onStart(flag);
			}
		}
	}
	
	public void onStop() {
		Logger.info("[Advertising] onStop");
		// Stop, pause, resume and destroy are not filtered by flag, so they also reach services
		// that declined the last start flag.
		for(AdvertisingService service : listServices) {
			service.onStop();
		}
	}
	
	public void onPause() {
		for(AdvertisingService service : listServices) {
			service.onPause();
		}
	}
	
	public void onResume() {
		for(AdvertisingService service : listServices) {
			service.onResume();
		}
	}
	
	public void onDestroy() {
		Logger.info("[Advertising] onDestroy");
		for(AdvertisingService service : listServices) {
			service.onDestroy();
		}
	}
	
	/**
	 * Sends the action to the first service whose name equals name exactly (a case-sensitive
	 * compareTo) and returns that service's result. Returns false when no registered service has
	 * that name, which includes any service that was not available at construction.
	 */
	public boolean doAction(String name, String action, HashMap<String, String> args) {
		boolean rv = false;

		for(AdvertisingService service : listServices) {
			if(name.compareTo(service.getName()) == 0) {
				rv = service.doAction(action, args);
				break;
			}
		}
		
		return rv;
	}
	
}
