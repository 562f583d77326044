/*
 * Initialises Fiksu tracking on each start, using the application object rather than the activity.
 * No keys are read from AdvertisingKeys.
 */
package com.ralvanex.acountry.advertising.services;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingService;

public class FiksuService extends AdvertisingService {

    private static final String SERVICE_NAME = "Fiksu";
    
    public FiksuService(final ACountry country) {
        super(country, SERVICE_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any Exception thrown here is logged and swallowed, so onStart returns normally.
            FiksuTrackingManager.initialize(country.getApplication());
        } catch (final Exception ex) {
            Logger.error("[Fiksu] onStart: exception " + ex.toString()); 
        }
    }

}
