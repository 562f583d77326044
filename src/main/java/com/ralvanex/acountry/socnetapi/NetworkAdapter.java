package com.ralvanex.acountry.socnetapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the social network adapters the engine drives. Each outcome of an asynchronous job
 * reaches the engine through a native callback; the engine reads the profiles packed as JSON.
 */
public abstract class NetworkAdapter
{
	protected ACountry activity;
	protected NetworkFactory networkFactory;

	protected UserProfile userProfile = null;
	protected List<UserProfile> friendsProfiles = null;
	protected boolean isLogged = false;
	protected String accessToken = "";
	protected String packed_auth_params = "";
	protected String fanClubUrl = "";

	NetworkAdapter(ACountry activity, NetworkFactory factory)
	{
		this.activity = activity;
		this.networkFactory = factory;
	}

	public abstract boolean login(String authenticate_server);
	public abstract boolean logout();
	public abstract boolean isLogged();

	/*
	 * What a network does not support answers false, "" or null; an adapter overrides the jobs its
	 * network has.
	 */

	public boolean checkUID(String uid)
	{
		return !TextUtils.isEmpty(uid);
	}

	public boolean queryFriends()
	{
		return false;
	}

	public boolean inviteFriend(String userId, String message)
	{
		return false;
	}

	public boolean requestUsersProfiles(String userIds, long requestId)
	{
		return false;
	}

	public boolean sendToWall(HashMap<String, String> params, int[] imagePixels, int imageWidth, int imageHeight)
	{
		return false;
	}

	public boolean sendScore(String category, int value)
	{
		return false;
	}

	public boolean queryRequests()
	{
		return false;
	}

	public String getRequests()
	{
		return "";
	}

	public HashMap<String, String> getSocialRequest(boolean doClear)
	{
		return null;
	}

	public boolean removeSocialRequest(HashMap<String, String> request)
	{
		return false;
	}

	public String getTargetUrl()
	{
		return "";
	}

	public int getFlags()
	{
		return 0;
	}

	public void deInit()
	{
	}

	public boolean loginFanClub(int contractId)
	{
		return false;
	}

	public boolean isFanClubAvailable(int contractId)
	{
		return false;
	}

	public void setFanClubUrl(String url)
	{
		fanClubUrl = (url == null) ? "" : url;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onResume()
	{
	}

	//-------------------------------------------------------------------------
	// what the engine reads
	//-------------------------------------------------------------------------

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getPackedAuthParams()
	{
		return packed_auth_params;
	}

	public String getUserProfile()
	{
		return (userProfile == null) ? "" : UserSerializer.toJSON(userProfile);
	}

	public String getFriendsProfiles()
	{
		return (friendsProfiles == null) ? "[]" : UserSerializer.toJSON(friendsProfiles);
	}

	//-------------------------------------------------------------------------
	// helpers for the adapters
	//-------------------------------------------------------------------------

	protected boolean useDevServer()
	{
		return networkFactory.useDevServer();
	}

	/**
	 * Makes this adapter the one that gets the activity's results and resumes.
	 */
	protected void setCurrent()
	{
		networkFactory.setCurrentAdapter(this);
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, 32 digits.
	 */
	protected static String md5(String s)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			Logger.error("[NetworkAdapter] md5 error: " + e.getMessage());
			return "";
		}
	}

	/**
	 * The array's strings joined with commas, pageSize to a string: 120 ids in pages of 50 give
	 * three strings of 50, 50 and 20 ids.
	 */
	protected static List<String> jsonArrayToListOfString(JSONArray array, int pageSize) throws JSONException
	{
		List<String> pages = new ArrayList<String>();
		StringBuilder page = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			if (i % pageSize != 0)
				page.append(',');
			page.append(array.getString(i));
			if (i % pageSize == pageSize - 1 || i == array.length() - 1) {
				pages.add(page.toString());
				page.setLength(0);
			}
		}
		return pages;
	}

	protected void onLoginComplete()
	{
		Logger.info("[NetworkAdapter] login complete");
		nativeOnLoginComplete();
	}

	protected void onLoginError(int error)
	{
		Logger.error("[NetworkAdapter] login error: " + error);
		nativeOnLoginError(error);
	}

	protected void onLogoutComplete()
	{
		isLogged = false;
		nativeOnLogoutComplete();
	}

	protected void onQueryFriendsComplete()
	{
		nativeOnQueryFriendsComplete();
	}

	protected void onQueryFriendsError(int error)
	{
		nativeOnQueryFriendsError(error);
	}

	protected void onUsersProfilesRequestComplete(List<UserProfile> profiles, String requestId)
	{
		nativeOnUsersProfilesRequestComplete(profiles == null ? "[]" : UserSerializer.toJSON(profiles), requestId);
	}

	protected void onUsersProfilesRequestError(int error, String requestId)
	{
		nativeOnUsersProfilesRequestError(error, requestId);
	}

	protected void onInviteFriendComplete()
	{
		nativeOnInviteFriendComplete();
	}

	protected void onInviteFriendError(int error)
	{
		nativeOnInviteFriendError(error);
	}

	/**
	 * GETs a URL and parses its body as a JSON object: -9 for a protocol error, -8 for an I/O
	 * error, -10 for a body that is not JSON.
	 */
	class HttpRequestTask extends AsyncTask<String, Long, JSONResponce>
	{
		@Override
		protected JSONResponce doInBackground(String... url)
		{
			JSONResponce result = new JSONResponce();
			try {
				HttpResponse response = ACountry.getDefaultHttpClient().execute(new HttpGet(url[0]), new BasicHttpContext());
				result.setJSONObject(new JSONObject(EntityUtils.toString(response.getEntity())));
			} catch (ClientProtocolException e) {
				result.setErrorCode(-9);
			} catch (IOException e) {
				result.setErrorCode(-8);
			} catch (JSONException e) {
				result.setErrorCode(-10);
			}
			if (result.getErrorCode() != 0)
				Logger.error("[NetworkAdapter] request error " + result.getErrorCode() + ": " + url[0]);
			return result;
		}
	}

	/**
	 * Asks the game's server for the user's signature (sq_sig), which becomes the access token
	 * and completes the login; a reply without one fails it with -9.
	 */
	class RequestSqSignatureTask extends HttpRequestTask
	{
		@Override
		protected void onPostExecute(JSONResponce result)
		{
			JSONObject json = result.getJSONObject();
			if (result.getErrorCode() == 0 && json != null && json.has("sq_sig")) {
				accessToken = json.optString("sq_sig");
				onLoginComplete();
			} else {
				isLogged = false;
				onLoginError(result.getErrorCode() != 0 ? result.getErrorCode() : -9);
			}
		}
	}

	native void nativeOnLoginComplete();
	native void nativeOnLoginError(int error);
	native void nativeOnLogoutComplete();
	native void nativeOnQueryFriendsComplete();
	native void nativeOnQueryFriendsError(int error);
	native void nativeOnUsersProfilesRequestComplete(String profilesJson, String requestId);
	native void nativeOnUsersProfilesRequestError(int error, String requestId);
	native void nativeOnInviteFriendComplete();
	native void nativeOnInviteFriendError(int error);
}
