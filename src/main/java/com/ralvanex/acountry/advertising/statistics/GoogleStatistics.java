/*
 * Reports game events and purchases to the legacy Google Analytics tracker. init obtains the
 * tracker singleton and starts a session with kontagentAppId as the account id; deinit stops it.
 * Both send methods return false without doing anything until init has stored the tracker, and
 * revenue is also gated on the GoogleAnalytics revenue key. Custom events map to category, action,
 * label and integer value, and revenue becomes one transaction with one item.
 */
package com.ralvanex.acountry.advertising.statistics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;

import java.util.HashMap;

public class GoogleStatistics extends StatisticsService {

    public static final String SERVICE_NAME = "GoogleAnalytics";
    /**
     * Null until init reaches getInstance; the null checks in the other methods rely on this.
     */
    private GoogleAnalyticsTracker tracker = null;

    public GoogleStatistics( ACountry _country ) {
        super(  _country ,SERVICE_NAME);
    }

    @Override
    public boolean init(String kontagentAppId, String userId, boolean useTestServer, long kontagentUserID, boolean debug) {
        boolean result = true;

        // An empty id is only logged; the session is still started with it, and init can still
        // return true.
        if( kontagentAppId.length() == 0 ) {
            Logger.error("[gan] unable to start session with empty kontagentAppId");
        }

        {
            Logger.info("[gan] start session with kontagentAppId: " + kontagentAppId);
        }

        try {
            tracker = GoogleAnalyticsTracker.getInstance();
            // country is passed as the context for the session.
            tracker.startNewSession( kontagentAppId , country );
        } catch( Exception e ) {
            Logger.error("[gan] unable to start session" );
            result = false;
        }

        return result;
    }

    @Override
    public void deinit() {
        // Nothing to stop if init never obtained the tracker.
        if( tracker == null ) {
            return;
        }
        try {
            tracker.stopSession();
        } catch( Exception e ) {
            Logger.error("[gan] unable to stop sesion" );
        }
    }

    @Override
    public boolean sendCustomEvent( String user_id, HashMap<String,String> params ) {
        boolean result = false;
        if( tracker == null ) {
            return result;
        }
        try{
            final String subtype_1 = params.get("subtype_1");
            final String subtype_2 = params.get("subtype_2");
            String action = "";
            final String category = getCustomCategory(params);
            final String label = getCustomLabel(params);

            // The action is built from the subtypes: "shop" and "buy" give "shop_buy", only
            // subtype_2 "buy" gives "_buy", and neither gives an empty action.
            if ( ( subtype_1 != null ) && ( subtype_1.length() != 0 ) ) {
                action = subtype_1;
            }

            if ( ( subtype_2 != null ) && ( subtype_2.length() != 0 ) ) {
                action += "_";
                action += subtype_2;
            }

            final String amount = params.get( "value" );
            // The value must be an integer string; a missing or non-numeric value throws, is
            // logged, and the event is not sent.
            final int value = Integer.parseInt( amount );

            tracker.trackEvent( category, action, label, value );

            Logger.verbose("[gan] sendCustomEvent done");
            result = true;
        } catch( Exception e ) {
            Logger.verbose("[gan] sendCustomEvent exception: " + e.toString());
        }
        return result;
    }

    @Override
    public boolean sendRevenueTracking( String userID, HashMap<String, String> params ) {
        boolean result = false;
        if( tracker == null ) {
            return result;
        }
        if( !AdvertisingKeys.hasEnabled( SERVICE_NAME, REVENUE_KEY ) ) {
            return result;
        }
        try {
            // The transaction and its item share this empty order id, which ties the item to the
            // transaction.
            final String orderId = "";
            final String trasation_type = params.get( "transaction_type" );
            final String product_id = params.get( "product_id" );
            final String price = params.get( "price" );
            // Unlike the other services the price is used as is, with no division by 100.
            final float value = Float.parseFloat( price );

            // The product id goes into the store-name field; tax and shipping are zero.
            tracker.addTransaction(
                    new Transaction.Builder(  orderId , value )
                            .setStoreName( product_id )
                            .setTotalTax( 0 )
                            .setShippingCost( 0 )
                            .build()
            );

            // One item at the full price, with quantity 1 and transaction_type as its category.
            tracker.addItem(
                new Item.Builder( orderId, product_id, value, 1 )
                        .setItemName( product_id )
                        .setItemCategory( trasation_type )
                        .build()
            );

            // The transaction and item queued by the two add calls are sent together here.
            tracker.trackTransactions();

            Logger.verbose("[gan] sendRevenueTracking done");
            result = true;
        } catch (Exception e) {
            Logger.verbose("[gan] sendRevenueTracking exception: " + e.toString());
        }
        return result;
    }
}
