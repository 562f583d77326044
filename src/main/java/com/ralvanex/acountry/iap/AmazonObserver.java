/*
 * Receives Amazon in-app purchasing callbacks for PaymentSystemAmazon and hands each response to
 * its own AsyncTask. Each task's doInBackground reads the response off the UI thread, and its
 * onPostExecute passes results back to the payment system on the UI thread. The chain starts at
 * onSdkAvailable, which asks for the user id. A successful id is stored on the payment system and
 * then starts a purchase-updates request from the offset saved in preferences named after that id.
 * Purchase updates write per-SKU entitlement flags and the next offset into those preferences, and
 * ask for more pages while isMore is true. Item-data responses produce SKU-to-title maps, and
 * purchase responses produce a SKU and token or an error.
 */
package com.ralvanex.acountry.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.ralvanex.acountry.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AmazonObserver extends BasePurchasingObserver
{
	private final static String TAG = "[Amazon-IAP] ";

    private final static String START_DATE	= "startDate";
    /**
     * Preference key for the next purchase-updates offset. GetUserIdAsyncTask reads it, and
     * PurchaseUpdatesAsyncTask writes it.
     */
    private final static String OFFSET		= "offset";

    /**
     * Supplies the activity, the current user id and the per-user preferences, and receives price,
     * purchase and error results.
     */
    private final PaymentSystemAmazon mPaymentSystem;
    
    public AmazonObserver(PaymentSystemAmazon paymentSystem)
    {
        // The base observer is built with the payment system's activity, so mActivity must already
        // be set when this constructor runs.
        super(paymentSystem.mActivity);
        mPaymentSystem = paymentSystem;
    }

    @Override
    public void onSdkAvailable(final boolean isSandboxMode)
    {
    	Logger.info(TAG + "onSdkAvailable recieved: Response -" + isSandboxMode);
        // Asking for the user id is the step that later leads to the purchase-updates request;
        // without a successful reply no offset is read and no entitlements are restored.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse)
    {
    	Logger.info(TAG + "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
    	Logger.info (TAG + "RequestId:" + getUserIdResponse.getRequestId());
    	Logger.info (TAG + "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
    	// Every response handler follows this pattern. A fresh AsyncTask runs per response,
    	// because an AsyncTask instance can execute only once.
    	new GetUserIdAsyncTask().execute(getUserIdResponse);    
    }

    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse)
    {
    	Logger.info(TAG + "onItemDataResponse recieved");
    	Logger.info (TAG + "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Logger.info (TAG + "ItemDataRequestId" + itemDataResponse.getRequestId());
        
        new ItemDataAsyncTask().execute(itemDataResponse);
    }
  
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
    {
    	Logger.info(TAG + "onPurchaseResponse recieved");
        Logger.info (TAG + "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
    	Logger.info(TAG + "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
        Logger.info (TAG + "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        Logger.info (TAG + "RequestID:" + purchaseUpdatesResponse.getRequestId());

        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }

    /**
     * Logs only and changes no state.
     */
    private void printReceipt(final Receipt receipt)
    {
    	Logger.info(TAG + String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
                receipt.getItemType(),
                receipt.getSku(),
                receipt.getSubscriptionPeriod()));
    }

    /**
     * Turns an item-data response into a map from SKU to item title for OnLoadPriceComplete.
     */
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, HashMap<String, String>> {
        @Override
        protected HashMap<String, String> doInBackground(ItemDataResponse ...  params) {
            final ItemDataResponse itemDataResponse = params[0];
            HashMap<String, String> result = new HashMap<String,String>();
            
            switch (itemDataResponse.getItemDataRequestStatus())
            {
                // There is no break here on purpose: after logging the unavailable SKUs, control
                // falls into SUCCESSFUL, so the available items are still collected.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Skus that can not be purchased are only logged.
                    for (final String unavailableSku : itemDataResponse.getUnavailableSkus()) {
                    	Logger.info (TAG + "Unavailable SKU:" + unavailableSku); }

                case SUCCESSFUL:
                    // Fill in the data for each sku returned by the server
                	final Map<String, Item> itemData = itemDataResponse.getItemData();
                    for (final String key : itemData.keySet()) {
                        final Item i = itemData.get(key);
                        Logger.info(TAG + String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", 
                        		i.getTitle(),
                        		i.getItemType(),
                        		i.getSku(),
                        		i.getPrice(),
                        		i.getDescription()));
                        
                        // The SKU is the map key and the title the value; if two items report the
                        // same SKU, the later one replaces the earlier.
                        result.put(i.getSku(), i.getTitle());
                    }
                    break;
            }
            // Any other status returns an empty map, not null, so onPostExecute still calls
            // OnLoadPriceComplete, with no entries.
            return result;
        }
        
        @Override
        protected void onPostExecute(HashMap<String, String> update) {
            super.onPostExecute(update);
            if (update != null) {
            	// Runs on the UI thread, after doInBackground has finished.
            	mPaymentSystem.OnLoadPriceComplete(update);
            }
        }
    }


    /**
     * Preference keys for entitlements are the SKU strings unchanged.
     */
    private String getProductKey(final String sku) {
        return sku;
    }
    
    /**
     * Stores the user id in the background, then on the UI thread reads that user's saved offset
     * and requests purchase updates.
     */
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(GetUserIdResponse ... params) {
            /** Persist the current userId and immediately call for updates. */
            final GetUserIdResponse getUserIdResponse = params[0];
            
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL){
                final String newUserId = getUserIdResponse.getUserId();
                // The id must be set before any preferences are opened, because the preferences
                // file is named after it.
                mPaymentSystem.setCurrentUser(newUserId);
                return true;
            }
            else {
                Logger.info (TAG + "onGetUserIdResponse: Unable to get user ID.");
            	return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result){
                final SharedPreferences pref = mPaymentSystem.mActivity.getApplicationContext().getSharedPreferences(mPaymentSystem.getCurrentUser(), Context.MODE_PRIVATE);
                // With no saved offset this falls back to Offset.BEGINNING, so a user's first run
                // asks for the full purchase history.
                Offset offset = Offset.fromString(pref.getString(OFFSET, Offset.BEGINNING.toString()));
                
                PurchasingManager.initiatePurchaseUpdatesRequest(offset);
            }
        }
    }

    /**
     * Applies one page of purchase updates to the current user's preferences and saves the offset
     * for the next page or session.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse ... params) {
            final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0]; 
            // The editor belongs to preferences named after the current user, and each commit()
            // writes to disk synchronously on this background thread.
            SharedPreferences.Editor editor = mPaymentSystem.getSharedPreferencesEditor();
            String currentUserId = mPaymentSystem.getCurrentUser();
            //Ensure that all purchases are from the current user.
            if (!purchaseUpdatesResponse.getUserId().equals(currentUserId)){
            	return false;
            }

            // Revoke access to data that has been returned by Amazon IAP as cancelled.
            for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
            	Logger.info (TAG + "Revoked Sku:" + sku);
                final String productKey = getProductKey(sku);
                // Revoked SKUs are set to false before the status switch, so this runs whatever
                // the request status is.
                editor.putBoolean(productKey, false);
                editor.commit();
            }

            // Retrieve all of the receipts.
            switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()){
                case SUCCESSFUL:
                    Date date = null;
                    LinkedList<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<>();
                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        final String sku = receipt.getSku();
                        final String productKey = getProductKey(sku);
                        switch (receipt.getItemType()){
                            case ENTITLED:
                                // Only ENTITLED receipts set a SKU flag to true. Subscription
                                // receipts only feed the start-date tracking below, and other
                                // types are just logged.
                                editor.putBoolean(productKey, true);
                                editor.commit();
                                break;
                            case SUBSCRIPTION:
                                final SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
                                final Date startDate = subscriptionPeriod.getStartDate();
                                // Keeps the periods with the latest start date: for starts t1 < t2
                                // = t3, the t2 receipt clears the list and t3 joins it, so the
                                // list ends with two periods. A null date means this is the first
                                // subscription seen.
                                if (date == null || startDate.after(date)){
                                	date = startDate;
                                	currentSubscriptionPeriods.clear();
                                    currentSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
                                }
                                else if (startDate.equals(date)){
                                	currentSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
                                }
                                break;
						default:
							break;
                        }
                        printReceipt(receipt);
                    }

                    if (date != null){
                        for (SubscriptionPeriod current : currentSubscriptionPeriods) {
                            if (current.getEndDate() != null){
                                break;
                            }

                        }
                        editor.commit();
                    }

                    // Store the "offset" value so that we can tell Amazon IAP
                    // where to start the next query for purchase updates.
                    final Offset newOffset  = purchaseUpdatesResponse.getOffset();
                    // Saving the offset lets the next user-id pass resume from here instead of
                    // from the beginning.
                    editor.putString(OFFSET, newOffset.toString());
                    editor.commit();
                    // The follow-up page comes back through onPurchaseUpdatesResponse and is
                    // handled by a new task, which saves the offset again.
                    if (purchaseUpdatesResponse.isMore()) {
                    	Logger.info (TAG + "Initiating Another Purchase Updates with offset: " + newOffset.toString());
                        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                    }

                    return true;
                    
                case FAILED:
                	break;

					default:
						break;
            }
            
            // FAILED and any other status return false without saving an offset, so the next run
            // asks again from the previously saved one.
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
            }
        }
    }
    

    /**
     * Sends a purchase result to the payment system. mSku and mPurchaseToken carry the receipt
     * data from the background thread to onPostExecute, and they start null because each response
     * gets a new task.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        String mSku;
        String mPurchaseToken;

        @Override
        protected Boolean doInBackground(PurchaseResponse ... params) {
            final PurchaseResponse purchaseResponse = params[0];
            mPaymentSystem.getCurrentUser();
            mPaymentSystem.getSharedPreferencesForCurrentUser();
            final SharedPreferences.Editor editor = mPaymentSystem.getSharedPreferencesEditor();
            
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    final Receipt receipt = purchaseResponse.getReceipt();
                    // Only CONSUMABLE receipts record a SKU and token. For other item types the
                    // token stays null, so onPostExecute takes the error branch even though true
                    // is returned.
                    switch (receipt.getItemType()){
						case CONSUMABLE:
	                        mSku  = receipt.getSku();
	                        mPurchaseToken = receipt.getPurchaseToken();
							break;

						default:
							break;
					}

                    editor.commit();
                    printReceipt(purchaseResponse.getReceipt());
                    return true;
                    
                case FAILED:
                	Logger.info (TAG + "Failed purchase for request");
                    // These calls to onPurchaseError run on the background thread, and the false
                    // return means onPostExecute also calls onPurchaseError.
                    mPaymentSystem.onPurchaseError("", -1);
                    break;
                case INVALID_SKU:
                	Logger.info (TAG + "Invalid Sku for request");
                    mPaymentSystem.onPurchaseError("", -1);
                   break;
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if (result && mPurchaseToken != null) {
                // Removes carriage returns and line feeds anywhere in the token; e.g. "ab\r\ncd"
                // becomes "abcd".
                String prepareToCloudPurchase = mPurchaseToken.replaceAll("(\\r|\\n)", ""); // strip line breaks
                mPaymentSystem.onPurchaseComplete(mSku, prepareToCloudPurchase);
            } else {
                // Any false result, or a true one with no token, ends here with the recorded SKU,
                // or an empty string if there is none.
                mPaymentSystem.onPurchaseError(mSku != null ? mSku : "", -1);
            }
            
            // The fields are cleared after the result has been delivered.
            mSku = null;
            mPurchaseToken = null;
        }
    }
}
