package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

/**
 * The activity's link to Google Play services (games and plus clients): the games sign-in, which
 * Google Play services' sign-in screen answers with the player.
 */
public class GooglePlayServicesDelegate
{
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int RC_SIGN_IN = 9001;

	static final String GMS_PACKAGE = "com.google.android.gms";
	static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

	public interface SignInListener
	{
		void onSignInSucceeded(String playerId, String displayName);
		void onSignInFailed(int error);
	}

	private SignInListener signInListener = null;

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

	public boolean isGooglePlayServicesAvailable()
	{
		try {
			activity.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the sign-in screen for the requested clients; the result arrives in onActivityResult.
	 */
	public void signIn(SignInListener listener)
	{
		signInListener = listener;
		Intent intent = new Intent(ACTION_SIGN_IN).setPackage(GMS_PACKAGE).putExtra("clients", requestedClients);
		activity.startActivityForResult(intent, RC_SIGN_IN);
	}

	public void signOut()
	{
		Logger.info("[GPS] sign out");
		signInListener = null;
	}

	/**
	 * The sign-in screen's answer: the player on RESULT_OK, -6 when cancelled, -1 otherwise.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.info("[GPS] onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		if (requestCode != RC_SIGN_IN || signInListener == null)
			return;
		SignInListener listener = signInListener;
		signInListener = null;
		String playerId = (data == null) ? null : data.getStringExtra("player_id");
		if (resultCode == Activity.RESULT_OK && playerId != null) {
			listener.onSignInSucceeded(playerId, data.getStringExtra("display_name"));
		} else {
			listener.onSignInFailed(resultCode == Activity.RESULT_CANCELED ? -6 : -1);
		}
	}

	public void onDestroy()
	{
		Logger.info("[GPS] onDestroy");
	}
}
