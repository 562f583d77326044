/*
 * Adapts Amazon's PurchasingService to PaymentSystem. onUiCreated must run first: it builds the
 * AmazonIapManager, registers a listener wrapping it, and sets isOnUiCreated. Only after that does
 * start activate the manager and request user data; purchase and stop dereference the manager as
 * well. Completion, error and price callbacks are reposted to the activity's UI thread before they
 * reach InAppPurchase, and price queries go straight to PurchasingService.getProductData.
 */
package com.ralvanex.acountry.iap;

import com.amazon.device.iap.PurchasingService;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PaymentSystemAmazon_v2 extends PaymentSystem {

    /**
     * Evaluates to "[PaymentSystemAmazon_v2] " and prefixes every log line from this class.
     */
    final String TAG = "["+PaymentSystemAmazon_v2.class.getSimpleName()+"] ";

    /**
     * Written by the UI-thread runnable in onPurchaseComplete and read back as that method's
     * return value.
     */
    boolean mPurchaseCompleteResult = false;
    
    AmazonIapManager mIapManager = null;

    String mCurrentUser;
    
    
	@Override
	public boolean onPurchaseComplete(String productId, String receipt) {
	   
		final String g_productID = productId;
		final String g_transaction = receipt;
	    
	    // runOnUiThread runs the runnable at once when called on the UI thread and queues it
	    // otherwise.
	    mActivity.runOnUiThread(new Runnable(){
	        @Override 
	        public void run(){
	            
	            mPurchaseCompleteResult  = InAppPurchase.onPurchaseComplete(getPaymentSystem(), g_productID, g_transaction, getVersion());
	        }
	    });
	    
	    // Returns the field as it stands now, so it reflects this call only if the runnable has
	    // already run.
	    return mPurchaseCompleteResult;
	}
	
    @Override
    public String getVersion()
    {
        return "2";
    }
	
	@Override
    public void onPurchaseError(String productId, int error)
    {
        
        final String g_productID = productId;
        final int g_error = error;
        
        mActivity.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                
                InAppPurchase.onPurchaseError(getPaymentSystem(), g_productID, g_error);
            }
        });
    }
    
    @Override
    public void OnLoadPriceComplete(HashMap<String,String> prices, HashMap<String,String> amounts, HashMap<String,String> currency)
    {
        final HashMap<String,String> g_prices = prices;
        final HashMap<String,String> g_amounts = amounts;
        final HashMap<String,String> g_currency = currency;

            mActivity.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                
                InAppPurchase.onLoadPriceComplete(g_prices, g_amounts, g_currency);
            }
        });
    
    }

	@Override
	public boolean isQueryPricesSupported()
	{
		return true;
	}
	
	@Override
    public boolean QueryPrices(String[] productSkus)
    {
	    // The set drops duplicate SKUs, because getProductData takes a Set; true means only that
	    // the request was issued, not that prices are known.
	    Set<String> productSkusSet = new HashSet<String>(productSkus.length);
	    for(String sku : productSkus)
	    	productSkusSet.add(sku);    
	    
	    PurchasingService.getProductData(productSkusSet);
	    
        return true;
    }

	@Override
	public boolean goToPurchaseInstallPage()
	{
		return true;
	}
	
	PaymentSystemAmazon_v2(ACountry clp)
	{
		super(clp);
		Logger.info(TAG + "init");
	}
	
	/**
	 * Set only by onUiCreated; start checks it to decide whether the manager exists yet.
	 */
	boolean isOnUiCreated = false;
	
	public String getCurrentUser()
    {
        return mCurrentUser;
    }
	
	public void setCurrentUser(String userID)
    {
	    mCurrentUser = userID;
    }

    @Override
	public int getPaymentSystem() 
	{
	    return 2;
	}

	@Override
	public int isPurchaseAvailable() 
	{
	    // Returns 0 once onUiCreated has built the manager, and -10 before that, the same code the
	    // Google Play back end uses for an unbound service.
	    return (mIapManager!=null ? 0 : -10);
	}

	@Override
	public boolean purchase(String productID) {
		Logger.info(TAG + "start purchase for product: " + productID);
		// Relies on onUiCreated having created mIapManager.
		mIapManager.purchase(productID);
		return true;
	}

	@Override
	public boolean start()
	{
		Logger.info(TAG + "start");
		
		// Calling start before onUiCreated does nothing and returns false, so the caller can retry
		// after the UI exists.
		if(isOnUiCreated)
		{
			mIapManager.activate();
			Logger.debug(TAG + "start: call getUserData");
			PurchasingService.getUserData();
		}
		return isOnUiCreated;
	}

	@Override
	public void stop()
	{
		Logger.info(TAG + "stop");
		mIapManager.deactivate();
	}

	
	@Override
	public void onUiCreated()
	{
		Logger.info(TAG + "ui created");
		
		mIapManager = new AmazonIapManager(this);
        AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(mIapManager);
        Logger.debug("onUiCreated: registering PurchasingListener");
        // The listener is registered with the application context, not the activity itself.
        PurchasingService.registerListener(mActivity.getApplicationContext(), purchasingListener);
        isOnUiCreated = true;
	}
}
