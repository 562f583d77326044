/*
 * Initialises GrowMobile once in onCreate with two stored keys, and reports an app open on every
 * start. onStart relies on onCreate having initialised the SDK first.
 */
package com.ralvanex.acountry.advertising.services;

import com.growmobile.GrowMobileSDK;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

public class GrowMobileService extends AdvertisingService {

    private static final String SERVICE_NAME = "GrowMobile";
    
    public GrowMobileService(final ACountry country) {
        super(country, SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Logging is turned off before the keys are read, so it stays off even when the key
            // lookup fails.
            GrowMobileSDK.enableLogging(false);
            final AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            GrowMobileSDK.initialize(country, keys.key_0, keys.key_1);
        } catch (final Exception ex) {
            Logger.error("[GrowMobile] onCreate: exception " + ex.toString()); 
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // If initialisation in onCreate failed, anything reportOpen throws is caught and
            // logged here.
            GrowMobileSDK.reportOpen();
        } catch (final Exception ex) {
            Logger.error("[GrowMobile] onStart: exception " + ex.toString()); 
        }
    }
    
}
