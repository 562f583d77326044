/*
 * Keeps a single static observer slot, guarded by the class lock through synchronized. register
 * replaces any earlier observer. Answers are posted to the observer's handler, except the buy
 * page, which starts directly on the calling thread.
 */
package com.ralvanex.acountry.iap;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralvanex.acountry.Consts;

/**
 * Passes the old Market Billing service's answers to the one registered PurchaseObserver, on its
 * thread. Answers that come with no observer registered are dropped.
 */
public class ResponseHandler
{
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer)
	{
		// Clears the slot only if it still holds this observer, so a late unregister of an old
		// observer leaves a newer one in place.
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported)
	{
		// The observer is copied at posting time, so the Runnable calls that observer even if
		// another registers before it runs.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
	}

	static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		if (sPurchaseObserver != null)
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	static synchronized void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode)
	{
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
	}
}
