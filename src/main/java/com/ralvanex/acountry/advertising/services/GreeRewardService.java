/*
 * Sends a GREE Reward action on each start, built from two stored keys and the app's configured
 * URL scheme.
 */
package com.ralvanex.acountry.advertising.services;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

import net.gree.reward.sdk.GreeRewardAction;
import net.gree.reward.sdk.GreeRewardFactory;

public class GreeRewardService extends AdvertisingService {

    private static final String SERVICE_NAME = "GreeReward";
    
    public GreeRewardService(final ACountry country) {
        super(country, SERVICE_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(keys);
            // getActionInstance may return null. In that case nothing is sent and nothing is
            // logged.
            final GreeRewardAction action = GreeRewardFactory.getActionInstance(country);
            if (action != null) {
                final String scheme = GameConfig.getUrlScheme() + "://";
                action.sendAction(Integer.parseInt(keys.key_0), keys.key_1, 0, scheme);
            }
        } catch (final Exception ex) {
            Logger.error("[GreeReward] onStart: exception " + ex.toString()); 
        }
    }

}
