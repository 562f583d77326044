/*
 * Sends purchases and selected game events to AdX through AdXConnect.getAdXConnectEventInstance. A
 * revenue report, when enabled for "AdxTracking", emits two events, Sale and SaleCent, each
 * carrying the raw price string. Custom events are mapped by parseCustomEvent and get a value
 * string chosen by event type before being sent. Each method returns true only after the SDK call
 * returns.
 */
package com.ralvanex.acountry.advertising.statistics;

import com.AdX.tag.AdXConnect;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;

import java.util.HashMap;

public class AdxTrackingStatistics extends StatisticsService {

    public static final String SERVICE_NAME = "AdxTracking";

    public AdxTrackingStatistics( ACountry _country ) {
        super( _country,SERVICE_NAME );
    }

    @Override
    public boolean sendRevenueTracking( String userID, HashMap<String, String> params ) {
        boolean result = false;
        try {
            if( AdvertisingKeys.hasEnabled(SERVICE_NAME, REVENUE_KEY) ) {
                final String price = params.get("price");
                // The price string is passed unconverted in two argument slots of both events; no
                // division by 100 happens here.
                AdXConnect.getAdXConnectEventInstance( country, "Sale", price, "USD", price );
                AdXConnect.getAdXConnectEventInstance(country, "SaleCent", price,"USD",price);
                result = true;
                Logger.verbose("[AdxTrackingStatistics] sendRevenueTracking done");
            }
        } catch (Throwable e) {
            Logger.verbose("[AdxTrackingStatistics] sendRevenueTracking exception: " + e.toString());
            result = false;
        }
        return result;
    }

    @Override
    public boolean sendCustomEvent( String user_id, HashMap<String,String> params ) {
        boolean result = false;
        try{
            final String app_set_key_event = parseCustomEvent( SERVICE_NAME, params );
            if( app_set_key_event != null ) {
                // Events other than TutorFinish and LevelUp are sent with an empty value.
                String val_param = "";
                if( app_set_key_event.compareTo( "TutorFinish" ) == 0 ) {
                    final String label = getCustomLabel( params );
                    // A tutorial finished with label "force" reports "0"; any other label reports
                    // "1".
                    if( label.compareTo( "force" ) == 0 ) {
                        val_param = "0";
                    } else {
                        val_param = "1";
                    }
                } else if( app_set_key_event.compareTo( "LevelUp" ) == 0 ) {
                    final String category = getCustomCategory(params);
                    // The level number comes from the category, e.g. "level_7" gives "7"; a
                    // shorter category throws and the method returns false.
                    val_param = category.substring("level_".length());
                }
                AdXConnect.getAdXConnectEventInstance(country, app_set_key_event, "", "", val_param);

                Logger.verbose( "[AdxTrackingStatistics] sendCustomEvent done");
                result = true;
            }
        } catch( Exception e ) {
            Logger.error("[AdxTrackingStatistics] sendCustomEvent exception: " + e.toString());
        }
        return result;
    }
}
