/*
 * Connects to Google Play's in-app billing service and runs four operations on top of that
 * connection: setup, inventory queries, purchases and consumes. startSetup binds the service, and
 * its connection callback sets mService and mSetupDone. queryInventoryAsync and consumeAsync need
 * that flag and throw IllegalStateException without it, while launchPurchaseFlow turns the same
 * failure into a listener result. A purchase goes out through launchPurchaseFlow, which stores
 * mRequestCode and mPurchaseListener, and comes back through handleActivityResult, which the
 * caller's activity must forward. dispose unbinds the service and clears all of this state. Every
 * outcome is an IabResult carrying either a service code or one of the helper's negative codes.
 */
package com.ralvanex.acountry.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ralvanex.acountry.Logger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's In-app Billing v3 service for in-app products. Purchases are not checked
 * here: the caller gets their original data and signature. Asynchronous calls run on a worker
 * thread and report on the thread that created the helper.
 */
public class IabHelper {
    /**
     * Service response codes that the code tests by name; codes 2, 4, 5, 7 and 8 appear only as
     * text in getResponseDesc.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * The helper's own result codes, kept negative and apart from the service codes 0 to 8 that
     * getResponseDesc names.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Passed as the API version in every service call made here: the support check, purchases,
     * details, buy intent and consume.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * startSetup pairs this action with setPackage(VENDING_PACKAGE), so the bind can resolve only
     * to a service in the store's package.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";
    /**
     * Bundle keys for reading service replies and for building the SKU details query.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Uses the creating thread's looper, or the main looper when that thread has none, so that the
     * posted listener callbacks of the async methods have a thread to run on.
     */
    private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mSetupDone = false;
    private boolean mDebugLog = false;
    /**
     * This field and mPurchaseListener describe the one pending purchase flow; a second launch
     * overwrites both. A null listener means no flow is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // Keeps the application context, so bindService and unbindService use the same context and
        // the helper holds no reference to an activity.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Logger.debug("[IabHelper] " + msg);
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Builds the text that IabResult appends to its message. For example, 7 gives "7:Item Already
     * Owned", while -1002 falls to the default and gives "-1002:Unknown", because -1005 is the
     * only helper code with its own text.
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            default: return code + ":Unknown";
        }
    }

    /**
     * Binds to the billing service and checks that it sells in-app products for this app.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps the binder for the service's calls; a null result is checked
                // on the next lines.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A null interface counts as billing unavailable (3), just like a device that
                    // does not support v3 in-app products.
                    response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only code 0 marks setup as done. For example, a response of 3 leaves the flag
                // false, so later queries and consumes throw.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect clears state without telling any listener; operations after this
                // fail through checkSetupDone until setup runs again.
                mService = null;
                mSetupDone = false;
            }
        };

        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        // When the bind fails there is nothing to unbind, so the connection is dropped to keep
        // dispose from calling unbindService. The listener is then called before startSetup
        // returns.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Safe to call after a failed bind, because mServiceConn is null then. Clearing
     * mPurchaseListener makes a later activity result for an old flow return false from
     * handleActivityResult.
     */
    public void dispose() {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Queries owned purchases only, with no product details.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Finds the owned purchases and, when asked, the details of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The check runs on the caller's thread, so a missing setup throws to the caller instead
        // of reaching the listener.
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced on any failure. On failure the inventory is
                // set to null, so the listener never sees a partly filled one.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = new Inventory();
                try {
                    int response = queryPurchases(inv);
                    // Details are fetched only when they are asked for, moreSkus is non-null and
                    // the purchase query returned 0.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreSkus != null)
                        response = querySkuDetails(inv, moreSkus);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory.");
                        inv = null;
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                    inv = null;
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    inv = null;
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }, "iab-query").start();
    }

    /**
     * Pages through owned purchases, passing each reply's continuation token into the next call.
     * It stops at a null or empty token, or returns early with the first non-zero code. Purchases
     * from all pages go into inv.
     */
    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Either list missing gives -1002 (IABHELPER_BAD_RESPONSE).
            if (data == null || signatures == null)
                return IABHELPER_BAD_RESPONSE;
            // Data and signature lists are paired by index. Purchase's constructor can throw
            // JSONException, which queryInventoryAsync reports as -1002.
            for (int i = 0; i < data.size(); i++)
                inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes only that type.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        // When the details list is absent, a non-zero code is passed on, and a code of 0 (or no
        // code, since getInt then gives 0) becomes -1002.
        if (!details.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = details.getInt(RESPONSE_CODE);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        // Each details JSON becomes a SkuDetails, stored under its product id.
        for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
            inv.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Opens the store's buy page for sku; the result arrives through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            // Runs inside the try, so a missing setup reaches the listener as -1008 with the
            // exception's message instead of throwing.
            checkSetupDone("launchPurchaseFlow");
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the intent is sent so that handleActivityResult can match the result
            // that comes back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The activity gets requestCode back in onActivityResult and must pass it to
            // handleActivityResult. The empty Intent is the fill-in, with no flags.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return;
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        } catch (IllegalStateException e) {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, e.getMessage());
        }
        // Any failure clears the pending listener, so no later activity result is matched to this
        // flow.
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the buy page's result; false when the result is not of this helper's purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Claims only the result with the stored request code while a flow is pending. The
        // listener is cleared before it is called, so each flow reports at most once.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as 0. Going through Number accepts either an Integer or a
        // Long extra.
        Object code = data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE);
        int responseCode = code == null ? BILLING_RESPONSE_RESULT_OK : ((Number)code).intValue();

        // Example: RESULT_OK with code 7 skips this branch and reaches the next one, where the
        // listener gets code 7 and "Problem purchasing item." RESULT_OK with code 0 continues
        // here.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // A successful result without purchase data or a signature becomes -1008.
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel reports -1005 whatever response code came with it.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Consumes an owned purchase, so that its product can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Checked on the caller's thread before the worker starts, as in queryInventoryAsync.
        checkSetupDone("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                // Purchase reads its token with optString, so a missing token is an empty string.
                // That gives -1007 without calling the service.
                if (token == null || token.length() == 0) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.mSku);
                } else {
                    try {
                        // The consume call returns the response code directly, with no Bundle.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.mSku : "Error consuming sku " + purchase.mSku);
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.mSku);
                    }
                }
                final IabResult finalResult = result;
                // Posted to mHandler's thread together with the purchase that was consumed.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "iab-consume").start();
    }
}
