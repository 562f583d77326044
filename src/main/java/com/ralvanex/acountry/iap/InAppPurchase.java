package com.ralvanex.acountry.iap;

import android.content.Intent;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Interface to comprehensive work with different payment systems
 *
 */
public class InAppPurchase 
{
	/**
	 * Static handle the static callbacks use to reach the native methods. The constructor sets it
	 * and destroy() clears it, so callbacks always go to the most recently built facade.
	 */
	private static InAppPurchase mInstance = null;
	
	private ACountry mActivity;
	private PaymentSystem mPaymentSystem;
	private Preferences mPrefs; 
	
	/**
	 * Creates the purchase facade and selects the primary payment system.
	 * @param clp activity instance passed to the payment system
	 * @param prefs application preferences
	 * @param primary_system primary payment system type (0 is Google Play)
	 */
	public InAppPurchase(ACountry clp, Preferences prefs, int primary_system) 
	{
		// This is set before a payment system is chosen, so hasFramework() can be true even when
		// no system was selected.
		mInstance = this;
		Logger.info("[InAppPurchase] init");
		mActivity = clp;
		mPrefs = prefs;
		
		mPaymentSystem = null;
		// Only type 0 is recognised here. Any other value leaves mPaymentSystem null, and every
		// later call then logs and returns false, -26 or nothing.
		if (primary_system == 0)
		{
			if (GameConfig.useOldGPApi())
			{
				mPaymentSystem = new PaymentSystemGP(clp);
			}
			else
			{
				mPaymentSystem = new PaymentSystemGP_R3(clp);
			}
			Logger.info("[InAppPurchase] set GOOGLEPLAY as primary purchase system");
		}
		
		if (mPaymentSystem == null)
		{
			Logger.info("[InAppPurchase] wrong primary purchase system");
		}
	}
	
	/**
	 * Maps getPaymentSystem() codes 0, 1 and 2 to names and any other code to "UNKNOWN". With no
	 * payment system the result is "NO_PAYMENT_SYSTEM".
	 */
	public String getPrimaryPaymentSystemAsString()
	{
		if (mPaymentSystem == null)
		{
			return "NO_PAYMENT_SYSTEM";
		}
		
		int type = mPaymentSystem.getPaymentSystem();
		if (type == 0)
		{
			return "GOOGLE_PLAY";
		}
		
		if (1 == type)
		{
			return "SAMSUNG";
		}
		
		if (2 == type)
		{
			return "AMAZON";
		}

		return "UNKNOWN";
	}
	
	/**
	 * Starts the active payment system.
	 * @return true in the case of success, false otherwise 
	 */
	public boolean start()
	{
		
		if (mPaymentSystem == null)
		{
			Logger.error("[InAppPurchase] start error: no active payment system");
			return false;
		}
		return mPaymentSystem.start();
	}
	
	/**
	 * Stops the active payment system.
	 */
	public void stop()
	{
		
		if (mPaymentSystem == null)
		{
			Logger.error("[InAppPurchase] stop error: no active payment system");
			return;
		}
		mPaymentSystem.stop();
	}
	
	/**
	 * After this, start() returns false because mPaymentSystem is null. If there was no payment
	 * system, the early return leaves mInstance set.
	 */
	public void destroy()
	{
		
		if (mPaymentSystem == null)
		{
			Logger.error("[InAppPurchase] destroy error: no active payment system");
			return;
		}
		mPaymentSystem.destroy();
		mPaymentSystem = null;
		// With mInstance null, hasFramework() is false, so later store callbacks are only logged
		// and never reach native code.
		mInstance = null;
	}
	
	public void onUiCreated()
	{
		
		if (mPaymentSystem == null)
		{
			Logger.error("[InAppPurchase] stop error: no active payment system");
			return;
		}
		mPaymentSystem.onUiCreated();
	}
	
	/**
	 * Sends purchase request to the currently active payment systems
	 * @param productID String product ID (specified for every payment system) used for 
	 * purchase procedure
	 * @return true if purchase started successfully, false if purchase request wasn`t sent
	 */
	public boolean purchase(String productID)
	{
		if (mPaymentSystem==null)
		{
			Logger.error("[InAppPurchase] unable to start purchase: no active payment system");
			return false;
		}
		Logger.info("[InAppPurchase] start purchase: " + productID);
		return mPaymentSystem.purchase(productID);
	}
	
	/**
	 * Check if currently active purchase system is available for purchasing
	 * @return 0 if system is available for purchases, negative error status otherwise,
	 * -26 if there is no active payment system
	 */
	public int isPurchaseAvailable()
	{
		if (mPaymentSystem == null)
		{
			Logger.error("[InAppPurchase] unable to start purchase: no active payment system");
			return -26;
		}
		int res = mPaymentSystem.isPurchaseAvailable();
		
		Logger.info("[InAppPurchase] purchase is available with status: " + res);
		return res;
	}
	
