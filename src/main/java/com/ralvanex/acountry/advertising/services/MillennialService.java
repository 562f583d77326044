/*
 * Reports a conversion to Millennial Media when the app starts. onStart runs the base logic, looks
 * up and verifies the keys stored under "MMAdvertiser", and passes key_0 as the goal id to
 * MMBrandedSDK.reportConversionWithGoalId; failures are logged and swallowed.
 */
package com.ralvanex.acountry.advertising.services;

import com.millennialmedia.android.MMBrandedSDK;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

public class MillennialService extends AdvertisingService {

    /**
     * Both the key lookup and the log tag use this name, which differs from the class name.
     */
    private static final String SERVICE_NAME = "MMAdvertiser";

    public MillennialService( ACountry _country ) {
        super( _country,SERVICE_NAME);
    }

    @Override
    public void onStart(long kontagentUserID) {
        super.onStart(kontagentUserID);

        try {
            AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            MMBrandedSDK.reportConversionWithGoalId(country,keys.key_0);
        } catch ( Exception ex ) {
            Logger.error("[" + SERVICE_NAME + "] onStart: exception " + ex.toString());
        }
    }


}
