/*
 * Sends an install event to the LINE Free Coins tracker on start. Unlike the key-based services it
 * reads no AdvertisingKeys: it enables SDK logging, starts the tracker with country, then sends
 * the event through the tracker instance, logging any exception.
 */
package com.ralvanex.acountry.advertising.services;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingService;

import jp.naver.line.freecoins.sdk.LineTracker;

public class LineFreeCoinsService extends AdvertisingService {

    private static final String SERVICE_NAME = "LineFreeCoins";

    public LineFreeCoinsService( ACountry _country ) {
        super( _country, SERVICE_NAME );
    }

    @Override
    public void onStart(long kontagentUserID) {
        super.onStart(kontagentUserID);
        try {
            // SDK logging is turned on at every start.
            LineTracker.showLog(true);
            LineTracker.startTracker(country);
            LineTracker.getInstance().sendInstallEvent();
        } catch ( Exception ex ) {
            Logger.error("[" + SERVICE_NAME + "] onStart: exception " + ex.toString());
        }
    }
}
