/*
 * Connects the game to the VK social network: login, the player's profile, friend lists and other
 * users' profiles. login either reuses a user id and token saved in Preferences or opens an
 * HttpDialog on the OAuth page. Either path ends in onAuthorizeSuccess, which fetches the player's
 * profile through a background ProfileRequestTask. Every task's result comes back on the UI thread
 * in onFriendsRequestExecute, which parses it by request type and reports success or an error code
 * to the base adapter. A failed player-profile request wipes the saved token and starts login
 * again. The access token is shared state: it is put into every API query and into the signature
 * request.
 */
package com.ralvanex.acountry.socnetapi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.HttpDialog;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Social-network adapter whose friendsProfiles, userProfile, isLogged and packed_auth_params
 * fields are set here and read by the shared NetworkAdapter code.
 */
public class VkontakteAdapter extends NetworkAdapter {
    // Keys for persisting data to Preferences storage.
    private static final String KEY_PREF_VK = "vk";
    /**
     * Keys under the "vk" section that hold the cached login, so a later session can skip the
     * OAuth dialog.
     */
    private static final String VAL_PREF_USER_ID = "user_id";
    private static final String VAL_PREF_TOKEN = "token";

    /**
     * app_id is loaded from the "vk" config in login; access_token is set by readTokenInfo or by
     * the dialog, and every request URL and the signature rely on it.
     */
    private String app_id, access_token;
    private String secret_key; // vk_secret_key
    /**
     * Secret mixed into the MD5 signature sent with the get_sq_sig request.
     */
    private String vk_iphone_secret_id; // needs to calculate sqsignature
    /**
     * Kept from login so the sig request can be built and login can be retried after a profile
     * error.
     */
    private String authenticate_server_url;

    // storage for VK-specific data
    Preferences preferences;
    
    /**
     * Default API base URL; login replaces it when the config holds an "api_server" value.
     */
    private String m_apiServer = "https://api.vk.com/method/";
    /**
     * Only one of each task is tracked so that a new request can cancel the old one and deInit can
     * cancel both.
     */
    private ProfileRequestTask friends_request_task, user_profile_task;

    // Country API Version
    private int country_api_version;
    
    /**
     * Starts with an empty friend list and a blank profile, so callers never see null before the
     * first query; the storage is ready for the token calls.
     */
    VkontakteAdapter(ACountry game, NetworkFactory factory, int api_version) {
        super(game, factory);

        Logger.info("[VKONTAKTE] create adapter");

        // create friend profileset
        friendsProfiles = new ArrayList<UserProfile>();

        // create user profile
        userProfile = new UserProfile();

        // set acountry version
        country_api_version = api_version;

        // init storage
        preferences = new Preferences(game);
        preferences.init();
    }

    /**
     * Loads the cached login into userProfile and access_token. It succeeds only when both stored
     * values are non-empty; logout stores empty strings, so after that this returns false and
     * login opens the dialog.
     */
    boolean readTokenInfo() {
        Logger.info("[VKONTAKTE] readTokenInfo");
        String user_id = preferences.getString(KEY_PREF_VK, VAL_PREF_USER_ID, "empty");
        String token = preferences.getString(KEY_PREF_VK, VAL_PREF_TOKEN, "empty");
        // The token is masked so the log shows only whether one exists.
        Logger.info("[VKONTAKTE] user_id= " + user_id + " token= " + (TextUtils.isEmpty(token) ? "none" : "***"));
        boolean success = false;
        if (!user_id.isEmpty() && user_id != "empty" && !token.isEmpty() && token != "empty") {
            userProfile.setUserID(user_id);
            access_token = token;
            success = true;
        }
        return success;
    }

    /**
     * Called after a dialog login so the next session can use readTokenInfo. Both writes always
     * run, and the result is true only if both succeed.
     */
    boolean saveTokenInfo() {
        Logger.info("[VKONTAKTE] saveTokenInfo");
        boolean res_user_id = preferences.setString(KEY_PREF_VK, VAL_PREF_USER_ID, userProfile.getUserID());
        boolean res_token = preferences.setString(KEY_PREF_VK, VAL_PREF_TOKEN, access_token);
        return res_user_id && res_token;
    }

    /**
     * Empties both keys instead of deleting them, which is enough to make readTokenInfo fail.
     */
    boolean removeTokenInfo() {
        Logger.info("[VKONTAKTE] removeTokenInfo");
        boolean res_user_id = preferences.setString(KEY_PREF_VK, VAL_PREF_USER_ID, "");
        boolean res_token = preferences.setString(KEY_PREF_VK, VAL_PREF_TOKEN, "");
        return res_user_id && res_token;
    }

