/*
 * The app subclasses this to receive the old billing service's answers through the four abstract
 * callbacks. ResponseHandler calls post to run those callbacks on the thread of the given handler,
 * and calls startBuyPageActivity to open the store page from the given activity.
 */
package com.ralvanex.acountry.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralvanex.acountry.Consts;
import com.ralvanex.acountry.Logger;

/**
 * Receives the old Market Billing service's answers (through ResponseHandler) on its handler's
 * thread, and opens the store's buy page from its activity.
 */
public abstract class PurchaseObserver
{
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try {
			// Started without a request code, so the activity gets no onActivityResult for this
			// page. A send failure is only logged and no callback reports it.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Logger.error("[PurchaseObserver] error starting the buy page: " + e.getMessage());
		}
	}

	void post(Runnable r)
	{
		// Decides the thread that every callback posted by ResponseHandler runs on.
		mHandler.post(r);
	}
}
