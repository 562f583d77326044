/*
 * Reports an app start to the AppDriver tracker. onStart runs the base start logic, fetches and
 * checks the keys stored under "AppDriver", and passes key_0 as an integer and key_1 to
 * AppDriverTracker.requestAppDriver. Any failure is logged and swallowed, so startup continues.
 */
package com.ralvanex.acountry.advertising.services;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

import net.adways.appdriver.sdk.AppDriverTracker;

public class AppDriverService extends AdvertisingService {

    private static final String SERVICE_NAME = "AppDriver";

    public AppDriverService( ACountry _country ) {
        super( _country,SERVICE_NAME);
    }

    @Override
    public void onStart(long kontagentUserID) {
        super.onStart(kontagentUserID);

        try {
            AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            // Integer.valueOf throws NumberFormatException when key_0 is not a decimal integer;
            // the catch below turns that into a log line.
            AppDriverTracker.requestAppDriver(country,Integer.valueOf(keys.key_0),keys.key_1,1);
        } catch ( Exception ex ) {
            Logger.error("[" + SERVICE_NAME + "] onStart: exception " + ex.toString());
        }
    }

}
