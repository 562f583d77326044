/*
 * Connects to Tapjoy on each start with two stored keys. It handles one named action, "offerwall",
 * which reconnects, sets the user id and shows the offer wall. doAction returns true only when the
 * wall was shown, and false for any other action, a missing user_id or an exception.
 */
package com.ralvanex.acountry.advertising.services;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;
import com.tapjoy.TapjoyConnect;

import java.util.HashMap;

public class TapJoyService extends AdvertisingService {
    
    private static final String SERVICE_NAME = "TapjoyConnect";
    private static final String OFFERWALL_ACTION = "offerwall";
    
    public TapJoyService(final ACountry country) {
        super(country, SERVICE_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            TapjoyConnect.requestTapjoyConnect(country, keys.key_0, keys.key_1);
        } catch (final Exception ex) {
            Logger.error("[TapJoyService] onStart: exception " + ex.toString()); 
        }
    }
    
    @Override
    public boolean doAction(final String action, final HashMap<String, String> params) {
        try {
            // compareTo(...) == 0 is an exact, case-sensitive match. A null action throws
            // NullPointerException, which is caught and logged before false is returned.
            if(action.compareTo(OFFERWALL_ACTION) == 0) {
                final AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
                AdvertisingKeys.verifyKeys(keys);
                // Connects again before using the shared instance, so this path does not rely on
                // the connection made in onStart.
                TapjoyConnect.requestTapjoyConnect(country, keys.key_0, keys.key_1);
                final String user_id = params.get("user_id");
                // Without a user_id parameter the wall is not shown and the method returns false.
                // For example, params {"user_id":"42"} sets the user id to "42", shows the offers
                // and returns true.
                if (user_id != null) {
                    TapjoyConnect.getTapjoyConnectInstance().setUserID(user_id);
                    TapjoyConnect.getTapjoyConnectInstance().showOffers();
                    return true;
                }
            }
        } catch (final Exception ex) {
            Logger.error("[TapJoyService] doAction(" + action + "): exception " + ex.toString()); 
        }
        return false;
    }
    
}
