/*
 * Talks to the old Market Billing service. Each request is queued, the service is bound on demand,
 * and the queue runs in order once the binder arrives. A request that gets a request id stays in
 * mSentRequests until a RESPONSE_CODE broadcast with that id comes in. The receiver is registered
 * with each successful bind and unregistered in unbind. setContext must come before any request,
 * since binding and the request bundles use the context.
 */
package com.ralvanex.acountry.iap;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralvanex.acountry.Consts;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Client of Google Play's old Market Billing service (API version 1). Requests made before the
 * service is bound wait until it is; a purchase's outcome comes later as a RESPONSE_CODE
 * broadcast for its request id, and every answer goes to the observer through ResponseHandler.
 */
public class BillingService
{
	static final String VENDING_PACKAGE = "com.android.vending";

	/**
	 * A request to the service; run() sends it and returns the service's request id (or -1).
	 */
	abstract class BillingRequest
	{
		/**
		 * -1 means no broadcast will follow, so the request is not kept.
		 */
		abstract long run() throws RemoteException;

		Bundle makeRequestBundle(String method)
		{
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}
	}

	class CheckBillingSupported extends BillingRequest
	{
		long run() throws RemoteException
		{
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int code = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			// Only RESULT_OK counts as supported. The answer is reported at once and no broadcast
			// is awaited.
			ResponseHandler.checkBillingSupportedResponse(code == Consts.ResponseCode.RESULT_OK.ordinal());
			return -1;
		}
	}

	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		long run() throws RemoteException
		{
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null)
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// Without a purchase intent, the service refused at once. Its code is mapped by
			// position, for example 4 gives RESULT_ITEM_UNAVAILABLE, and it is reported now.
			if (pendingIntent == null) {
				ResponseHandler.responseCodeReceived(this, Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
				return -1;
			}
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			// A missing request id gives -1, so such a purchase is not tracked for a broadcast.
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
		}
	}

	/**
	 * A request to restore the owned items; this client does not send it.
	 */
	public class RestoreTransactions
	{
	}

	private Context mContext;
	private IMarketBillingService mService;
	private ServiceConnection mConnection;
	/**
	 * This holds requests waiting for the service, in the order they were made.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * This holds requests sent and awaiting their broadcast, keyed by the service's request id.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	private final BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast without an id reads as -1, which no request has. Ids unknown here or
			// belonging to other request kinds are dropped, and a missing code becomes
			// RESULT_ERROR.
			long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
			BillingRequest request = mSentRequests.remove(requestId);
			if (request instanceof RequestPurchase)
				ResponseHandler.responseCodeReceived((RequestPurchase)request,
						Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
		}
	};

	public void setContext(Context context)
	{
		mContext = context;
	}

	public IMarketBillingService getService()
	{
		return mService;
	}

	public boolean checkBillingSupported()
	{
		return request(new CheckBillingSupported());
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		return request(new RequestPurchase(productId, developerPayload));
	}

	/**
	 * Sends the purchase requests still waiting for the service, once it is bound.
	 */
	public void completePendingPurchases()
	{
		if (mService != null)
			runPendingRequests();
	}

	public void unbind()
	{
		// The receiver is unregistered only while bound, matching its registration in bind. Queued
		// requests stay queued.
		if (mConnection != null) {
			mContext.unbindService(mConnection);
			mContext.unregisterReceiver(mResponseReceiver);
		}
		mConnection = null;
		mService = null;
	}

	private boolean request(BillingRequest request)
	{
		// The request is always queued first. It runs now when the service is bound, otherwise
		// once binding completes. False means binding failed and the request is left in the queue.
		mPendingRequests.add(request);
		if (mService != null) {
			runPendingRequests();
			return true;
		}
		return bind();
	}

	private boolean bind()
	{
		// A binding already under way counts as success, so one connection serves all waiting
		// requests.
		if (mConnection != null)
			return true;
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IMarketBillingService.Stub.asInterface(service);
				runPendingRequests();
			}

			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(VENDING_PACKAGE);
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			Logger.error("[BillingService] could not bind to the billing service");
			// Clearing the connection lets a later request try to bind again.
			mConnection = null;
			return false;
		}
		mContext.registerReceiver(mResponseReceiver, new IntentFilter(Consts.ACTION_RESPONSE_CODE));
		return true;
	}

	private void runPendingRequests()
	{
		BillingRequest request;
		// The loop stops if the service disconnects midway. Each request leaves the queue before
		// it runs, so one that throws RemoteException is logged and dropped.
		while (mService != null && (request = mPendingRequests.poll()) != null) {
			try {
				long requestId = request.run();
				if (requestId >= 0)
					mSentRequests.put(requestId, request);
			} catch (RemoteException e) {
				Logger.error("[BillingService] remote exception: " + e.getMessage());
			}
		}
	}
}
