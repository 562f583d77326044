/*
 * Carries out the social network operations for Facebook through the activity's FacebookDelegate
 * and the Facebook SDK, reporting through the base class's complete and error callbacks. Errors
 * use -6 for a cancel and -4 for Graph or dialog failures. login stores the token and packed
 * authentication values, then waits for a profile of the same user before completing. The friends,
 * invite and wall operations return false without any callback when there is no current access
 * token.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.WebDialog;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook through the activity's FacebookDelegate: login, logout, friends (Graph API), app
 * requests and feed posts (web dialogs), and the landing request of the link that opened the
 * game.
 */
public class FacebookAdapter extends NetworkAdapter
{
	private final FacebookDelegate delegate;

	FacebookAdapter(ACountry activity, NetworkFactory factory)
	{
		super(activity, factory);
		Logger.info("[FACEBOOK] create adapter");
		// Read once from the static field, so it must be set before the adapter is created; later
		// changes to that field are not seen.
		delegate = ACountry.facebookDelegate;
		userProfile = new UserProfile();
		friendsProfiles = new ArrayList<UserProfile>();
	}

	@Override
	public boolean login(String authenticate_server)
	{
		setCurrent();
		delegate.login(new FacebookDelegate.LoginListener() {
			public void onComplete()
			{
				// Relies on the SDK having a current token when login completes; the code uses it
				// without a null check.
				final AccessToken token = AccessToken.getCurrentAccessToken();
				isLogged = true;
				accessToken = token.getToken();
				// Newline-separated key and value pairs. For example, token "ABC" for user "42"
				// gives "access_token\nABC\nuser_id\n42\n".
				packed_auth_params = "access_token\n" + accessToken + "\nuser_id\n" + token.getUserId() + "\n";
				Profile profile = Profile.getCurrentProfile();
				// A cached profile is used only if it belongs to the token's user, so a previous
				// user's profile is never reported.
				if (profile != null && profile.getId().equals(token.getUserId())) {
					onProfile(profile);
					return;
				}
				// The SDK fetches the user's profile after this callback; the engine gets the user
				// with it.
				new ProfileTracker() {
					@Override
					protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
					{
						if (currentProfile != null && currentProfile.getId().equals(token.getUserId())) {
							// Tracking stops at the first matching profile. onLoginComplete is
							// reached only through onProfile, so login finishes only when such a
							// profile arrives.
							stopTracking();
							onProfile(currentProfile);
						}
					}
				};
				Profile.fetchProfileForCurrentAccessToken();
			}

			public void onCancel()
			{
				isLogged = false;
				// A cancelled login is reported as -6.
				onLoginError(-6);
			}

			public void onError(int error_code)
			{
				isLogged = false;
				onLoginError(error_code);
			}
		}, useDevServer());
		return true;
	}

	private void onProfile(Profile profile)
	{
		// Takes the picture URI for a 200 by 200 picture.
		userProfile = new UserProfile().withNames(profile.getId(), profile.getFirstName(), profile.getLastName(),
				profile.getProfilePictureUri(200, 200).toString());
		onLoginComplete();
	}

	@Override
	public boolean logout()
	{
		delegate.logout();
		FacebookDelegate.resetLastLoginState();
		// Reported at once, without waiting for any answer from the delegate.
		onLogoutComplete();
		return true;
	}

	@Override
	public boolean isLogged()
	{
		// Asks the delegate rather than returning the isLogged field set in login.
		return delegate.isLogged();
	}

	/**
	 * The friends who play the game; the result arrives through the friends callbacks, a Graph
	 * API error as -4.
	 */
	@Override
	public boolean queryFriends()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null)
			return false;

		GraphRequest request = GraphRequest.newMyFriendsRequest(token, new GraphRequest.GraphJSONArrayCallback() {
			public void onCompleted(JSONArray friends, GraphResponse response)
			{
				if (response.getError() != null || friends == null) {
					Logger.error("[FACEBOOK] friends error: " + response.getError());
					onQueryFriendsError(-4);
					return;
				}
				// The list is cleared only on success, so a Graph error leaves the previous
				// friends in place.
				friendsProfiles.clear();
				for (int i = 0; i < friends.length(); i++) {
					JSONObject f = friends.optJSONObject(i);
					// Entries that are not JSON objects are skipped. Missing names become null,
					// while a missing id becomes an empty string.
					if (f != null)
						friendsProfiles.add(new UserProfile().withNames(f.optString("id"), f.optString("first_name", null),
								f.optString("last_name", null), null));
				}
				onQueryFriendsComplete();
			}
		});
		Bundle parameters = new Bundle();
		// Asks the Graph API for just the fields read above.
		parameters.putString("fields", "id,first_name,last_name");
		request.setParameters(parameters);
		request.executeAsync();
		return true;
	}

	/**
	 * Sends an app request to userId through the requests dialog; closing it is -6, an error -4.
	 */
	@Override
	public boolean inviteFriend(String userId, String message)
	{
		if (AccessToken.getCurrentAccessToken() == null)
			return false;

		Bundle parameters = new Bundle();
		parameters.putString("to", userId);
		parameters.putString("message", message);
		// The cancel listener handles a dismissed dialog and reports it as -6.
		delegate.dialog("apprequests", parameters, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				onInviteFriendError(-6);
			}
		}, new WebDialog.OnCompleteListener() {
			public void onComplete(Bundle values, FacebookException error)
			{
				// Counts as sent only when the result holds a "request" key. With no error, or
				// with a cancel exception, the result is -6; any other error is -4.
				if (error == null && values != null && values.containsKey("request"))
					onInviteFriendComplete();
				else
					onInviteFriendError((error instanceof FacebookOperationCanceledException || error == null) ? -6 : -4);
			}
		});
		return true;
	}

	/**
	 * Opens the feed dialog with the engine's values (name, caption, description, link, picture).
	 */
	@Override
	public boolean sendToWall(HashMap<String, String> params, int[] imagePixels, int imageWidth, int imageHeight)
	{
		if (AccessToken.getCurrentAccessToken() == null)
			return false;

		Bundle parameters = new Bundle();
		// Every engine value is passed to the dialog as a string parameter.
		for (Map.Entry<String, String> p : params.entrySet())
			parameters.putString(p.getKey(), p.getValue());
		// No listeners are given, so the engine gets no completion or error report for a feed
		// post.
		delegate.dialog("feed", parameters, null, null);
		return true;
	}

	@Override
	public HashMap<String, String> getSocialRequest(boolean doClear)
	{
		return delegate.getSocialRequest(doClear);
	}

	@Override
	public String getTargetUrl()
	{
		return delegate.getTargetUrl();
	}

	@Override
	public int getFlags()
	{
		return 270;
	}
}
