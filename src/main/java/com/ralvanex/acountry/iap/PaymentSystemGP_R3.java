/*
 * Connects the app's payment layer to an in-app billing helper: it sets up the helper, fetches
 * prices in batches, runs purchases and consumes owned items. After setup succeeds, the helper's
 * inventory is read. Each owned item goes to launchPurchaseVerification and is consumed only if
 * onPurchaseComplete accepts it. A purchase starts with launchPurchaseFlow, comes back through
 * onActivityResult to the helper, and reaches mPurchaseFinishedListener, which takes the same
 * verify-then-consume path. Price queries split the SKU list into batches, count the pending
 * batches and merge their details into three maps, which are handed on once the count reaches
 * zero.
 */
package com.ralvanex.acountry.iap;

import android.content.Intent;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSystemGP_R3 extends PaymentSystem 
{
	public PaymentSystemGP_R3 ( ACountry activity )
	{
		super(activity);
	}
	
	public static final int    RC_REQUEST                             = 9843603; // request code for the purchase flow
	/**
	 * Upper bound on SKUs per queryInventoryAsync call; QueryPrices splits longer lists, so 32
	 * SKUs become batches of 15, 15 and 2.
	 */
	static final int           MAX_SKUS_PER_REQUEST                   = 15;
	/**
	 * Number of price batches started and not yet answered; QueryPrices refuses to start while it
	 * is above zero, and onLoadPricesComplete delivers results only when it returns to zero.
	 */
	int                        m_load_prices_requests_count           = 0;
	/**
	 * The three maps are keyed by SKU and fill up across batches; for each SKU they hold the
	 * localized price text, the amount and the currency from the same SkuDetails entry.
	 */
	HashMap<String, String>    m_load_prices_result                   = new HashMap<String, String>();
	HashMap<String, String>    m_load_amounts_result                  = new HashMap<String, String>();
	HashMap<String, String>    m_load_currencies_result               = new HashMap<String, String>();
	
	
	@Override
	public boolean isQueryPricesSupported() 
	{
		// Price queries need a finished setup; a null helper, as after destroy, counts as
		// unsupported.
		return mHelper != null && mHelper.isSetupDone();
	}

	@Override
	public boolean goToPurchaseInstallPage() 
	{
		return true;
	}

	@Override
	public boolean QueryPrices(String[] skus) 
	{
		Logger.info( "[PS_GOOGLEPLAY_R"+getVersion()+"] Starting QueryPrices" );
		// A second call while batches are pending would mix its SKUs into the same maps and
		// counter, so it is rejected.
		if( m_load_prices_requests_count > 0 )
		{
			Logger.error( "[PS_GOOGLEPLAY_R"+getVersion()+"] QueryPrices already started" );
			return false;
		}
		
		try 
		{				
			int i = 0;
			while( i < skus.length )
			{
				// Takes at most MAX_SKUS_PER_REQUEST of the remaining SKUs; an empty array skips
				// the loop and returns true without any callback.
				final int count_to_add = Math.min( skus.length - i, MAX_SKUS_PER_REQUEST );
				final int last         = i+count_to_add;
				
				// The listener captures this list; it also tells onLoadPricesComplete which SKUs
				// this batch covered.
				final ArrayList<String> list_part = new ArrayList<String>();
				list_part.ensureCapacity( count_to_add );
				// This loop advances i itself, so the outer while resumes at the first SKU not yet
				// batched.
				for( ; i < last; ++i )
					list_part.add( skus[i] );
				
				// Incremented before the request is started, so each callback's decrement has a
				// matching increment.
				m_load_prices_requests_count++;
				
				mHelper.queryInventoryAsync(true, list_part,
						new IabHelper.QueryInventoryFinishedListener()
						{
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv) 
							{
								if( result.isSuccess() ) {
									Logger.info( "[PS_GOOGLEPLAY_R"+getVersion()+"] query prices in count: " + list_part.size() + " is complete" );
								} else {
									Logger.error( "[PS_GOOGLEPLAY_R"+getVersion()+"] query prices in count: " + list_part.size() + " fail (" + list_part.toString() + ") : " + result.getMessage() );
								}

								// The decrement must come before onLoadPricesComplete, which reads
								// the counter to tell whether this was the last batch; a failed
								// batch still reports, with whatever inv holds.
								m_load_prices_requests_count--;
								onLoadPricesComplete(list_part, inv);
							}
						});

			}
		} catch (Exception e)
		{
			Logger.error( "[PS_GOOGLEPLAY_R"+getVersion()+"] query prices exception: " + e.toString() );
			// The batch that failed to start will never call back.
			m_load_prices_requests_count--;
			return false;
		}
		return true;
	}
	
	private void onLoadPricesComplete(List<String> list_part, Inventory inv) 
	{
		// inv may be null for a failed batch; its SKUs are then missing from the merged maps,
		// while the counter check below still runs.
		if( inv != null )
		{
			Iterator<String> it = list_part.iterator();
			while( it.hasNext() )
			{
				String sku = it.next();
				// SKUs without details are skipped, so the maps can hold fewer entries than were
				// requested.
				if( inv.hasDetails( sku ) )
				{
					String price_localized = inv.getSkuDetails(sku).getPrice();
					String price_amount    = inv.getSkuDetails(sku).getAmount();
					String price_currency  = inv.getSkuDetails(sku).getCurrency();
					
					m_load_prices_result.put(sku, price_localized);
					m_load_amounts_result.put(sku, price_amount);
					m_load_currencies_result.put(sku, price_currency);
				}
			}
		}
		
		// Only the last outstanding batch delivers; earlier batches only merge.
		if( m_load_prices_requests_count == 0 )
		{
			// If no batch produced any details, OnLoadPriceComplete is never called for this
			// query.
			if( m_load_prices_result.size() == 0 )
				Logger.error( "[PS_GOOGLEPLAY_R"+getVersion()+"] query price error - empty price list" );
			else
			{
				Logger.info( "[PS_GOOGLEPLAY_R"+getVersion()+"] query " + m_load_prices_result.size() + " price succeed" );
				
				// Copies go to the callback and the fields are cleared afterwards, so the next
				// QueryPrices starts from empty maps while the receiver keeps its own data.
				HashMap<String, String> load_result      = (HashMap<String, String>)m_load_prices_result.clone();
				HashMap<String, String> amounts          = (HashMap<String, String>)m_load_amounts_result.clone();
				HashMap<String, String> currencies       = (HashMap<String, String>)m_load_currencies_result.clone();
				
				m_load_prices_result.clear();
				m_load_amounts_result.clear();
				m_load_currencies_result.clear();
				
				OnLoadPriceComplete( load_result, amounts, currencies );
			}
		}
	}

	@Override
	public String getVersion() 
	{
		return "3";
	}

	@Override
	public int getPaymentSystem() 
	{
		return 0;
	}

	@Override
	public int isPurchaseAvailable() 
	{
		// 0 means purchases can start; -10 is returned until setup has finished, and again after
		// destroy.
		if( mHelper != null && mHelper.isSetupDone() )
			return 0;
		else
			return -10;
	}
	

	@Override
	public boolean start() 
	{
		Logger.info("[PS_GOOGLEPLAY_R3] start setup");
		
		// A second start keeps the existing helper and returns true without running setup again.
		if( mHelper != null )
		{
			Logger.info("[PS_GOOGLEPLAY_R3] IAB helper already created, skip creating");
		}
		else
		{
			try
			{
				// Closes any activity this activity launched earlier with RC_REQUEST, such as a
				// purchase screen left open, before a new helper is made.
				mActivity.finishActivity( RC_REQUEST );
				
				Logger.info("[PS_GOOGLEPLAY_R3] init");

				Logger.info("[PS_GOOGLEPLAY_R3] Creating IAB helper.");
				mHelper = new IabHelperWrapper(mActivity);

				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
				{
					public void onIabSetupFinished(IabResult result) 
					{
						Logger.info("[PS_GOOGLEPLAY_R3] Setup finished.");

						if (!result.isSuccess()) 
						{
							Logger.error("[PS_GOOGLEPLAY_R3] error init payment system");
						}
						else
						{
							Logger.info("[PS_GOOGLEPLAY_R3] Setup successful. Querying inventory.");
							// destroy may have nulled the helper before setup reported back.
							if (mHelper != null) 
							{
								// Starts the pass that verifies and consumes items still owned
								// from earlier purchases.
								mHelper.queryInventoryAsync(mGotInventoryListener);							
							} 
							else 
							{
								Logger.error("[PS_GOOGLEPLAY_R3] onIabSetupFinished, mHelper is null, skip queryInventoryAsync");
							}
						}
					}
				});
			} catch (Exception e)
			{
				Logger.error("[PS_GOOGLEPLAY_R3] start exception: " + e.toString());
				return false;
			}
		}
		
		return true;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Logger.info("[PS_GOOGLEPLAY_R3] onActivityResult");
		try
		{
			if ( mHelper != null ) {
				// Every result is passed on, whatever its requestCode; the purchase listener is
				// reached through the helper, and exceptions here are only logged.
				mHelper.handleActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e)
		{
			Logger.error("[PS_GOOGLEPLAY_R3] onActivityResult exception: " + e.toString() );
		}
	}

	@Override
	public void stop() { }

	@Override
	public void destroy() 
	{
		Logger.info("[PS_GOOGLEPLAY_R3] Destroying helper.");
	    // Disposes before nulling, so later calls see a null helper: isPurchaseAvailable returns
	    // -10, and purchase hits a NullPointerException that its catch turns into false.
	    if (mHelper != null) 
	    	mHelper.dispose();
	    
	    mHelper = null;
	}

	@Override
	public void onUiCreated() { }
	
	@Override
	public boolean purchase(String productID) 
	{
		Logger.info("[PS_GOOGLEPLAY_R3] initiate purchase: "+productID);
		
		try 
		{
			// A launch exception means the request was not sent.
			mHelper.launchPurchaseFlow(mActivity, productID, RC_REQUEST, mPurchaseFinishedListener, "");
		} catch (Exception e)
		{
			Logger.error("[PS_GOOGLEPLAY_R3] purchase exception: " + e.toString() );
			return false;
		}
		
		return true;
	}
	
	/**
	 * Shared by setup, price queries, purchases and consumption; null before start and after
	 * destroy.
	 */
	IabHelperWrapper mHelper;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	    {
	        Logger.info("[PS_GOOGLEPLAY_R3] Billing query inventory finished.");

	        if (result.isFailure()) 
	        {
	        	Logger.error("[PS_GOOGLEPLAY_R3] Billing failed to query inventory: " + result);
	        }
	        else
	        {
				Logger.info("[PS_GOOGLEPLAY_R3] Billing query inventory was successful.");

				/*
				 * Consume every item we still own, after passing it to native for verification.
				 */
				List<String> ownedSkus = inventory.getAllOwnedSkus();
				// Each owned SKU is consumed only after launchPurchaseVerification returns true; a
				// rejected item stays owned, so a later inventory pass sees it again.
				Iterator<String> it = ownedSkus.iterator();
				while (it.hasNext()) 
				{
					String sku = it.next();
					
					Logger.info("[PS_GOOGLEPLAY_R3] Consuming previously owned product " + sku  );
	
					Purchase purchase = inventory.getPurchase( sku );
	
					if (launchPurchaseVerification(purchase)) 
					{
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				}
				
				Logger.info("[PS_GOOGLEPLAY_R3] Billing initial inventory query finished");
			}
	    }
	};
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	Logger.info("[PS_GOOGLEPLAY_R3] Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) 
            {
            	Logger.error("[PS_GOOGLEPLAY_R3] Error purchasing: " + result);
                // A failed result may arrive without a purchase; the SKU is then reported as
                // empty, with the status from converGPResponceToStatus.
                onPurchaseError( purchase != null ? purchase.mSku : "", converGPResponceToStatus( result ) );
                
                return;
            }

        	Logger.info("[PS_GOOGLEPLAY_R3] Purchase successful.");
            // Consumption only follows acceptance by onPurchaseComplete; otherwise the item
            // remains owned.
            if (launchPurchaseVerification(purchase)) 
            {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
        	Logger.info("[PS_GOOGLEPLAY_R3] Consumption finished. Purchase: " + purchase + ", result: " + result );

            // Both outcomes only log, since the purchase was already reported before consumption
            // began.
            if (result.isSuccess()) 
            {
            	Logger.info("[PS_GOOGLEPLAY_R3] Verifying payment");
            	
            } else 
            {
            	Logger.info("[PS_GOOGLEPLAY_R3] Error while consuming: " + result);
            }
            
            Logger.info("[PS_GOOGLEPLAY_R3] End consumption flow.");
        }
    };
    
    /**
     * A user cancel maps to status -20; every other response maps to -1.
     */
    protected int converGPResponceToStatus(IabResult result) 
    {
		switch ( result.getResponse() )
		{
			case IabHelper.IABHELPER_USER_CANCELLED:
				return -20;
			default:	
				return -1;
		}
	}

	public boolean launchPurchaseVerification(Purchase purchase) 
    {
    	String signature  = purchase.getSignature();
    	String signedData = purchase.getOriginalJson();

    	Logger.info("[PS_GOOGLEPLAY_R3] Verify data. signedData: '" + signedData + "', signature: '" + signature + "' sku: " + purchase.mSku );
    	
    	// Empty signed data or an empty signature is only logged; verification still goes ahead
    	// with the empty values.
    	if (signedData.length() == 0)
    	{
    		Logger.error("[PS_GOOGLEPLAY_R3] Signed data is empty");
    	}
    	
    	if (signature.length() == 0) 
    	{
    		Logger.error("[PS_GOOGLEPLAY_R3] Signature data is empty");
    	}
    	
    	// The signed JSON, its signature and the order id are wrapped into one JSON object, whose
    	// string form goes to onPurchaseComplete.
    	JSONObject jObject = new JSONObject();
    	String signed_data  = "";
    	
    	try 
        {
			jObject = new JSONObject();
			jObject.put("signedData"          , signedData     );
			jObject.put("orderId"             , purchase.mOrderId );
			jObject.put("signedData_signature", signature      );
		} catch (JSONException e) 
		{
			// On a JSON error the partly filled object is still sent.
			Logger.error("[PS_GOOGLEPLAY_R3] Can't add signature to signedData! " + e.toString());
		}

        Logger.info("[PS_GOOGLEPLAY_R3] Sending to native");
		
		signed_data = jObject.toString();
		
		// The return value of onPurchaseComplete decides whether both callers go on to consume the
		// purchase.
		if( onPurchaseComplete( purchase.mSku, signed_data ) )
		{
			Logger.info("[PS_GOOGLEPLAY_R3] onPurchaseComplete ok");
			return true;
		} else {
			Logger.error("[PS_GOOGLEPLAY_R3] onPurchaseComplete error");
			return false;
		}
	}
}
