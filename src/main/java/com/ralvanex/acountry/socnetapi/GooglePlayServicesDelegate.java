package com.ralvanex.acountry.socnetapi;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

/**
 * The activity's link to Google Play services (games and plus clients).
 */
public class GooglePlayServicesDelegate
{
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;

	static final String GMS_PACKAGE = "com.google.android.gms";

	private ACountry activity;
	private GameMain game;
	private int requestedClients = 0;

	public GooglePlayServicesDelegate(ACountry activity, GameMain game)
	{
		this.activity = activity;
		this.game = game;
	}

	/**
	 * clients is a mask of CLIENT_GAMES and CLIENT_PLUS.
	 */
	public void setup(int clients)
	{
		requestedClients = clients;
		Logger.info("[GPS] setup clients=" + clients + " available=" + isGooglePlayServicesAvailable());
	}

	public int getRequestedClients()
	{
		return requestedClients;
	}

	public boolean isGooglePlayServicesAvailable()
	{
		try {
			activity.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.info("[GPS] onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
	}

	public void onDestroy()
	{
		Logger.info("[GPS] onDestroy");
	}
}
