/*
 * Connects the game to the Odnoklassniki social network through its Android SDK and implements the
 * NetworkAdapter contract. Login runs as a chain. login() starts SDK authorization, the token
 * listener stores the access token and fetches the current user, and that result drives
 * requestSqSignature(). The server's reply then sets accessToken, the user id and m_GameConst
 * before onLoginComplete(). Friend queries chain the same way: friends.get lists ids, one
 * users.getInfo task runs per list entry, and when the shared counter m_friendsPageLeft reaches
 * zero, friends.getByDevices marks which friends can be invited.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class OdnoklassnikiAdapter extends NetworkAdapter
{
	/**
	 * The login reply's non-empty "xor" field overwrites this starting value.
	 */
	private long 	m_GameConst = 3238769526767849834L;
	/**
	 * Passed along with the friends.get id array to jsonArrayToListOfString. Each entry of the
	 * resulting list gets its own users.getInfo task.
	 */
	private int     m_CountFriendsInPage = 50;
	/**
	 * Counts the users.getInfo tasks still outstanding. GetFriendsTask sets it from the list size,
	 * and each GetFriendsInfoTask decrements it once, whether it succeeds or fails. The task that
	 * brings it to zero decides how the query ends.
	 */
	private int     m_friendsPageLeft = 0;    
	private Odnoklassniki m_api;	
	private String m_accessToken;
	private String m_authenticate_server;
	
	/**
	 * True from login() until the token listener answers. onResume treats a flag that is still set
	 * as an abandoned authorization.
	 */
	boolean processLogin = false;
	private String m_uid;	
    private ACountry m_activity;
	
	OdnoklassnikiAdapter(ACountry activity, NetworkFactory factory)
	{
		super(activity, factory);
		Logger.info("[odnoklassniki] create adapter");
		
		friendsProfiles = new ArrayList<UserProfile>();		
		m_activity = activity;
		
		// Picks the dev or production credential set of the "od" adapter through useDevServer().
		Bundle config = GameConfig.getSocNetAdapterPreferences("od", useDevServer());
		String app_id = config.getString("app_id");
		String app_secret = config.getString("app_secret");
		String app_key = config.getString("app_key");
		
		m_api = Odnoklassniki.createInstance(m_activity, app_id, app_secret, app_key);		
		// The listener is the second step of login. A token starts GetCurrentUserTask, a cancel
		// reports -6 and an error reports -1. Each path clears processLogin, so onResume does not
		// report a second failure.
		m_api.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onSuccess(String access_token) {
                Logger.info("[odnoklassniki] token request listener. Recieved token");
                m_accessToken = access_token;
                processLogin = false;
                new GetCurrentUserTask().execute();
            }

            @Override
            public void onCancel() {
                Logger.info("[odnoklassniki] token request listener. Authorization was canceled");
                onLoginError(-6);
                processLogin = false;
                isLogged = false;
            }

            @Override
            public void onError() {
                Logger.error("[odnoklassniki] token request listener. Error getting token");
                onLoginError(-1);
                processLogin = false;
                isLogged = false;
            }
        });
	}
	
	/**
	 * Fetches the logged-in user's name, gender and pictures. A parsable reply stores the profile
	 * and uid and then asks the game's authentication server for a signature. Any other outcome
	 * ends login with -1.
	 */
	protected final class GetCurrentUserTask extends AsyncTask<Void, Void, String> {		
		@Override
        protected String doInBackground(Void... args) {
                String response = null;
                
                try {                	
                    final Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("format", "json");
                    parameters.put("emptyPictures","true");
                    parameters.put("fields", "first_name,last_name,gender,pic_2,pic_3");
                    response = m_api.request("users.getCurrentUser", parameters, "get");
                } catch (Exception exc) {
                    Logger.error("[odnoklassniki] Failed to get current user info: " + exc);
                }
                
                return response;
        }
		
		@Override
        protected void onPostExecute(String result) {            
            // A reply that contains the text error_code anywhere counts as failure. Every task in
            // this class uses the same test.
            if (result != null && !result.contains("error_code")) {                                    
            	Logger.info("[odnoklassniki] Get current user result: : " + result);
                try {
                	JSONObject profile = new JSONObject(result);
                	Logger.info("[odnoklassniki] PROFILE: " + UserProfile.parseOdnoklassnikiProfile(profile).toString());
                	userProfile = UserProfile.parseOdnoklassnikiProfile(profile);
                	m_uid = userProfile.userID;
                	// m_uid must be set before this call, because requestSqSignature builds its
                	// query from it.
                	requestSqSignature();
                } catch (JSONException exc) {
                    Logger.error("[odnoklassniki] Failed to get current user info: " + exc);
                    onLoginError(-1);
                    isLogged = false;
                }
            } else {
                Logger.error("[odnoklassniki] Failed to get current user info: empty result");
                onLoginError(-1);
                isLogged = false;
            }
        }
    }	
	
	/**
	 * Handles the authentication server's answer to get_sq_sig, which is the last step of login.
	 */
	private class OdnoklassnikiLoginRequest extends HttpRequestTask {		
		@Override
		protected void onPostExecute(JSONResponce result) {
			JSONObject json_obj = result.getJSONObject();
			if(result != null && result.getJSONObject() != null)
				Logger.info("[odnoklassniki] login request json:" + result.getJSONObject().toString());
			else
				Logger.error("[odnoklassniki] login request json is null");			
			
			// Login fails if the request reported an error, the body is missing, sq_sig is absent,
			// or the activity has no shared preferences.
			if(result.getErrorCode()!=0 || json_obj == null || !json_obj.has("sq_sig") || activity.getSharedPrefs() == null)
			{
				// A well-formed reply that lacks sq_sig ends as -4 when it carries the server's
				// error, else -9. Transport failures keep the request's own error code.
				if(result.getErrorCode()==0 && json_obj != null && !json_obj.has("sq_sig"))
				{
					if(json_obj.has("error_code")&&json_obj.has("error_msg"))
					{
						Logger.error("[odnoklassniki] sq signature getting error: " + json_obj.optString("error_code") + " error code: " + json_obj.optInt("error_code"));
						result.setErrorCode(-4);
					}
					else
						result.setErrorCode(-9);
				}
				onLoginError(result.getErrorCode());
				isLogged = false;
			}
			else
			{
				Logger.info("[odnoklassniki] login request:" + result.getJSONObject().toString());
				// The server signature, not the SDK token, becomes the adapter's accessToken.
				accessToken = json_obj.optString("sq_sig");
				String id = json_obj.optString("user_id");
				// optString returns an empty string for a missing user_id. In that case the id
				// taken from users.getCurrentUser stays on the profile.
				if(!id.isEmpty())
				{
					userProfile.setUserID(id);
				}
				
				String gameConst = json_obj.optString("xor");
				// An empty or missing xor keeps the current m_GameConst and only logs an error.
				if(!TextUtils.isEmpty(gameConst))
				{
					m_GameConst = Long.parseLong(gameConst);
				} 
				else
				{
					Logger.error("[odnoklassniki] Error getting XOR");
				}
				onLoginComplete();						
				
				// isLogged becomes true only after onLoginComplete() returns, so code run inside
				// that callback still sees the adapter as logged out.
				isLogged = true;
			}
		}
	}
		
	/**
	 * First step of a friend query. It fetches friend ids with friends.get and starts one
	 * GetFriendsInfoTask per entry of the list built from them.
	 */
	private class GetFriendsTask extends AsyncTask<Void, Void, String> {
		
		@Override
        protected String doInBackground(Void... args) {
                String response = null;
                
                try {                	
                    final Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("format", "json");
                    parameters.put("fields", "uid");       
                    response = m_api.request("friends.get", parameters, "get");
                } catch (Exception exc) {
                    Logger.error("[odnoklassniki] Failed to get friends user info(1): " + exc);
                }
                
                return response;
        }
		
		@Override
        protected void onPostExecute(String result) {
			// The list is cleared before the reply is checked, so a failed query leaves no friends
			// from an earlier query.
			friendsProfiles.clear();
            if (result != null && !result.contains("error_code")) {            	
            	try
            	{
            		Logger.info("[odnoklassniki] Response on friends.get: " + result);
            		JSONArray array = new JSONArray(result);
            		// An empty array is reported as error -1, so a user with no friends gets
            		// onQueryFriendsError rather than an empty completion.
            		if(array.length() == 0)
        			{
            			Logger.error("[odnoklassniki] Failed to get friends - empty result");
            			onQueryFriendsError(-1);
        			}
            		else
            		{
            			List<String> friendsIdList = jsonArrayToListOfString(array, m_CountFriendsInPage);
            			Logger.info("[odnoklassniki] Response on friends.get(2): " + friendsIdList.toString());
            			// The counter must be set before any info task finishes. With three
            			// entries it goes 3, 2, 1, 0, and only the last task to finish continues
            			// the chain.
            			m_friendsPageLeft = friendsIdList.size();
            			for(String friendsId: friendsIdList)
            			{
            				new GetFriendsInfoTask().execute(friendsId);
            			}
            		}						
            	}catch(Exception exc) {
                    Logger.error("[odnoklassniki] Failed to get friends user info(2): " + exc);
                    onQueryFriendsError(-1);
                }
            } else {
                Logger.error("[odnoklassniki] Failed to get friends user info: empty result");
                onQueryFriendsError(-1);
            }
        }
    }
    
	/**
	 * Fetches profiles for one entry of the friend list and appends every returned profile to
	 * friendsProfiles.
	 */
	private class GetFriendsInfoTask extends AsyncTask<String, Void, String> {
		
		@Override
        protected String doInBackground(String... args) {
                String response = null;
                try {          
                	String friendsId = args[0];
	                final Map<String, String> parameters = new HashMap<String, String>();	                
					parameters.put("format", "json");
					parameters.put("uids", friendsId);	
					parameters.put("emptyPictures","true");
					parameters.put("fields", "first_name,last_name,gender,pic_2,pic_3");					
					Logger.info("[odnoklassniki] doInBackground:  "+ friendsId);
	                response = m_api.request("users.getInfo", parameters, "get");
                } catch (Exception exc) {
                    Logger.error("[odnoklassniki] Failed to get friends user info(3): " + exc);
                }
                
                return response;
        }
		
		@Override
        protected void onPostExecute(String result)             
		{
			if(result != null && !result.contains("error_code"))
			{
				Logger.info("[odnoklassniki] Response on users.getInfo: " + result);
				try
				{
					JSONArray profiles = new JSONArray(result);
					
					// The reply may hold more than one profile, and each one is added.
					for (int i=0; i < profiles.length(); i++) 
					{            				 	
						try 
						{
							// A profile that fails to parse is logged and skipped, and the
							// remaining profiles are still added.
							UserProfile prof = UserProfile.parseOdnoklassnikiProfile(profiles.getJSONObject(i));
							prof.setUserID(applyGameConst(prof.userID));			
							friendsProfiles.add(prof);
						} catch (JSONException e) {
							Logger.error("[odnoklassniki] friend profile error: "+e.getMessage());
						}
				    }
					// Each outcome of this task, including the two failure branches below,
					// decrements the counter exactly once, so the chain advances even when some
					// tasks fail.
					synchronized (this) 
                    {
                		--m_friendsPageLeft;
                		
                		if(m_friendsPageLeft == 0)
                		{
                			// Only the task that sees zero starts the invitable-friends step.
                			new GetInvatableFriendsTask().execute();                			
                		}	
                    }
					
				}catch(Exception exc) {
                    Logger.error("[odnoklassniki] Failed to get friends user info(4): " + exc);
                    synchronized (this) 
                    {
                		--m_friendsPageLeft;
                		if(m_friendsPageLeft == 0)
                		{
                			// The outcome depends on the last task to finish. If it fails, the
                			// whole query reports -1 even when earlier tasks succeeded. If an
                			// earlier task fails and the last succeeds, the query goes on with the
                			// profiles gathered so far.
                			onQueryFriendsError(-1);    	
                        }	
                    }
                }
			}
			else
			{
				Logger.error("[odnoklassniki] Failed to get friends user info(5): empty result");
				synchronized (this) 
                {
            		--m_friendsPageLeft;
            		if(m_friendsPageLeft == 0)
            		{
            			onQueryFriendsError(-1);    	
                    }	
                }
            }
		}
	}

	/**
	 * Final step of a friend query. It asks for the friend ids usable on Android devices and flags
	 * the matching profiles as invitable.
	 */
	private class GetInvatableFriendsTask extends AsyncTask<String, Void, String> {
		
		@Override
        protected String doInBackground(String... args) {
                String response = null;
                try {
                    final Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("format", "json");
                    parameters.put("fields", "uid");
                    parameters.put("devices", "ANDROID");				
                    Logger.info("[odnoklassniki] GetInvatableFriendsTask doInBackground");
                	response = m_api.request("friends.getByDevices", parameters, "get");
                } catch (Exception exc) {
                    Logger.error("[odnoklassniki] Failed to get invitable friends by devices: " + exc);
                }
                
                return response;
        }

		@Override
        protected void onPostExecute(String result)             
		{
			if(result != null && !result.contains("error_code"))
			{
				Logger.info("[odnoklassniki] Response on friends.getByDevices: " + result);
				try
				{
					// All flags are reset first, so only ids in this reply end up invitable.
					for(UserProfile profile: friendsProfiles)
					{
						profile.setCanBeInvited(false);
					}
					JSONArray profiles = new JSONArray(result);
					String ApplyiedID;
					int length = profiles.length();
					for (int i=0; i < profiles.length(); i++) 
					{            
						// Each reply id is compared with every profile. A friend whose id appears
						// here is marked, and any other friend stays non-invitable.
						ApplyiedID = applyGameConst(profiles.getString(i));
						for(UserProfile friendsProfile_i: friendsProfiles)				   			    
						{
							if(ApplyiedID.equals(friendsProfile_i.getUserID()))
							{
								friendsProfile_i.setCanBeInvited(true);	
							}							    
						}
					}					
					synchronized (this) 
			        {
						onQueryFriendsComplete();
			        }
				}catch(Exception exc) {
	                Logger.error("[odnoklassniki] Failed to get friends.getByDevices: " + exc);
	                synchronized (this) 
			        {
	                	onQueryFriendsError(-1);
			        }
	            }
			}
			else
			{
				// On failure here, -1 is reported while friendsProfiles still holds the fetched
				// profiles.
				Logger.error("[odnoklassniki] Failed to get friends.getByDevices: empty result");
				onQueryFriendsError(-1);
			}
		}
	}
	
	/**
	 * Sends an app invitation on Android. args[0] is the target uid and args[1] is the message
	 * text.
	 */
	private class InviteFriendTask extends AsyncTask<String, Void, String> {
              
		@Override
        protected String doInBackground(String... args) {
                String response = null;
                String userId = args[0];
                String message = args[1];
                try {
                	final Map<String, String> parameters = new HashMap<String, String>();
                	parameters.put("format", "json");
                    parameters.put("uids", userId);
                    parameters.put("text", message);
                    parameters.put("devices", "ANDROID");
                    response = m_api.request("friends.appInvite", parameters, "get");
                } catch (Exception exc) {
                    Logger.error("[odnoklassniki] Failed to Invite friends: " + exc);
                }
                
                return response;
        }

		@Override
        protected void onPostExecute(String result) {            
			if(result != null && !result.contains("error_code"))
			{
				Logger.info("[odnoklassniki] Response on friends.appInvite: " + result);	            	
				// Success means only that the reply held no error_code text.
				onInviteFriendComplete();
			}
			else
			{
				Logger.error("[odnoklassniki] Failed to Invite friends: empty result");
				onInviteFriendError(-1);
			}
		}
    }
	

	// User ids are passed through unchanged
	private String applyGameConst(String aUserId)
	{
		return aUserId;
	}

	/**
	 * Splits the input on commas, trims each id, drops empty ones and rejoins the rest with single
	 * commas. For " 1, ,2 " the result is "1,2", and an empty input yields an empty string.
	 */
	protected String applyGameConstToCommaSeparated(String aUserIds) {
        String[] auids = aUserIds.split(",");
        StringBuilder ret_builder = new StringBuilder();
        
        for (String uid_item: auids) {
                String uid = uid_item.trim();
                if (TextUtils.isEmpty(uid))
                        continue;
                
                uid = applyGameConst(uid);
                if (ret_builder.length() == 0)
                        ret_builder.append(uid);
                else
                        ret_builder.append(',').append(uid);
        }
        
        return ret_builder.toString();
	}
	
	/**
	 * Builds the get_sq_sig query on the server given to login(). The uid is sent twice, as uid
	 * and as user_id, along with the SDK token. Both login() and the token listener must have run
	 * first so that the base address, uid and token are set.
	 */
	public void requestSqSignature()
	{
		StringBuilder sb = new StringBuilder(m_authenticate_server);
		sb.append("/get_sq_sig?");
		sb.append("api=OD");	
		sb.append("&uid=");
		sb.append(m_uid);	
		sb.append("&access_token=");
		sb.append(m_accessToken);		
		sb.append("&user_id=");
		sb.append(m_uid);
		Logger.info("[odnoklassniki] requestSqSignature: uid=" + m_uid);
		new  OdnoklassnikiLoginRequest().execute(sb.toString());
	}
	
	@Override
	public int getFlags() {
		return 270;
	}

	@Override
	public void deInit() {
		m_api.removeTokenRequestListener();
	}

	@Override
	public String getRequests() {
		return new String();
	}

	@Override
	public boolean queryRequests() {
		return false;
	}

	/**
	 * Stores the server address for the later signature step and routes SDK authorization through
	 * OkWebviewActivity with the VALUABLE ACCESS and APP INVITE permissions. Returning true means
	 * only that authorization started.
	 */
	@Override
	public boolean login(String authenticate_server) {
		Logger.info("[odnoklassniki] start login");
		m_authenticate_server = authenticate_server;
		m_api.setWebviewActivityClass(OkWebviewActivity.class);
		m_api.requestAuthorization(m_activity, true, "VALUABLE ACCESS", "APP INVITE");
		processLogin = true;
		setCurrent();
		return true;
	}

    @Override
    public void onResume()
    {
        Logger.info("[odnoklassniki] onResume");
        if (processLogin)
        {
            Logger.info("[odnoklassniki] onResume onLoginError");
            onLoginError(-1);
            processLogin = false;
        }
    }

	@Override
	public boolean logout()
	{
		CookieManager cookieManager = CookieManager.getInstance();
		String c = cookieManager.getCookie("https://connect.ok.ru");
		Logger.info("[odnoklassniki] getcookie before reset: " + c);
		cookieManager.setCookie("https://connect.ok.ru", "JSESSIONID=0; Domain=.ok.ru");
		CookieSyncManager.getInstance().sync();
		c = cookieManager.getCookie("https://connect.ok.ru");
		Logger.info("[odnoklassniki] getcookie after reset: " + c);

		m_api.clearTokens(m_activity);
		onLogoutComplete();
		return true;
	}

	@Override
	public boolean checkUID(String id) {
		if(TextUtils.isEmpty(id))
			return false;
		else
			return true;
	}

	@Override
	public HashMap<String, String> getSocialRequest(boolean doClear) {
		return null;
	}

	@Override
	public String getTargetUrl() {
		return new String();
	}

	@Override
	public boolean removeSocialRequest(HashMap<String, String> map) {
		return false;
	}

	@Override
	public boolean inviteFriend(String aUserId, String text) {
		Logger.info("[odnoklassniki] inviteFriend userId: " + aUserId + " message: " + text);
		if(isLogged && userProfile != null)
		{
			new InviteFriendTask().execute(aUserId, text);
			return true;
		} 
		Logger.info("[odnoklassniki] inviteFriend error, isLogged: " + isLogged + " userProfile: " + userProfile);
		return false;
	}

	@Override
	public boolean isLogged() {
		return isLogged;
	}

	@Override
	public boolean queryFriends() {
		Logger.info("[odnoklassniki] query friends..");
		if(isLogged && userProfile != null)
		{
			new GetFriendsTask().execute();
			return true;
		}
		return false;
	}

	@Override
	public boolean sendToWall(HashMap<String, String> attachment, int[] icon_pixels, int icon_width, int icon_height) {
		return false;
	}

	@Override
	public boolean sendScore(String answer, int score) {
		return false;
	}

	@Override
	public boolean requestUsersProfiles(String users_ids, long query_id) {
		return isLogged;
	}

	@Override
	public boolean loginFanClub(int contract_id) {
		if (2 == contract_id) 
		{
			if(fanClubUrl.length() == 0)
			{
				Logger.error("[odnoklassniki] login_fan_club error: fanClubUrl is empty!");
				return false;
			}
			else
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(fanClubUrl));
				activity.startActivity(i);
				
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isFanClubAvailable(int contract_id) {
		return (2 == contract_id && fanClubUrl.length() != 0);
	}
}
