/*
 * Binds the Chartboost SDK singleton to the activity lifecycle. onCreate fetches the singleton and
 * initialises it with the two stored keys. onStart starts a session and shows an interstitial, and
 * onStop and onDestroy forward to the SDK. The chartboost field is shared state that is set only
 * in onCreate, so onCreate must run before the other callbacks.
 */
package com.ralvanex.acountry.advertising.services;

import com.chartboost.sdk.Chartboost;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

public class ChartboostService extends AdvertisingService {

    private static final String SERVICE_NAME = "Chartboost";
    /**
     * Stays null until onCreate gets the singleton. A later callback on a null field throws
     * NullPointerException, which that callback's catch block logs.
     */
    private Chartboost chartboost = null;
    
    public ChartboostService(final ACountry country) {
        super(country, SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            final AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            chartboost = Chartboost.sharedChartboost();
            chartboost.onCreate(country, keys.key_0, keys.key_1, null);
        } catch (final Exception ex) {
            Logger.error("[Chartboost] onCreate: exception " + ex.toString()); 
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        try {
            chartboost.onStart(country);
            // A new session is started and an interstitial is requested on every call to onStart,
            // not only the first one.
            chartboost.startSession();
            chartboost.showInterstitial();
        } catch (final Exception ex) {
            Logger.error("[Chartboost] onStart: exception " + ex.toString()); 
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        try {
            chartboost.onStop(country);
        } catch (final Exception ex) {
            Logger.error("[Chartboost] onStop: exception " + ex.toString()); 
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            chartboost.onDestroy(country);
        } catch (final Exception ex) {
            Logger.error("[Chartboost] onDestroy: exception " + ex.toString()); 
        }
    }
    
}
