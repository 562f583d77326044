/*
 * Base type for each store back end: subclasses supply lifecycle, availability and purchase calls,
 * while the default callbacks forward results to InAppPurchase's static handlers, tagged with
 * getPaymentSystem() and getVersion(). QueryPrices returns false unless overridden, and destroy
 * does nothing by default.
 */
package com.ralvanex.acountry.iap;

import android.content.Intent;

import com.ralvanex.acountry.ACountry;

import java.util.HashMap;

public abstract class PaymentSystem {

	public ACountry mActivity;
	
	public PaymentSystem(ACountry clp)
	{
		mActivity = clp;
	}
	
	public void destroy()
	{

	}

	public abstract boolean start();
	public abstract void stop();
	public abstract void onUiCreated();
	public abstract int getPaymentSystem();
	public abstract boolean isQueryPricesSupported();
	public abstract boolean goToPurchaseInstallPage();

	public abstract int isPurchaseAvailable();	
	public abstract boolean purchase(String productID);
	
	public boolean QueryPrices(String[] productID)
	{
		return false;
	}
	
	/**
	 * The receipt is passed on as the transaction ID, and the result is whatever the native
	 * completion handler returns, or false when no framework is loaded.
	 */
	public boolean onPurchaseComplete(String productId, String receipt)
	{
		return InAppPurchase.onPurchaseComplete(getPaymentSystem(), productId, receipt, getVersion());
	}
	
	public String getVersion()
	{
		return "";
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}

	public void onPurchaseError(String productId, int error)
	{
		InAppPurchase.onPurchaseError(getPaymentSystem(), productId, error);
	}
	
	public void OnLoadPriceComplete(HashMap<String,String> prices, HashMap<String,String> amounts, HashMap<String,String> currency)
	{
		InAppPurchase.onLoadPriceComplete(prices, amounts, currency);
	}
}
