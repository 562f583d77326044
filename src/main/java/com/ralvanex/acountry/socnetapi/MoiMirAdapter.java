/*
 * Logs the player in through the network's OAuth page shown in HttpDialog, then reads the player's
 * own profile, and once logged in reads friends and other users' profiles over the REST API. login
 * fills app_id, secret_key and api_server from the "mm" adapter preferences, and the dialog fills
 * accessToken; apiUrl needs all of these, so each API call must come after a login. Every API call
 * runs as an ApiTask, whose kind sends the parsed result to the login, friends or profiles
 * callbacks of NetworkAdapter.
 */
package com.ralvanex.acountry.socnetapi;

import android.os.AsyncTask;
import android.os.Bundle;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.HttpDialog;
import com.ralvanex.acountry.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moi Mir (mail.ru): login through its OAuth page in the web dialog, then the player's profile;
 * friends and users' profiles from its REST API, whose calls are signed with
 * md5(sorted "key=value" pairs + secret key).
 */
public class MoiMirAdapter extends NetworkAdapter
{
	private static final String REDIRECT_URI = "http://connect.mail.ru/oauth/success.html";

	private String app_id;
	private String secret_key;
	/**
	 * Default endpoint, replaced in login when the preferences carry api_server.
	 */
	private String api_server = "http://www.appsmail.ru/platform/api";

	MoiMirAdapter(ACountry activity, NetworkFactory factory)
	{
		super(activity, factory);
		Logger.info("[MOIMIR] create adapter");
		userProfile = new UserProfile();
		friendsProfiles = new ArrayList<UserProfile>();
	}

	/**
	 * Returns true when the dialog opens; a closed dialog fails the login with -6, a page error
	 * with -5, the network's refusal with -4.
	 */
	@Override
	public boolean login(String authenticate_server)
	{
		setCurrent();
		Bundle cfg = GameConfig.getSocNetAdapterPreferences("mm", useDevServer());
		app_id = cfg.getString("app_id");
		secret_key = cfg.getString("secret_key");
		api_server = cfg.getString("api_server", api_server);
		// With response_type=token the dialog's Bundle carries access_token and x_mailru_vid
		// directly, and no code exchange follows.
		String url = cfg.getString("oauth_server", "https://connect.mail.ru") + "/oauth/authorize?client_id=" + app_id
				+ "&response_type=token&redirect_uri=" + REDIRECT_URI;

		new HttpDialog(activity, url, new HttpDialog.HttpDialogListener() {
			public void onComplete(Bundle values)
			{
				accessToken = values.getString("access_token");
				userProfile.setUserID(values.getString("x_mailru_vid"));
				// Keys and values, each followed by a newline: a token t and id 42 pack as
				// "access_token\nt\nuser_id\n42\n".
				packed_auth_params = "access_token\n" + accessToken + "\nuser_id\n" + userProfile.getUserID() + "\n";
				// The login is not reported here; it completes or fails when this "me" call
				// returns.
				new ApiTask("me", null).execute("users.getInfo", "uids=" + userProfile.getUserID());
			}

			public void onError(String error)
			{
				onLoginError(-5);
			}

			public void onCancel()
			{
				onLoginError(-6);
			}

			public void onSocNetworkError(String error)
			{
				onLoginError(-4);
			}
		}, NetworkTypes.sqc_network_moi_mir, useDevServer()).show();
		// True only means the dialog is showing; the outcome arrives through the callbacks.
		return true;
	}

	/**
	 * The signed URL of an API method call with the given "key=value" parameters.
	 */
	String apiUrl(String method, List<String> parameters)
	{
		// Adds to the caller's list, so each call needs a fresh list. Sorting whole "key=value"
		// strings orders them by key: with uids=42, app_id=7 and session_key=t the order is
		// app_id=7, method=…, secure=1, session_key=t, uids=42, since "secure" sorts before
		// "session_key".
		parameters.add("method=" + method);
		parameters.add("app_id=" + app_id);
		parameters.add("session_key=" + accessToken);
		parameters.add("secure=1");
		Collections.sort(parameters);
		StringBuilder base = new StringBuilder();
		StringBuilder url = new StringBuilder(api_server).append('?');
		for (String p : parameters) {
			base.append(p);
			url.append(p).append('&');
		}
		// sig is the md5 of the sorted pairs run together with no separator, followed by
		// secret_key; it goes last in the URL and is not part of what it signs.
		return url.append("sig=").append(md5(base + secret_key)).toString();
	}