    /**
     * Shared by the cached-token and dialog paths. It marks the session logged in and starts the
     * player-profile request. Login continues only when that request's result reaches
     * onFriendsRequestExecute.
     */
    void onAuthorizeSuccess() {
        Logger.info("[VKONTAKTE] onAuthorizeSuccess");
        isLogged = true;
        StringBuilder sb = new StringBuilder();
        {
            // packed_auth_params is newline-separated key/value pairs, e.g.
            // "access_token\nT\nuser_id\n42\n".
            String t = "access_token\n" + access_token + "\n";
            sb.append(t);
        }
        {
            String t = "user_id\n" + userProfile.getUserID() + "\n";
            sb.append(t);
        }
        packed_auth_params = sb.toString();

        // request game player data
        requestCurrentPlayerInfo();

        // Restarts the timer that login cancelled at its start.
        activity.startTimer();
    }

    /**
     * The error code is passed to the base adapter, and the timer is restarted as on success.
     */
    void onAuthorizeFailed(int error_code) {
        Logger.info("[VKONTAKTE] onAuthorizeFailed");
        isLogged = false;
        onLoginError(error_code);
        activity.startTimer();
    }

    public boolean inviteFriend(String profileId, String message) {
        Logger.error("[VKONTAKTE] is not implemented inviteFriend");

        return false;
    }

    /**
     * Tasks started by requestUsersProfiles are not tracked, so they keep running after this.
     */
    public void deInit() {
        if (friends_request_task != null) {
            friends_request_task.cancel(true);
            friends_request_task = null;
        }
        if (user_profile_task != null) {
            user_profile_task.cancel(true);
            user_profile_task = null;
        }
    }

    @Override
    public String getRequests() {
        return new String();
    }

    @Override
    public HashMap<String, String> getSocialRequest(boolean isLast) {
        return null;
    }

    @Override
    public boolean removeSocialRequest(HashMap<String, String> requestId) {
        return false;
    }

    @Override
    public String getTargetUrl() {
        return new String();
    }

    @Override
    public boolean queryRequests() {
        return false;
    }

    @Override
    public int getFlags() {
        return 268;
    }

    @Override
    public boolean isLogged() {
        return isLogged;
    }

