/*
 * Forwards analytics calls to the statistics services that the game reports as available. Unlike
 * Advertising, nothing is registered at construction. init builds and filters the services, then
 * calls init on each with the same arguments; deinit calls deinit on each and empties the list.
 * Every send method forwards to all registered services and ignores their boolean results, so
 * before init or after deinit these methods do nothing.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.statistics.AdjustStatistics;
import com.ralvanex.acountry.advertising.statistics.AdxTrackingStatistics;
import com.ralvanex.acountry.advertising.statistics.FacebookStatistics;
import com.ralvanex.acountry.advertising.statistics.GoogleStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Statistics {

	private ACountry country = null;
	private GameMain game = null;
	private List<StatisticsService> listServices = new ArrayList<StatisticsService>();
	
	//-------------------------------------------------------------------------
	// constructor
	//-------------------------------------------------------------------------
	
    public Statistics(ACountry country, GameMain game) {
    	this.country = country;
    	this.game = game;
    }
	
    //-------------------------------------------------------------------------
	// service functions
	//-------------------------------------------------------------------------
    
    public void initializeServices() {
		// Each call constructs new service instances, so calling this again without deinit in
		// between registers a second instance of every available service.
		Logger.info("[Statistics] initialize services");
		
		addServise(new AdxTrackingStatistics(country));	// AdxTracking
		addServise(new AdjustStatistics(country));		// Adjust
		addServise(new FacebookStatistics(country));	// Facebook
		addServise(new GoogleStatistics(country));	// GoogleAnalytics
	}
    
    public boolean addServise(StatisticsService service) {
		boolean rv = false;
		
		// Availability is checked through the same GameMain method that Advertising uses, keyed by
		// the service's name.
		if(game.isAdvertisingServiceAvailable(service.getName())) {
			listServices.add(service);
			Logger.info("[Statistics] service '" + service.getName() + "' is loaded");
			rv = true;			
		}
		
		return rv;
	}
    
    public void init(String kontagentAppId, String userId, boolean useTestServer, long sessionId, boolean isDevConfig) {
    	// Registration happens here rather than in the constructor, so the service set reflects
    	// availability at init time. Every registered service gets the same app id, user id,
    	// server choice, session and config arguments.
    	initializeServices();
    	for(StatisticsService service : listServices) {
			service.init(kontagentAppId, userId, useTestServer, sessionId, isDevConfig);
		}
    }
    
    public void deinit() {
    	for(StatisticsService service : listServices) {
			service.deinit();
		}
    	// Clearing lets a later init start from an empty list instead of adding to the old
    	// instances.
    	listServices.clear();
    }
    
    public void sendAppAdded(String playerId) {
    	for(StatisticsService service : listServices) {
			service.sendAppAdded(playerId);
		}	
    }
    
    public void sendUserInfo(String playerId, HashMap<String, String> params) {
    	for(StatisticsService service : listServices) {
			service.sendUserInfo(playerId, params);
		}	
    }
    
    public void sendCustomEvent(String playerId, HashMap<String, String> params) {
    	for(StatisticsService service : listServices) {
			service.sendCustomEvent(playerId, params);
		}	
    }
    
    public void sendInviteInfo(String playerId, HashMap<String, String> params) {
    	for(StatisticsService service : listServices) {
			service.sendInviteInfo(playerId, params);
		}	
    }
    
    public void sendRevenueTracking(String playerId, HashMap<String, String> params) {
    	for(StatisticsService service : listServices) {
			service.sendRevenueTracking(playerId, params);
		}	
    }
    
    public void sendDeviceInfo(HashMap<String, String> params) {
    	for(StatisticsService service : listServices) {
			service.sendDeviceInfo(params);
		}	
    }
}