	/**
	 * Calls an API method (params[0], then "key=value" parameters); kind says which job it is:
	 * "me", "friends" or "users" (with its request id).
	 */
	private class ApiTask extends AsyncTask<String, Void, JSONResponce>
	{
		private final String kind;
		private final String requestId;

		ApiTask(String kind, String requestId)
		{
			this.kind = kind;
			this.requestId = requestId;
		}

		@Override
		protected JSONResponce doInBackground(String... params)
		{
			JSONResponce result = new JSONResponce();
			List<String> parameters = new ArrayList<String>();
			for (int i = 1; i < params.length; i++)
				parameters.add(params[i]);
			try {
				String body = EntityUtils.toString(ACountry.getDefaultHttpClient()
						.execute(new HttpGet(apiUrl(params[0], parameters)), new BasicHttpContext()).getEntity());
				// Only an array body yields profiles; an object body, such as an error reply, is
				// parsed but later counted as -4.
				if (body.trim().startsWith("["))
					result.setJSONArray(new JSONArray(body));
				else
					result.setJSONObject(new JSONObject(body));
			} catch (IOException e) {
				result.setErrorCode(-8);
			} catch (JSONException e) {
				result.setErrorCode(-10);
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONResponce result)
		{
			List<UserProfile> profiles = new ArrayList<UserProfile>();
			JSONArray users = result.getJSONArray();
			// The task's error comes first, then -4 when there is no array, else 0; a non-zero
			// error skips the loop below.
			int error = result.getErrorCode() != 0 ? result.getErrorCode() : (users == null ? -4 : 0);
			for (int i = 0; error == 0 && i < users.length(); i++) {
				JSONObject u = users.optJSONObject(i);
				// Entries that are not objects are skipped; a missing uid gives "", and missing
				// names or picture give null.
				if (u != null)
					profiles.add(new UserProfile().withNames(u.optString("uid"), u.optString("first_name", null),
							u.optString("last_name", null), u.optString("pic_big", null)));
			}

			if (kind.equals("me")) {
				// An empty array also fails the login, with -4.
				if (error != 0 || profiles.isEmpty()) {
					isLogged = false;
					onLoginError(error != 0 ? error : -4);
				} else {
					// Replaces the profile whose id login set, so the id now comes from the API
					// reply.
					userProfile = profiles.get(0);
					isLogged = true;
					onLoginComplete();
				}
			} else if (kind.equals("friends")) {
				if (error != 0) {
					onQueryFriendsError(error);
				} else {
					// The list is replaced only on success; after an error the previous friends
					// stay.
					friendsProfiles.clear();
					friendsProfiles.addAll(profiles);
					onQueryFriendsComplete();
				}
			} else if (error != 0) {
				onUsersProfilesRequestError(error, requestId);
			} else {
				onUsersProfilesRequestComplete(profiles, requestId);
			}
		}
	}

	@Override
	public boolean queryFriends()
	{
		// Returns false without a call when not logged in; true only means the request started.
		if (!isLogged)
			return false;
		new ApiTask("friends", null).execute("friends.get", "ext=1");
		return true;
	}

	@Override
	public boolean requestUsersProfiles(String userIds, long requestId)
	{
		if (!isLogged)
			return false;
		// userIds goes into uids unchanged; the numeric requestId is echoed back as a string in
		// the callback.
		new ApiTask("users", Long.toString(requestId)).execute("users.getInfo", "uids=" + userIds);
		return true;
	}

	@Override
	public boolean logout()
	{
		// Only the token and isLogged are cleared; there is no network call, and userProfile and
		// friendsProfiles keep their last values.
		accessToken = "";
		onLogoutComplete();
		return true;
	}

	@Override
	public boolean isLogged()
	{
		return isLogged;
	}

	@Override
	public int getFlags()
	{
		return 268;
	}
}