    /**
     * Always returns true; the actual outcome comes later through onAuthorizeSuccess or
     * onAuthorizeFailed. Config values are reloaded on every call, including the dev-server
     * choice.
     */
    @Override
    public boolean login(String auth_server_url) {

        Logger.info("[VKONTAKTE] login begin");
        activity.cancelTimer();

        // store server authendication url
        authenticate_server_url = auth_server_url;

        Bundle cfg = GameConfig.getSocNetAdapterPreferences("vk", useDevServer());
        app_id = cfg.getString("app_id");
        secret_key = cfg.getString("secret_key");
        vk_iphone_secret_id = cfg.getString("vk_iphone_secret_id");
        m_apiServer = cfg.getString("api_server", m_apiServer);

        // A cached token skips the dialog. If that token has expired, the profile request fails
        // and onFriendsRequestExecute clears it and calls login again, and then the dialog is
        // shown.
        if (!readTokenInfo()) {
            String login_query;
            // Implicit-grant OAuth: the dialog returns access_token and user_id from the redirect
            // to blank.html. "offline" scope asks for a token that does not expire.
            login_query = cfg.getString("oauth_server", "https://oauth.vk.com") + "/authorize?client_id=" + app_id +
                    "&scope=friends,offline&redirect_uri=https://oauth.vk.com/blank.html&display=touch&response_type=token";

            new HttpDialog(activity, login_query, new HttpDialog.HttpDialogListener() {
                // Every value returned by the dialog is packed as key/newline/value/newline pairs.
                public void onComplete(Bundle values) {
                    Logger.info("[VKONTAKTE] login complete: user_id=" + values.getString("user_id"));
                    userProfile.setUserID(values.getString("user_id"));
                    access_token = values.getString("access_token");

                    StringBuilder sb = new StringBuilder();
                    Set<String> keys = values.keySet();
                    Iterator<String> it = keys.iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        String val = values.getString(key);
                        sb.append(key);
                        sb.append('\n');
                        sb.append(val);
                        sb.append('\n');
                    }

                    packed_auth_params = sb.toString();
                    onAuthorizeSuccess();

                    // save keys after authorization
                    saveTokenInfo();
                }

                public void onError(String error) {
                    Logger.error("[VKONTAKTE] Login dialog error: " + error);
                    onAuthorizeFailed(-5);
                }

                public void onCancel() {
                    Logger.error("[VKONTAKTE] login is canceled ");
                    onAuthorizeFailed(-6);
                }

                public void onSocNetworkError(String error) {
                    Logger.error("[VKONTAKTE] Login socnet error: " + error);
                    onAuthorizeFailed(-4);
                }
            }, 7, useDevServer()).show();
        } else {
            Logger.info("[VKONTAKTE] readTokenInfo() success");
            onAuthorizeSuccess();
        }
        return true;

    }

    @Override
    public boolean checkUID(String uid) {
        // empty
        if (TextUtils.isEmpty(uid))
            return false;
        return true;
    }

    /**
     * Overwrites the VK login cookies so the next OAuth dialog cannot sign the user in silently.
     * After that it clears the cached token and reports completion.
     */
    @Override
    public boolean logout() {
        Logger.info("[VKONTAKTE] start logout");

        // reset VK login cookies
        CookieManager mgr = CookieManager.getInstance();
        String cur = mgr.getCookie("https://login.vk.com");
        Logger.info("[VKONTAKTE] getcookie before reset: " + cur);
        mgr.setCookie("https://login.vk.com", "remixlang=0; Domain=.vk.com");
        mgr.setCookie("https://login.vk.com", "remixsid=0; Domain=.vk.com");
        mgr.setCookie("https://login.vk.com", "l=0; Domain=.login.vk.com");
        mgr.setCookie("https://login.vk.com", "p=0; Domain=.login.vk.com");
        mgr.setCookie("https://login.vk.com", "s=0; Domain=.login.vk.com");
        mgr.setCookie("https://login.vk.com", "h=0; Domain=.login.vk.com");

        // Flushes the cookie changes to storage before the cookies are read back for the log.
        CookieSyncManager.getInstance().sync();

        cur = mgr.getCookie("https://login.vk.com");
        Logger.info("[VKONTAKTE] getcookie after reset: " + cur);

        removeTokenInfo();

        onLogoutComplete();

        return true;
    }

    @Override
    public boolean sendToWall(HashMap<String, String> values, int[] imageData, int imageWidth, int imageHeight) {
        return false;
    }

    @Override
    public boolean sendScore(String category, int value) {
        return false;
    }

    /**
     * AsyncTask instances run only once, so any earlier task is cancelled and a new one is always
     * built. The "me" tag makes its result be parsed as the player's own profile.
     */
    public void requestCurrentPlayerInfo() {
        if (user_profile_task != null)
            user_profile_task.cancel(true);

        user_profile_task = null;

        if (user_profile_task == null) {
            user_profile_task = new ProfileRequestTask();
        }

        // Prepare query uri
        ArrayList<String> parameters = new ArrayList<String>();

        parameters.add("fields=uid,first_name,last_name,nickname,sex,photo_big");
        parameters.add("name_case=nom");
        parameters.add("uids=" + userProfile.getUserID());

        String query = prepareQueryUri(m_apiServer + "users.get", parameters);
        Logger.debug("[VKONTAKTE] loading user profile: " + userProfile.getUserID());

        user_profile_task.execute("me", query);

    }

    /**
     * Returns false without a request when not logged in; otherwise it returns true, and the list
     * arrives later through onQueryFriendsComplete or onQueryFriendsError.
     */
    @Override
    public boolean queryFriends() {
        boolean result = true;
        if (isLogged && userProfile != null) {
            if (friends_request_task != null)
                friends_request_task.cancel(true);

            friends_request_task = null;
            if (friends_request_task == null)
                friends_request_task = new ProfileRequestTask();

            // Prepare query uri
            ArrayList<String> parameters = new ArrayList<String>();

            parameters.add("uid=" + userProfile.getUserID());
            parameters.add("fields=uid,first_name,last_name,nickname,sex,photo_big");

            String query = prepareQueryUri(m_apiServer + "friends.get", parameters);

            Logger.debug("[VKONTAKTE] loading friends profile: " + userProfile.getUserID());

            friends_request_task.execute("friends", query);

        } else {
            result = false;
        }
        return result;
    }

    /**
     * Handles the result of every ProfileRequestTask on the UI thread. It first parses data by
     * request type, then chooses a callback. A result counts as successful only when no transport
     * or parse code was set and the JSON has a "response" key. A VK error body such as
     * {"error":{...}} with code 0 therefore still counts as an error.
     */
    public void onFriendsRequestExecute(JSONResponce json_response) {

        List<UserProfile> usersProfiles = null;

        if (json_response.getErrorCode() == 0 && json_response.getJSONObject().has("response")) {

            Logger.debug("[VKONTAKTE] friends response: " + json_response.getJSONObject().toString());
            // Parse query
            if (json_response.getType() == JSONResponce.FriendsProfilesQuery) {
                // friend's profiles
                friendsProfiles.clear();

                JSONArray friends = json_response.getJSONObject().optJSONArray("response");
                if (friends != null) {
                    UserProfile nextProfile;

                    for (int i = 0; i < friends.length(); i++) {
                        // A malformed entry is logged and skipped, so one bad friend does not drop
                        // the rest.
                        try {
                            nextProfile = UserProfile.parseVkontakteProfile(friends.getJSONObject(i));
                            friendsProfiles.add(nextProfile);
                        } catch (JSONException e) {
                            Logger.error("[VKONTAKTE] friend profile error: " + e.getMessage());
                        }
                    }
                }

            } else if (json_response.getType() == JSONResponce.UsersProfilesQuery) {

                JSONArray friends = json_response.getJSONObject().optJSONArray("response");
                if (friends != null) {
                    UserProfile nextProfile;
                    // usersProfiles stays null when "response" is not an array, and the completion
                    // callback then receives null.
                    usersProfiles = new ArrayList<UserProfile>();

                    for (int i = 0; i < friends.length(); i++) {
                        try {
                            nextProfile = UserProfile.parseVkontakteProfile(friends.getJSONObject(i));
                            usersProfiles.add(nextProfile);
                        } catch (JSONException e) {
                            Logger.error("[VKONTAKTE] users profile error: " + e.getMessage());
                        }
                    }
                }
                // else usersProfiles == null
            } else {
                // parse first profile
                userProfile = UserProfile.parseVkontakteProfile(json_response.getJSONObject().optJSONArray(
                        "response").optJSONObject(0));
            }

        }

        // Mark as error if had no error code before, but absent proper responce
        boolean error = true;
        if (json_response.getErrorCode() == 0 && json_response.getJSONObject().has("response")) {
            error = false;
        }

        // Log non JSONP errors, i.e. errors described by API server
        if (error && json_response.getJSONObject() != null) {
            Logger.error("[VKONTAKTE] error response : " + json_response.getJSONObject().toString());
        }

        if (json_response.getType() == JSONResponce.FriendsProfilesQuery) {
            if (error) {
                Logger.error("[VKONTAKTE] friends profile error: " + json_response.getErrorCode());
                onQueryFriendsError(json_response.getErrorCode());
            } else {
                Logger.info("[VKONTAKTE] friends profile done");
                onQueryFriendsComplete();
            }
        } else if (json_response.getType() == JSONResponce.UsersProfilesQuery) {
            if (error) {
                Logger.error("[VKONTAKTE] request users profiles error: " + json_response.getErrorCode());
                // The query id stored as extra data in the task is handed back so the caller can
                // match the reply to its request.
                onUsersProfilesRequestError(json_response.getErrorCode(), json_response.getExtraDataStr());
            } else {
                Logger.info("[VKONTAKTE] request users profiles done");
                onUsersProfilesRequestComplete(usersProfiles, json_response.getExtraDataStr());
            }
        } else {
            if (error) {
                Logger.error("[VKONTAKTE] profile error: " + json_response.getErrorCode());

                // reset token info and try login again
                removeTokenInfo();
                // Because the token was just cleared, readTokenInfo fails and this login shows the
                // OAuth dialog.
                login(authenticate_server_url);

            } else {
                // try to get SQ signature
                Logger.error("[VKONTAKTE] profile done");

                // In API version 2 login finishes as soon as the profile arrives; other versions
                // first request the SQ signature from the auth server.
                if (country_api_version != 2) {
                    RequestSqSignatureTask req = new RequestSqSignatureTask();
                    List<String> parameters = null;
                    StringBuilder auth_server_request = new StringBuilder(authenticate_server_url);

                    auth_server_request.append("/get_sq_sig?api=");
                    auth_server_request.append("VK");
                    auth_server_request.append("&mid=");
                    auth_server_request.append(userProfile.getUserID());
                    auth_server_request.append("&cookies=");
                    // The same three values go into the query string and into the signature list,
                    // so the server can recompute the signature from the URL.
                    auth_server_request.append(access_token);

                    parameters = new ArrayList<String>();
                    parameters.add("mid=" + userProfile.getUserID());
                    parameters.add("api=VK");
                    parameters.add("cookies=" + access_token);

                    // With user 42 and token T, the sorted list gives "42" +
                    // "api=VKcookies=Tmid=42" + secret, which is then hashed with MD5.
                    String sig = calculateSignature(parameters, vk_iphone_secret_id);

                    auth_server_request.append("&sig=");
                    auth_server_request.append(sig);

                    Logger.info("[VKONTAKTE] Loading SQ signature for user " + userProfile.getUserID());
                    req.execute(auth_server_request.toString());
                } else {
                    // call login complete code
                    onLoginComplete();
                }
            }
        }
    }

    /**
     * Untracked and not cancellable. It returns true when the request started, and profiles arrive
     * through onUsersProfilesRequestComplete together with query_id.
     */
    public boolean requestUsersProfiles(String userIds, long query_id) {

        boolean result = false;
        if (isLogged) {
            // Prepare query uri
            ArrayList<String> parameters = new ArrayList<String>();

            parameters.add("fields=uid,photo,photo_medium,photo_big");
            parameters.add("uids=" + userIds);
            String query = prepareQueryUri(m_apiServer + "users.get", parameters);

            new ProfileRequestTask().execute("users", query, Long.toString(query_id));

            result = true;
        }
        return result;
    }

    /**
     * Takes arguments as a tag ("me", "friends" or "users"), the request URL, and for "users"
     * only, a query id. It runs the GET off the UI thread and returns a JSONResponce carrying the
     * tag type and any error code.
     */
    private class ProfileRequestTask extends AsyncTask<String, Long, JSONResponce> {

        @Override
        protected JSONResponce doInBackground(String... query) {

            JSONResponce json_response = new JSONResponce();
            String response = null;
            // With any other tag the type stays unset, and onFriendsRequestExecute then treats the
            // result as a player-profile reply.
            if (query[0].compareTo("me") == 0) {
                json_response.setType(JSONResponce.UserProfileQuery);
            } else if (query[0].compareTo("friends") == 0) {
                json_response.setType(JSONResponce.FriendsProfilesQuery);
            } else if (query[0].compareTo("users") == 0) {
                json_response.setType(JSONResponce.UsersProfilesQuery);
                // save query id
                json_response.setExtraDataStr(query[2]);
            }
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(query[1]);

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                response = EntityUtils.toString(httpEntity);
            } catch (ClientProtocolException e) {
                json_response.setErrorCode(-9);
                Logger.error("[VKONTAKTE] ProfileRequestTask error: " + e);
            } catch (IOException e) {
                json_response.setErrorCode(-8);
                Logger.error("[VKONTAKTE] ProfileRequestTask error: " + e);
            }

            if (response != null) {
                Logger.debug("[VKONTAKTE] " + query[0] + " response:" + response);
                // remove new section symbol '\n' inside strings
                response = response.replaceAll("\"\n", "\"");
                try {
                    JSONObject json_obj = new JSONObject(response);
                    json_response.setJSONObject(json_obj);

                } catch (JSONException e) {
                    // A body that is not a JSON object gets its own code; getJSONObject then stays
                    // unset.
                    json_response.setErrorCode(-10);
                    Logger.error("[VKONTAKTE] response replace error: " + e.getMessage());
                }
            }
            return json_response;
        }

        @Override
        protected void onPostExecute(JSONResponce result) {
            // Convert result to profile record
            onFriendsRequestExecute(result);
        }
    }

    /**
     * Builds site?p1&p2&...&access_token=T with parameters sorted case-insensitively, e.g.
     * users.get?fields=...&name_case=nom&uids=42&access_token=T. The sort changes the caller's
     * list, and values are appended as given without encoding.
     */
    private String prepareQueryUri(String site, List<String> parameters) {
        StringBuilder sb = new StringBuilder(site);
        sb.append("?");
        Collections.sort(parameters, String.CASE_INSENSITIVE_ORDER);
        for (String p : parameters) {
            sb.append(p);
            sb.append("&");
        }
        sb.append("access_token" + "=" + access_token);

        return sb.toString();
    }

    // must be called after login complete
    private String calculateSignature(List<String> parameters, String secretKey) {
        // The user id comes first, then the sorted parameters with no separators, then the secret;
        // the MD5 of that string is the signature. The sort also reorders the caller's list.
        StringBuilder sb_sig = new StringBuilder(userProfile.getUserID());
        Collections.sort(parameters, String.CASE_INSENSITIVE_ORDER);
        for (String p : parameters) {
            sb_sig.append(p);
        }

        sb_sig.append(secretKey);
        return md5(sb_sig.toString());
    }
}
