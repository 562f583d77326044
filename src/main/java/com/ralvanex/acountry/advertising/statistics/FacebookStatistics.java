/*
 * Logs app activation, purchases and three game milestones to Facebook App Events. The constructor
 * initialises the SDK, init picks the application id (key_1 in debug, key_0 otherwise) and
 * activates the app with it, and the send methods create a logger bound to that id for each event.
 * init therefore has to run before sending or deinit, since applicationId starts empty. Flushing
 * is set to explicit-only, so each send flushes itself.
 */
package com.ralvanex.acountry.advertising.statistics;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

public class FacebookStatistics extends StatisticsService {

    public static final String SERVICE_NAME = "Facebook";

    /**
     * Set by init and read by every logger and by deinit; stays empty until init reads the keys.
     */
    private String applicationId = "";

    public FacebookStatistics(ACountry _country) {
        super(_country,SERVICE_NAME);
        // Runs at construction, before init makes any other FacebookSdk call.
        FacebookSdk.sdkInitialize(country.getApplicationContext());
    }

    @Override
    public boolean init(String kontagentAppId, String userId, boolean useTestServer, long kontagentUserID, boolean debug) {
        boolean result = false;
        try {
            AdvertisingKeys.Entry app_key = AdvertisingKeys.getKeys(SERVICE_NAME);
            AdvertisingKeys.verifyKeys(app_key);

            // App-event logging is enabled in both modes; debug adds request, token, raw-response,
            // cache and Graph API diagnostics.
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

            if (debug) {
                // In debug, events are reported under key_1, a different application id from the
                // one used otherwise.
                applicationId = app_key.key_1;
                FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);

                FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);

            } else {
                applicationId = app_key.key_0;
            }

            AppEventsLogger.activateApp(country.getApplicationContext(),applicationId);
            // With EXPLICIT_ONLY the SDK holds events until flush is called, which is why each
            // send below flushes at once.
            AppEventsLogger.setFlushBehavior( AppEventsLogger.FlushBehavior.EXPLICIT_ONLY );

            result = true;
        } catch (Exception ex) {
            Logger.verbose("[FacebookStatistics] init exception: " + ex.toString());
            result = false;
        }
        return result;
    }

    @Override
    public void deinit() {
        try {
            // Uses the id chosen in init; the logging behaviours added there are cleared, so a
            // later init starts with none.
            AppEventsLogger.deactivateApp(country.getApplicationContext(),applicationId);
            FacebookSdk.clearLoggingBehaviors();
        } catch (Exception ex) {
            Logger.verbose("[FacebookStatistics] deinit exception: " + ex.toString());
        }
    }

    @Override
    public boolean sendRevenueTracking( String userID, HashMap<String, String> params ) {
        boolean result = false;
        try {
            if( AdvertisingKeys.hasEnabled(SERVICE_NAME, REVENUE_KEY) ) {
                final String price = params.get("price");
                // Price is in cents: "199" becomes 1.99. Passing it through Float.toString gives
                // BigDecimal the short decimal form "1.99" instead of the float's full binary
                // expansion.
                float value = (float)(Float.parseFloat(price) / 100.0);

                final String product_id = params.get("product_id");

                Bundle parameters = new Bundle();
                // The product id is sent as fb_content_type.
                parameters.putString("fb_content_type", product_id);

                // A new logger is made per call, bound to the id from init.
                AppEventsLogger logger = AppEventsLogger.newLogger( country.getApplicationContext(), applicationId );

                logger.logPurchase( new BigDecimal( Float.toString( value ) ) , Currency.getInstance("USD"), parameters );
                logger.flush();

                result = true;
                Logger.verbose("[FacebookStatistics] sendRevenueTracking done");
                Logger.verbose("[FacebookStatistics] logEvent: EVENT_NAME_PURCHASED");
            }
        } catch (Exception e) {
            Logger.verbose("[FacebookStatistics] sendRevenueTracking exception: " + e.toString());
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
                AppEventsLogger logger = AppEventsLogger.newLogger( country.getApplicationContext(), applicationId );
                Logger.verbose("[FacebookStatistics] sendCustomEvent done");

                if( app_set_key_event.compareTo( "LevelUp" ) == 0 ) {
                    final String category = getCustomCategory(params);
                    // The level is the category without its "level_" prefix, e.g. "level_5" gives
                    // "5"; a shorter category throws and the method returns false.
                    String level = category.substring("level_".length());

                    Bundle bl = new Bundle();
                    bl.putString("fb_level", level);

                    logger.logEvent("fb_mobile_level_achieved", bl);
                    logger.flush();
                    Logger.verbose("[FacebookStatistics] logEvent: EVENT_NAME_ACHIEVED_LEVEL");

                } else if( app_set_key_event.compareTo( "PayWindow" ) == 0 ) {
                    // Checkout is logged with a value of 0.0.
                    logger.logEvent("fb_mobile_initiated_checkout", 0.0);
                    logger.flush();
                    Logger.verbose("[FacebookStatistics] logEvent: EVENT_NAME_INITIATED_CHECKOUT");
                } else if( app_set_key_event.compareTo( "TutorFinish" ) == 0 ) {
                    logger.logEvent("fb_mobile_tutorial_completion");
                    logger.flush();
                    Logger.verbose("[FacebookStatistics] logEvent: EVENT_NAME_COMPLETED_TUTORIAL");
                }
                // Any other mapped event still yields true, although nothing was logged for it.
                result = true;
            }
        } catch( Exception e ) {
            Logger.verbose("[FacebookStatistics] sendCustomEvent exception: " + e.toString());
        }
        return result;
    }
}
