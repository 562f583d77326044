package com.ralvanex.acountry.socnetapi;

import android.text.TextUtils;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;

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

	@Override
	public boolean checkUID(String uid)
	{
		return !TextUtils.isEmpty(uid);
	}

	@Override
	public boolean queryFriends()
	{
		return false;
	}

	@Override
	public boolean inviteFriend(String userId, String message)
	{
		return false;
	}

	@Override
	public boolean requestUsersProfiles(String userIds, long requestId)
	{
		return false;
	}

	@Override
	public boolean sendToWall(HashMap<String, String> params, int[] imagePixels, int imageWidth, int imageHeight)
	{
		return false;
	}

	@Override
	public boolean sendScore(String category, int value)
	{
		return false;
	}

	@Override
	public boolean queryRequests()
	{
		return false;
	}

	@Override
	public String getRequests()
	{
		return "";
	}

	@Override
	public HashMap<String, String> getSocialRequest(boolean doClear)
	{
		return null;
	}

	@Override
	public boolean removeSocialRequest(HashMap<String, String> request)
	{
		return false;
	}

	@Override
	public String getTargetUrl()
	{
		return "";
	}

	@Override
	public int getFlags()
	{
		return 0;
	}

	@Override
	public void deInit()
	{
	}
}
