/*
 * Drives Google Play billing through a BillingService and a PurchaseObserver registered with
 * ResponseHandler. start builds a fresh Handler, observer and service, registers the observer and
 * asks whether billing is supported; stop unregisters it and unbinds. purchase and
 * isPurchaseAvailable report failure until start has created the service. Store response codes
 * become the native library's negative status ints via getNativeBillingStatusFromResponceCode, and
 * refused purchase requests reach InAppPurchase through onPurchaseError.
 */
package com.ralvanex.acountry.iap;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Consts;
import com.ralvanex.acountry.Logger;

public class PaymentSystemGP extends PaymentSystem{

	private BillingService mBillingService;
	private AcountryPurchaseObserver mAcountryPurchaseObserver;
	private Handler mHandler;
	
	@Override
	public boolean isQueryPricesSupported()
	{
		// not supported yet
		return false;
	}
	
	@Override
	public boolean goToPurchaseInstallPage()
	{
		// not required for GP
		return true;
	}
	
	PaymentSystemGP(ACountry clp)
	{
		super(clp);
		Logger.info("[PS_GOOGLEPLAY] init");
	}
	
	@Override
	public int getPaymentSystem() 
	{
		return 0;
	}

	@Override
	public boolean purchase(String productID)
	{	
		// Becomes false when there is no service or when requestPurchase refuses the request.
		boolean result = true; 
		String strProductId = productID;
		Logger.info("[PS_GOOGLEPLAY] start purchase for " + productID + " [" + strProductId + "]");
		
		if (mBillingService == null)
		{
			Logger.error("[PS_GOOGLEPLAY] unable to start purchase without service for " + productID + " [" + strProductId + "]");
			result = false;
		}
		else
		{
			// The same fixed developer payload string is sent with every purchase request.
			String strPayLoad = "wq";
			boolean requestResult = mBillingService.requestPurchase(strProductId, strPayLoad);
			result = requestResult; 
			if (!requestResult)
			{
				Logger.error("[PS_GOOGLEPLAY] unable to start purchase for " + productID + " [" + strProductId + "]");
			}
		}
		
		return result;
	}
	
	@Override
	public int isPurchaseAvailable()
	{
		int result = -1;
		// Gives -10 when start has not run, or when the service object exists but getService()
		// still returns null because it is not bound.
		if (mBillingService == null || mBillingService.getService() == null)
		{
			result = -10;
			Logger.error("[PS_GOOGLEPLAY] billing unavailable: billing service not binded");
		}
		else
		{
			try
			{
				int err = checkBillingErrors();
				result = err;
			}
			catch(RemoteException e)
			{
				// A failed remote call is reported as -1, the same code as an unmapped response.
				result = -1;
				Logger.error("[PS_GOOGLEPLAY] billing unavailable: " + e.toString());	
			}
		}
		
		return result;
	}
	
	private int checkBillingErrors() throws RemoteException
	{
		// Synchronous CHECK_BILLING_SUPPORTED request at API version 1 for this app's package; if
		// the response lacks RESPONSE_CODE, Bundle.getInt yields 0.
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", mActivity.getApplicationContext().getPackageName());
		
		Bundle response = mBillingService.getService().sendBillingRequest(request);
		int responseCode = response.getInt("RESPONSE_CODE");
	
		return getNativeBillingStatusFromResponceCode(Consts.ResponseCode.valueOf(responseCode));
	}
	
