/*
 * Starts AppsFlyer tracking each time the activity starts, using the first key stored under the
 * "AppsFlyer" name in AdvertisingKeys.
 */
package com.ralvanex.acountry.advertising.services;

import com.appsflyer.AppsFlyerLib;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

public class AppsFlyerService extends AdvertisingService {

    private static final String SERVICE_NAME = "AppsFlyer";
    
    public AppsFlyerService(final ACountry country) {
        super(country, SERVICE_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception from the key lookup, verifyKeys or the SDK is caught and logged. onStart
        // then returns normally and tracking is not sent for that start.
        try {
            final AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            AppsFlyerLib.setAppsFlyerKey(keys.key_0);
            AppsFlyerLib.sendTracking(country);
        } catch (final Exception ex) {
            Logger.error("[AppsFlyer] onStart: exception " + ex.toString()); 
        }
    }

}
