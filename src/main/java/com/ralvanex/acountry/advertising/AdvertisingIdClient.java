/*
 * Reads the advertising id and the limit-ad-tracking flag from Google Play services by binding its
 * identifier service and making two raw Binder transactions. getAdvertisingIdInfo binds, waits up
 * to ten seconds for the binder, runs getId and then isLimitAdTracking, and unbinds whether these
 * succeed or throw.
 */
package com.ralvanex.acountry.advertising;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asks Google Play services' advertising id service for the advertising id. Blocks, so it must not
 * run on the main thread.
 */
public class AdvertisingIdClient
{
	static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	static final String SERVICE_PACKAGE = "com.google.android.gms";
	static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	static final int TRANSACTION_GET_ID = 1;
	static final int TRANSACTION_IS_LIMIT_AD_TRACKING = 2;
	private static final int CONNECT_TIMEOUT_SECONDS = 10;

	public static final class AdInfo
	{
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled)
		{
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId()
		{
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return limitAdTrackingEnabled;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception
	{
		// ServiceConnection callbacks arrive on the main thread, so waiting for the binder there
		// would block the very callback it waits for.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Cannot be called from the main thread");

		// With a capacity of one, offer drops any further binder instead of blocking the callback.
		final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				if (service != null)
					binders.offer(service);
			}

			public void onServiceDisconnected(ComponentName name)
			{
			}
		};

		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		// A failed bind ends the call before any waiting starts.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			throw new IOException("Google Play services not available");

		try {
			// poll returns null once the timeout passes without a connection.
			IBinder binder = binders.poll(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (binder == null)
				throw new IOException("Google Play services did not connect");
			return new AdInfo(getId(binder), isLimitAdTracking(binder));
		} finally {
			// This runs after success, timeout or a remote error alike, so the binding never
			// outlives the call.
			context.unbindService(connection);
		}
	}

	private static String getId(IBinder binder) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The token must match the service's descriptor for the service to accept the call.
			data.writeInterfaceToken(SERVICE_DESCRIPTOR);
			binder.transact(TRANSACTION_GET_ID, data, reply, 0);
			// This rethrows any exception the service wrote into the reply, before the result is
			// read.
			reply.readException();
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	private static boolean isLimitAdTracking(IBinder binder) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(SERVICE_DESCRIPTOR);
			data.writeInt(1);
			binder.transact(TRANSACTION_IS_LIMIT_AD_TRACKING, data, reply, 0);
			reply.readException();
			return reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