	/**
	 * Forwards activity results to the active payment system
	 * @param requestCode request code of the finished activity
	 * @param resultCode Value of the activity result
	 * @param data {@link Intent} containing detailed information as results
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mPaymentSystem == null)
		{
			Logger.error("[InAppPurchase] onActivityResult error: no active payment system");
			return;
		}
		mPaymentSystem.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Show true if current payment system support Query prices.
	 */
	public boolean isQueryPricesSupported()
	{
		if (mPaymentSystem == null)
		{
			Logger.error("[InAppPurchase] isQueryPricesSupported: no active payment system");
			return false;
		}

		return mPaymentSystem.isQueryPricesSupported();
	}
	
	/**
	 * Asks the current payment system to go to its purchase install page.
	 */
	public boolean goToPurchaseInstallPage()
	{
		if (mPaymentSystem == null)
		{
			Logger.error("[InAppPurchase] goToPurchaseInstallPage: no active payment system");
			return false;
		}

		return mPaymentSystem.goToPurchaseInstallPage();
	}
	
	/**
	 * Requests prices for the listed products
	 * @param json jsonstring in format like:
	 * {
	*	 "list":["com.acountry.gp.gp100"],
	*	}
	 * @return true if prices were requested successfully
	 */
	public boolean queryPrices(String json)
	{		
		if (mPaymentSystem == null)
		{
			Logger.error("[InAppPurchase] getPrices: no active payment system");
			return false;
		}
		
		JSONObject json_object = null;
		Logger.info("[InAppPurchase] queryPrices json: " + json);
		try
		{
			json_object = (JSONObject)new JSONTokener(json).nextValue();
		}
		catch(JSONException e)
		{
			Logger.error("[InAppPurchase] queryPrices wrong json: " + e.getMessage());
			return false;
		}
		
		// A missing "list" key, or one that is not an array, gives null here.
		JSONArray array = json_object.optJSONArray("list");
		
		if ( array == null)
		{
			Logger.error("[InAppPurchase] queryPrices wrong json, array is empty");
			return false;
		}
		
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0; i < array.length(); i++)
		{
			// Empty entries are skipped instead of failing the whole request; only a list with
			// nothing left fails. For example ["a","","b"] queries a and b.
			String val = array.optString(i);
			if (val.length() == 0)
			{
				Logger.error("[InAppPurchase] product index is empty: " +  i);
				continue;
			}
			list.add(val);
		}
		
		if (list.size() == 0)
		{
			Logger.error("[InAppPurchase] product list is empty");
			return false;
		}
		
		// Duplicates are passed through as given; de-duplication, if any, is up to the payment
		// system.
		String[] product_list = list.toArray(new String[0]);
		 
		return mPaymentSystem.QueryPrices(product_list);
	}
	
	/**
	 * Native callbacks need both the GameMain instance and a registered facade. Otherwise the
	 * callers log that the native library is not loaded and skip the call.
	 */
	static boolean hasFramework()
	{
		if (GameMain.instance() == null)
			return false;
		
		if (mInstance == null)
			return false;
		
		return true;
	}
	
	/**
	 * Returns the native result, or false when there is no framework to call.
	 */
	public static boolean onPurchaseComplete(int paymentID, String productID, String transID, String version)
	{
		Logger.info("[InAppPurchase] complete purchase: " + productID + " with version: " + version);
		
		if (hasFramework())
		{
			return mInstance.nativePurchaseComplete(productID, transID, version);
		}
		else
		{
			Logger.info("[InAppPurchase] onPurchaseComplete: native lib is not loaded, nativePurchaseComplete not called");
		}
		return false;
	}
	
	/**
	 * The int error is widened to long to match the native signature.
	 */
	public static void onPurchaseError(int paymentID, String productID, int error)
	{
		Logger.error("[InAppPurchase] fail purchase: " + productID);
		if (hasFramework())
		{
			mInstance.nativePurchaseError(productID, error);
		}
		else
		{
			Logger.info("[InAppPurchase] onPurchaseError: native lib is not loaded, nativePurchaseError not called");
		}
	}
	
	/**
	 * The three maps are handed to native code as received, keyed as the payment system filled
	 * them.
	 */
	public static void onLoadPriceComplete(HashMap<String,String> prices, HashMap<String,String> amounts, HashMap<String,String> currency)
	{
		Logger.error("[InAppPurchase] onLoadPriceComplete");
		if (hasFramework())
		{			
			mInstance.nativeOnLoadPrices(prices, amounts, currency);
		}
		else
		{
			Logger.info("[InAppPurchase] onLoadPriceComplete: native lib is not loaded, nativeOnLoadPrices not called");
		}
	}
	
	private native boolean nativePurchaseComplete(String productID, String transactionID, String version);
	private native void nativePurchaseError(String productID, long error);
	private native void nativeOnLoadPrices(HashMap<String,String> prices, HashMap<String,String> amounts, HashMap<String,String> currency);
}