	/**
	 * Convert status from Google Play API purchase response to int code for native library
	 * @param responseCode Google Play API purchase response
	 * @return int billing status code for native library
	 */
	public static int getNativeBillingStatusFromResponceCode(Consts.ResponseCode responseCode)
	{
		// Public and static so the observer can reuse it. RESULT_OK maps to 0, the four listed
		// failures map to -11 through -14 (RESULT_ITEM_UNAVAILABLE gives -14), and any other
		// constant falls to -1.
		int result = -1;
		switch (responseCode) 
		{
			case RESULT_OK: 		         	
									result = 0; 
									break;
			
			case RESULT_BILLING_UNAVAILABLE:  	
									result = -11; 
									break;
			
			case RESULT_DEVELOPER_ERROR:		
									result = -12; 
									break;
											
			case RESULT_SERVICE_UNAVAILABLE: 	
									result = -13; 
									break;
			
			case RESULT_ITEM_UNAVAILABLE: 	  	
									result = -14; 
									break;
						
			default:            
									result = -1;
			
		}
		
		return result;
	}

	@Override
	public boolean start()
	{
		Logger.info("[PS_GOOGLEPLAY] start");

		// A repeated start unbinds the earlier service first, so only one service stays bound, and
		// the Handler, observer and service are replaced each time.
		if (mBillingService != null)
		{
			mBillingService.unbind();
		    mBillingService = null;
		}
		
		mHandler = new Handler();
		mAcountryPurchaseObserver = new AcountryPurchaseObserver(mHandler);
		
		mBillingService = new BillingService();
		mBillingService.setContext(mActivity);
		
		// The observer is registered before the support check is sent.
		ResponseHandler.register(mAcountryPurchaseObserver);
		
    	mBillingService.checkBillingSupported();
		Logger.info("[PS_GOOGLEPLAY] start complete");
		
		return true;
	}

	@Override
	public void stop()
	{
		Logger.info("[PS_GOOGLEPLAY] stop");
		
		ResponseHandler.unregister(mAcountryPurchaseObserver);
		
		if (mBillingService != null)
		{
			mBillingService.unbind();
		    mBillingService = null;
		}
		
		Logger.info("[PS_GOOGLEPLAY] stop complete");
	}
	
	@Override
	public void onUiCreated()
	{
		Logger.info("[PS_GOOGLEPLAY] ui created");
		// Pending purchases are completed only if start has already created the service.
		if (mBillingService != null)
		{
			mBillingService.completePendingPurchases();
		}
	}
	
	/**
	 * A non-static inner class, so it can read the outer mActivity and call the outer
	 * onPurchaseError.
	 */
	private class AcountryPurchaseObserver extends PurchaseObserver
	{
		@Override
		public void onBillingSupported(boolean supported)
		{
			Logger.info("[PS_GOOGLEPLAY] billing support: " + supported);
			// Cached for IsBillingSupported; it stays false until this callback arrives.
			mIsBillingSupproted = supported;
		}
		
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
		{
			// State changes are only logged here, not forwarded to InAppPurchase.
			Logger.info("[PS_GOOGLEPLAY] item purchased state changed to " + purchaseState.toString() + " itemID: " +  itemId + " quantity: " +  quantity + " time: " +  purchaseTime + " pload: " +  developerPayload);
		}
		
		public boolean IsBillingSupported()
		{
			return mIsBillingSupproted;
		}
		
		public AcountryPurchaseObserver(Handler handler) 
		{
			super(PaymentSystemGP.this.mActivity, handler);
		}

		
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) 
		{
			final String productID = request.mProductId;
			final int purchaseStatus = getNativeBillingStatusFromResponceCode(responseCode); 
			// Only refused requests are forwarded; status 0 means the request was accepted and
			// needs no action here.
			if (purchaseStatus != 0)
			{
				Logger.info("[PS_GOOGLEPLAY] purchase server error [" + productID + "] Error code: " + responseCode);
				
				PaymentSystemGP.this.onPurchaseError(productID, purchaseStatus);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			// Restore results are logged only.
			if (responseCode == Consts.ResponseCode.RESULT_OK) 
			{
				Logger.info("[PS_GOOGLEPLAY] restore transactions");
			} 
			else 
			{
				Logger.error("[PS_GOOGLEPLAY] restore transactions error: " +  responseCode );
			}
		}
		
		private boolean mIsBillingSupproted = false;
	}
}
