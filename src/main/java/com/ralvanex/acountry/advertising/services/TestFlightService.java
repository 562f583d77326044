/*
 * Starts TestFlight on each activity start with the application object and the first "TestFlight"
 * key.
 */
package com.ralvanex.acountry.advertising.services;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;
import com.testflightapp.lib.TestFlight;

public class TestFlightService extends AdvertisingService {

    private static final String SERVICE_NAME = "TestFlight";
    
    public TestFlightService(final ACountry country) {
        super(country, SERVICE_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            TestFlight.takeOff(country.getApplication(), keys.key_0);
        } catch (final Exception ex) {
            // This logs only the exception message, without its class name, and the message can be
            // null.
            Logger.error("[TestFlight] onStart: exception " + ex.getMessage()); 
        }
    }

}
