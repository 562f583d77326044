/*
 * Adapts Amazon in-app purchasing to the PaymentSystem interface. start registers an
 * AmazonObserver with PurchasingManager. Requests made here, price queries and purchases, get
 * their results later through that observer, which calls back into this class. The user id, set by
 * the observer, names the SharedPreferences file used for entitlements and offsets, so the
 * preference helpers depend on the id having been received first.
 */
package com.ralvanex.acountry.iap;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import java.util.HashSet;
import java.util.Set;

public class PaymentSystemAmazon extends PaymentSystem
{
	final String TAG = "[" + PaymentSystemAmazon.class.getSimpleName() + "] ";
    /**
     * Set by QueryPrices and reset to false by start and stop.
     */
    boolean mQueryPriceInitiate = false;
    /**
     * Null until start and cleared by stop; isPurchaseAvailable reads availability from this
     * field.
     */
    AmazonObserver mObserver = null;
    /**
     * Null until a successful user-id response; it is written from the observer's background task.
     */
    String mCurrentUser;
    
    PaymentSystemAmazon(ACountry activity) {
        super(activity);
        Logger.info(TAG + "init");
    }

    @Override
    public boolean isQueryPricesSupported() {
        return true;
    }

    @Override
    public boolean QueryPrices(String[] productIDs){
        if (mQueryPriceInitiate) {
        }
        // Product ids go into a set, so duplicates are requested once; an empty array sends an
        // empty set.
        Set<String> set = new HashSet<String>(productIDs.length);
        for (String str : productIDs) {
            set.add(str);
        }
        // Returns at once; the prices arrive later through onItemDataResponse as a SKU-to-title
        // map passed to OnLoadPriceComplete.
        PurchasingManager.initiateItemDataRequest(set);
        mQueryPriceInitiate = true;
        return true;
    }

    @Override
    public boolean goToPurchaseInstallPage() {
    	return true; 
    }

    public String getCurrentUser(){
    	return mCurrentUser;
    }
    
    public void setCurrentUser(String currentUser){
    	mCurrentUser = currentUser;
    }
    
    public SharedPreferences getSharedPreferencesForCurrentUser(){
    	// The file name is the current user id, so each Amazon user gets separate entitlement
    	// flags and offset.
    	SharedPreferences settings = mActivity.getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE);
    	return settings;
    }
    
    public SharedPreferences.Editor getSharedPreferencesEditor(){
    	// Each call returns a new editor on the current user's preferences, and changes stay
    	// pending until commit() is called on that editor.
    	return getSharedPreferencesForCurrentUser().edit();
    }
    
    
    // ==========================================================
    // Extended actions
    // ==========================================================
    
    @Override
    public int getPaymentSystem() {
        return 2;
    }
    
    @Override
	public int isPurchaseAvailable() {
		// Returns 0 once start has created an observer and -10 before start or after stop.
		return mObserver != null ? 0 : -10;
	}

    @Override
    public boolean start() {
    	Logger.info(TAG + "start");
        // start builds and registers a new observer each time it is called.
        mObserver = new AmazonObserver(this);

        PurchasingManager.registerObserver(mObserver);
        mQueryPriceInitiate = false;
    	return true;
    }

    @Override
    public void stop() {
    	Logger.info(TAG + "stop");
        mQueryPriceInitiate = false;
		mObserver = null;
    }

    @Override
    public void onUiCreated() {
    	Logger.info(TAG + "ui created");
    }

    @Override
	public boolean purchase(String productID) {
		Logger.info(TAG + "start purchase for product: " + productID);
		// Returns true as soon as the request is started; the outcome reaches onPurchaseComplete
		// or onPurchaseError through the observer's purchase task.
		String reqId = PurchasingManager.initiatePurchaseRequest(productID);
		Logger.info(TAG + "initiatePurchaseRequest requestId:" + reqId);
		return true;
	}
}
