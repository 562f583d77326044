/*
 * Pairs a Flurry session with the activity's started period. onStart opens a session with the
 * first "FlurryAnalytics" key, and onStop ends it; both pass the activity.
 */
package com.ralvanex.acountry.advertising.services;

import com.flurry.android.FlurryAgent;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

public class FlurryService extends AdvertisingService {

    private static final String SERVICE_NAME = "FlurryAnalytics";
    
    public FlurryService(final ACountry country) {
        super(country, SERVICE_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the key lookup or verification fails, the failure is logged and no session is opened.
        // onStop still calls onEndSession.
        try {
            final AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            FlurryAgent.onStartSession(country, keys.key_0);
        } catch (final Exception ex) {
            Logger.error("[FlurryAnalytics] onStart: exception " + ex.toString()); 
        }
    }
    
    @Override
    public void onStop() {
        try {
            FlurryAgent.onEndSession(country);
        } catch (final Exception ex) {
            Logger.error("[FlurryAnalytics] onStop: exception " + ex.toString()); 
        }
    }
    
}
