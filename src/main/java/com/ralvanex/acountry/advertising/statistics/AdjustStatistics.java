/*
 * Forwards revenue and custom game events to Adjust. Revenue goes out only when the
 * "Adjust_android" entry has revenue enabled and a non-empty sale_revenue token; the price, given
 * in cents, is converted to dollars. Custom events are mapped to an Adjust event token through
 * parseCustomEvent, and getPartnerStats adds the level as a ui_level partner parameter for
 * level-ups. Both senders return true only once an event was handed to Adjust.trackEvent.
 */
package com.ralvanex.acountry.advertising.statistics;

import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;

import java.util.HashMap;

public class AdjustStatistics extends StatisticsService {

    /**
     * Appended to "Adjust" to form the key-store entry name; it is a mutable public static, so
     * changing it redirects every later lookup in both senders.
     */
    public static String PLATFORM_CODE = "_android";

    public static final String SERVICE_NAME = "Adjust";

    public AdjustStatistics(ACountry _country) {
        super(_country,SERVICE_NAME);
    }

    @Override
    public boolean sendRevenueTracking( String userID, HashMap<String, String> params ) {
        boolean result = false;
        try {
            if( AdvertisingKeys.hasEnabled("Adjust" + PLATFORM_CODE, REVENUE_KEY) ) {
                AdvertisingKeys.Entry app_key = AdvertisingKeys.getKeys("Adjust" + PLATFORM_CODE, "sale_revenue");
                AdvertisingKeys.verifyKeys(app_key);
                String app_set_key_sale = app_key.key_0;
                // An empty sale_revenue token skips sending and leaves the result false.
                if (!TextUtils.isEmpty(app_set_key_sale)) {
                    String price = params.get("price");
                    double price_doubleVal = Double.parseDouble(price);
                    // Price arrives as a cent string: "499" becomes 4.99 USD. A missing or
                    // non-numeric price throws, and the method returns false.
                    price_doubleVal = price_doubleVal / 100.0;

                    AdjustEvent adj_event = new AdjustEvent(app_set_key_sale);
                    adj_event.setRevenue( price_doubleVal , "USD");
                    Adjust.trackEvent(adj_event);
                    result = true;
                    Logger.verbose("[AdjustStatistics] sendRevenueTracking: " + price_doubleVal + " done");
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so even errors raised by the SDK end in a false result.
            Logger.verbose("[AdjustStatistics] sendRevenueTracking exception: " + e.toString());
            result = false;
        }
        return result;
    }

    @Override
    public boolean sendCustomEvent( String user_id, HashMap<String,String> params ) {
        boolean result = false;
        try {
            // A null token means nothing is sent and false is returned.
            String app_set_key_event = parseCustomEvent("Adjust" + PLATFORM_CODE, params );
            if( app_set_key_event != null ) {
                HashMap<String, String> partner_stats = getPartnerStats( params );
                AdjustEvent adj_event = new AdjustEvent(app_set_key_event);
                for (String key : partner_stats.keySet()) {
                    String value = partner_stats.get(key);
                    adj_event.addPartnerParameter(key, value);
                    Logger.info("[AdjustStatistics] added partner stat: " + key + "=" + value);
                }
                Adjust.trackEvent(adj_event);
                result = true;
            }
        } catch( Exception e ) {
            Logger.error("[AdjustStatistics] sendCustomEvent exception: " + e.toString());
        }
        return result;
    }

    /**
     * Builds extra partner parameters for an Adjust event. It re-parses the event under the
     * unsuffixed "Adjust" name, so ui_level is added only when that lookup yields exactly
     * "LevelUp". The level is the category after its "level_" prefix, e.g. "level_12" gives "12".
     * Otherwise the map comes back empty.
     */
    HashMap<String,String> getPartnerStats( final HashMap<String, String> params ) {
        HashMap<String,String> stats = new HashMap<String, String>();
        String app_set_key_event = parseCustomEvent("Adjust", params );
        if( app_set_key_event != null ) {
            String level = null;
            if( app_set_key_event.compareTo( "LevelUp" ) == 0 ) {
                String category = getCustomCategory( params );
                // A category shorter than "level_" or a null one throws here; sendCustomEvent
                // catches it and returns false.
                level = category.substring( "level_".length() );
            }
            // A category of exactly "level_" leaves an empty level, so nothing is added.
            if( level != null && level.length() != 0 )
                stats.put("ui_level",level);
        }
        return stats;
    }
}
