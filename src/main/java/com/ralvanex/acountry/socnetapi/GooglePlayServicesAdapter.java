package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

/**
 * Google Play games sign-in through the activity's GooglePlayServicesDelegate. Sign-in is all it
 * does: friends, invites, wall, score and requests are not supported.
 */
public class GooglePlayServicesAdapter extends NetworkAdapter
{
	private final GooglePlayServicesDelegate delegate;

	GooglePlayServicesAdapter(ACountry activity, NetworkFactory factory)
	{
		super(activity, factory);
		Logger.info("[GPS] create adapter");
		delegate = activity.getGooglePlayServices();
		userProfile = new UserProfile();
	}

	/**
	 * Without Google Play services the login fails at once with -3.
	 */
	@Override
	public boolean login(String authenticate_server)
	{
		setCurrent();
		if (!delegate.isGooglePlayServicesAvailable()) {
			onLoginError(-3);
			return false;
		}
		delegate.signIn(new GooglePlayServicesDelegate.SignInListener() {
			public void onSignInSucceeded(String playerId, String displayName)
			{
				isLogged = true;
				userProfile = new UserProfile().withNames(playerId, displayName, null, null);
				onLoginComplete();
			}

			public void onSignInFailed(int error)
			{
				isLogged = false;
				onLoginError(error);
			}
		});
		return true;
	}

	@Override
	public boolean logout()
	{
		delegate.signOut();
		onLogoutComplete();
		return true;
	}

	@Override
	public boolean isLogged()
	{
		return isLogged;
	}
}
