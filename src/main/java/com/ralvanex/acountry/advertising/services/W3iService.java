/*
 * Reports an app run to W3i on each start, passing the first "W3i" key as an integer.
 */
package com.ralvanex.acountry.advertising.services;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;
import com.w3i.advertiser.W3iConnect;

public class W3iService extends AdvertisingService {

    private static final String SERVICE_NAME = "W3i";
    
    public W3iService(final ACountry country) {
        super(country, SERVICE_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            // The key must parse as an int. For example, "1234" passes 1234 to appWasRun, while a
            // non-numeric key throws NumberFormatException, which the catch below logs.
            final int value = Integer.parseInt(keys.key_0);
            // A new W3iConnect is built on every start instead of being kept in a field.
            new W3iConnect(country, true).appWasRun(value);
        } catch (final Exception ex) {
            Logger.error("[W3i] onStart: exception " + ex.toString()); 
        }
    }

}
