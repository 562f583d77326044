/*
 * Wraps an InMobi ad-tracker session around the app's lifetime. onStart checks the "InMOBI" keys,
 * starts a session with key_0 and reports the goal_app_start goal, and onStop ends that session.
 * Both sides use the shared IMAdTracker singleton, so onStop is meant to follow onStart.
 * Exceptions on either side are logged, not rethrown.
 */
package com.ralvanex.acountry.advertising.services;

import com.inmobi.adtracker.androidsdk.IMAdTracker;
import com.inmobi.adtracker.androidsdk.IMAdTrackerUtil;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

public class InMobiService extends AdvertisingService {

    private static final String SERVICE_NAME = "InMOBI";

    public InMobiService( ACountry _country ) {
        super( _country, SERVICE_NAME );
    }

    @Override
    public void onStart(long kontagentUserID) {
        super.onStart(kontagentUserID);
        try {
            AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            // Verbose SDK logging is switched on at every start, before the session opens.
            IMAdTrackerUtil.setLogLevel(IMAdTrackerUtil.LOG_LEVEL.VERBOSE);
            IMAdTracker.getInstance().startSession(country, keys.key_0);
            // The goal is reported on the same singleton right after startSession, inside the
            // session just opened.
            IMAdTracker.getInstance().reportGoal("goal_app_start");
        } catch ( Exception ex ) {
            Logger.error("[InMobiService] onStart: exception " + ex.toString());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Called even if onStart failed before a session was started; anything it throws is
            // logged below.
            IMAdTracker.getInstance().stopSession();
        } catch ( Exception ex ) {
            Logger.error("[InMobiService] onStop: exception " + ex.toString());
        }
    }
}
