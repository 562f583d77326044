/*
 * Registers an install with Facebook when the app starts. After the base onStart, the keys stored
 * under "Facebook" are fetched and checked, and key_0 is passed with country to
 * FacebookDelegate.trackInstall. Errors are only logged.
 */
package com.ralvanex.acountry.advertising.services;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;
import com.ralvanex.acountry.socnetapi.FacebookDelegate;

public class FacebookService extends AdvertisingService {

    private static final String SERVICE_NAME = "Facebook";

    public FacebookService( ACountry _country ) {
        super( _country,SERVICE_NAME);
    }

    @Override
    public void onStart(long kontagentUserID) {
        super.onStart(kontagentUserID);

        try {
            AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            // Only key_0 of the entry is read here.
            FacebookDelegate.trackInstall( country, keys.key_0 );
        } catch ( Exception ex ) {
            Logger.error("[" + SERVICE_NAME + "] onStart: exception " + ex.toString());
        }
    }

}
