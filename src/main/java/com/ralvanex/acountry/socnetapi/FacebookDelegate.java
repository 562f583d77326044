/*
 * Connects the activity to the Facebook SDK: it initialises the SDK and login callbacks, starts
 * read or publish login flows, opens web dialogs with the current token, and parses inbound links
 * into landing requests. Login results reach the caller through a single LoginListener, which is
 * cleared after each notification. The outcome is also kept in the static lastLoginState, so a
 * later login call can answer at once. The activity must forward lifecycle calls in order:
 * onCreate before anything that uses callbackManager or the trackers, onActivityResult so the SDK
 * can deliver results, and onDestroy to stop tracking. Inbound link data lives in static fields
 * shared by all instances and is read back through getSocialRequest and getTargetUrl.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacebookDelegate
{
	/**
	 * Both names are passed to Preferences.setString when onStart stores a reward link as a JSON
	 * string.
	 */
	private static final String	 PREF_KEY_COMMAND = "command";
	private static final String	 PREF_KEY_LINKS = "links";
	
	/**
	 * Parameter names used when building dialog URLs: TOKEN carries the access token, and an
	 * action equal to LOGIN switches dialog to the user-agent form.
	 */
	private static final String	 TOKEN = "access_token";
	private static final String	 LOGIN = "oauth";
	
	private static String DIALOG_BASE_URL = "https://m.facebook.com/dialog/";
	private static final String REDIRECT_URI = "fbconnect://success";
	
	/**
	 * The static lists are shared by every instance and filled once by the static block below;
	 * listPermissionsRead belongs to each instance and is rebuilt by updateReadPermissions for
	 * loginImpl.
	 */
	private static final List<String> listPublishPermissions = new ArrayList<>();
	static final List<String> listReadPermissions = new ArrayList<>();
	private List<String> listPermissionsRead = new ArrayList<>();
	static {
		listPublishPermissions.add("publish_actions");
		listReadPermissions.add("user_friends");
	}
	
    /**
     * Receives one outcome per login request; in the code here onError always gets -4.
     */
    public interface LoginListener
    {
        void onComplete();
        void onCancel();
        void onError(int error_code);
    }

	enum LoginState
	{
		SUCCESS, CANCEL, ERROR, UNDEFINED
	}

	/**
	 * Static link state written by onStart and read by getSocialRequest and getTargetUrl; being
	 * static, it outlives any single delegate instance.
	 */
	private static final HashMap<String, String> landingRequest = new HashMap<>();
	private static String targetUrl = "";
	/**
	 * Result of the most recent SDK login callback; while it holds CANCEL or ERROR, loginImpl
	 * replays that result without opening login, until resetLastLoginState or a new callback
	 * changes it.
	 */
	static LoginState lastLoginState = LoginState.UNDEFINED;


	public static void resetLastLoginState(){
		lastLoginState = LoginState.UNDEFINED;
	}

	private ProfileTracker profileTracker;
	private AccessTokenTracker accessTokenTracker;
	private CallbackManager callbackManager;

	private String appID = null;
		
	/**
	 * lock guards needWaitLogin, which the login wait task reads on a background thread.
	 */
	private final Object lock = new Object();
	private boolean needWaitLogin = false;
	/**
	 * Once requestPublishPermissions sets this, no code here clears it, so every later loginImpl
	 * asks for publish permissions instead of read ones.
	 */
	private boolean needPublishPermissionsAtLogin = false;
	
	private Object object = null;
	private String methodName = "";
	private Object[] arguments = null;
	
	private ACountry country = null;
	
	private LoginListener loginListener = null;

	public FacebookDelegate(ACountry act){
		country = act;
	}

	/**
	 * Rebuilds the per-instance read list used by loginImpl; e.g. true gives [user_friends,
	 * user_location], false gives [user_friends]. The static listReadPermissions used by
	 * requestReadPermissions is left as is.
	 */
	public void updateReadPermissions(boolean use_dev_server){
		listPermissionsRead.clear();
		listPermissionsRead.add("user_friends");
		if (use_dev_server){
			listPermissionsRead.add("user_location");
		}

	}

	/**
	 * True only when the token is present, unexpired and holds every publish permission; the first
	 * missing one breaks out with false, and an empty list would also leave false.
	 */
	boolean isPublishPermissionsGranted(){
		boolean result = false;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null && !accessToken.isExpired()) {

			for (String p_perm : listPublishPermissions) {
				if (!accessToken.getPermissions().contains(p_perm)){
					result = false;
					break;
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * Same check as above, against the static read list, which holds only user_friends.
	 */
	boolean isReadPermissionsGranted(){
		boolean result = false;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null && !accessToken.isExpired()) {

			for (String r_perm : listReadPermissions) {
				if (!accessToken.getPermissions().contains(r_perm)){
					result = false;
					break;
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * Unlike isLogged, this also rejects an expired token.
	 */
	boolean isAccessTokenValid(){
		boolean result = false;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null && !accessToken.isExpired()) {
			result = true;
		}
		return result;
	}

	/**
	 * Called from onCreate and must run before onActivityResult or onDestroy, which use
	 * callbackManager and the trackers. Each of the three login outcomes records lastLoginState,
	 * then notifies loginListener once and clears it, so the same listener is not called again by
	 * a later result.
	 */
	private void setUpCallbacks() {
		callbackManager = CallbackManager.Factory.create();

		LoginManager manager = LoginManager.getInstance();
		manager.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
		            @Override
		            public void onSuccess(LoginResult loginResult) {
		            	
		            	lastLoginState = LoginState.SUCCESS;
		            	
		            	Profile.fetchProfileForCurrentAccessToken();
		            	
		            	// Both branches act the same: success counts only when a valid token is
		            	// now current; otherwise it is stored and reported as a cancel.
		            	if (needPublishPermissionsAtLogin){
		            		
		            		if (isAccessTokenValid()){
		        		    	Logger.info("[FacebookDelegate] Login success");
		        		    	if (loginListener != null){		        		    		
		        		    		loginListener.onComplete();
		        		    		loginListener = null;
		        		    	}
		            		} else {
		            			lastLoginState = LoginState.CANCEL;
		            			Logger.info("[FacebookDelegate] Login cancel: token is invalid");
		        		    	if (loginListener != null){
		        		    		loginListener.onCancel();
		        		    		loginListener = null;
		        		    	}
		            		}
		            	} else {
		            		
		            		if (isAccessTokenValid()){
		            			Logger.info("[FacebookDelegate] Login success");
		        		    	if (loginListener != null){
		        		    		loginListener.onComplete();
		        		    		loginListener = null;
		        		    	}
		            		} else {
		            			lastLoginState = LoginState.CANCEL;
		            			Logger.info("[FacebookDelegate] Login cancel: token is invalid");
		        		    	if (loginListener != null){
		        		    		loginListener.onCancel();
		        		    		loginListener = null;
		        		    	}
		            		}
		            	}
		            }

		            @Override
		            public void onCancel() {
		            	lastLoginState = LoginState.CANCEL;
		            	Logger.info("[FacebookDelegate] Login cancel");
		            	if (loginListener != null){
	        		    	loginListener.onCancel();
	        		    	loginListener = null;
        		    	}
		            }

		            @Override
		            public void onError(FacebookException exception) {
		            	lastLoginState = LoginState.ERROR;
		            	// Clearing the token means isLogged and loginImpl no longer see a session;
		            	// listeners get -4, the same code loginImpl replays from the stored ERROR
		            	// state.
		            	AccessToken.setCurrentAccessToken(null);
		            	Logger.info("[FacebookDelegate] Login error: "+exception.getLocalizedMessage());
		            	if (loginListener != null){
	        		    	loginListener.onError(-4);
	        		    	loginListener = null;
		            	}
		            }
		        });
		
		// The SDK trackers begin tracking on construction; this one only logs profile changes,
		// writing non for a null profile.
		profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            	
            	String old_profile = "non";
            	String current_profile = "non";
            	if (oldProfile != null){
            		old_profile = oldProfile.toString(); 
            	}
            	if (currentProfile != null){
            		current_profile = currentProfile.toString();
            	}
            	
            	Logger.info("[FacebookDelegate] onCurrentProfileChanged oldProfile="+old_profile+" currentProfile="+current_profile);	
            }
        };
        
        // Every token change, including login and logout, triggers a profile fetch for the new
        // token.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            	Profile.fetchProfileForCurrentAccessToken();
            }
        };
        
	}

	public void setCallback(Object obj, String methodN, Object... args) {
		object = obj;
		methodName = methodN;
		arguments = args;
	}
	
	private void callCallback() {
		if (object != null && arguments != null && !TextUtils.isEmpty(methodName)) {
			Class<?> c = object.getClass();
			Method method = null;
			try {
				if (c != null) {
					Class<?>[] arg_types = new Class[arguments.length];

					int i = 0;
					for (Object arg : arguments)
						arg_types[i++] = arg.getClass();

					method = c.getDeclaredMethod(methodName, arg_types);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			if (method != null) {
				try {
					methodName = "";
					method.invoke(object, arguments); // Вызываем метод
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			object = null;
			arguments = null;
		}
	}
	
	/**
	 * Defers loginImpl while needWaitLogin is set. The loop counts down from 60 between waits and
	 * stops when the flag clears, when the count reaches zero, or when any exception is thrown,
	 * which is logged. onPostExecute then runs loginImpl on the UI thread in every case.
	 */
	class LoginImplAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			
			int time = 60;
			try{
		        while(getNeedWaitLogin())
		        {
		        	if (time == 0){
		        		break;
		        	}
		            wait(1000);
		            --time;
		        }
	        }catch (Exception e) {
	        	Logger.error("[FACEBOOK DELEGATE] exception on login wait task"+e.toString());
			}
	        
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loginImpl();
		}
	}
		
	/**
	 * Both accessors go through lock so the background wait task sees updates made on the UI
	 * thread.
	 */
	private boolean getNeedWaitLogin(){
		synchronized(lock){
			return needWaitLogin;
		}
	}
	private void setNeedWaitLogin(boolean wait){
		synchronized(lock){
			needWaitLogin = wait;
		}
	}

	/**
	 * Replaces the stored id unless app_id is the very string already stored. With changed set it
	 * logs out first, clearing the current token before the SDK switches ids; a null app_id is
	 * stored but not passed to the SDK.
	 */
	public void setAppID(String app_id, boolean changed) {
		Logger.info("[FACEBOOK DELEGATE] setAppID: " + app_id + ", changed: " + changed);

		if (appID == null || app_id != appID) {
			Logger.info("[FACEBOOK DELEGATE] setAppID: update app id");
			appID = app_id;

			if (appID != null) {

				if (changed) {
					LoginManager manager = LoginManager.getInstance();
					manager.logOut();
				}

				FacebookSdk.setApplicationId(appID);
			}
		}
	}

	/**
	 * Starts a publish login directly, without the stored-state checks in loginImpl; the result
	 * reaches statusCallback through the callbacks from setUpCallbacks once onActivityResult
	 * forwards it.
	 */
	public void requestPublishPermissions(LoginListener statusCallback ){
    	Logger.info("[FACEBOOK DELEGATE] requestPublishPermissions");

		country.setSkipTerminate(true);

    	LoginManager manager = LoginManager.getInstance();
    	
		loginListener = statusCallback;
        needPublishPermissionsAtLogin = true;
	     
        manager.logInWithPublishPermissions(country, listPublishPermissions);
	}
	
	/**
	 * Like requestPublishPermissions, but asks for the static read list and leaves
	 * needPublishPermissionsAtLogin unchanged.
	 */
	public void requestReadPermissions(LoginListener statusCallback){
    	Logger.info("[FACEBOOK DELEGATE] requestReadPermission");

		country.setSkipTerminate(true);

		LoginManager manager = LoginManager.getInstance();
    	loginListener = statusCallback;        
        
        manager.logInWithReadPermissions(country, listReadPermissions);
	}
	
	/**
	 * The SDK is initialised with the application context before the callbacks are registered, and
	 * the read list is reset to its non-dev form.
	 */
	public void onCreate(Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(country.getApplicationContext());
		FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		
		Logger.info("[FacebookDelegate] create delegate");
		updateReadPermissions(false);
        setUpCallbacks();
	}
	
	/**
	 * Requires onCreate to have run first, since the trackers are created there.
	 */
	public void onDestroy() {
		accessTokenTracker.stopTracking();
		profileTracker.stopTracking();
	}
	
	public void onResume() {
		
	}
	
	public void onPause() {
		
	}
	
	/**
	 * Reads the launching intent: an App Link target or the intent data is parsed into
	 * landingRequest or a stored reward command, and a native call records a launch from Facebook.
	 * Any exception is logged and swallowed, so activity start continues.
	 */
	public void onStart() {
		try {
			Logger.info("[FACEBOOK DELEGATE] activity intent: "+country.getIntent().toString());

			Bundle b = country.getIntent().getExtras();

			if (b != null) {
				Logger.info("[FACEBOOK DELEGATE] activity intent extras: " + b.toString());
			}


			String lastTargetUrl = targetUrl;
			final Uri targetUri = AppLinks.getTargetUrlFromInboundIntent(country, country.getIntent());
			if (targetUri != null) {
				//Get the target url of an App Link as designated by the inbound <a> href.
				targetUrl = targetUri.toString();
				Logger.info("[FACEBOOK DELEGATE] App Link Target URL: " + targetUrl);

				nativeRegisterExternLaunchNetworkFb();
			}

			Uri inboundUri = targetUri;
			if (inboundUri == null) {
				inboundUri = country.getIntent().getData();
			}
			// Drops an inbound URI equal to the URL handled on an earlier onStart, so a repeated
			// intent is not parsed again; lastTargetUrl was read before this call updated
			// targetUrl.
			if ((inboundUri != null) && (lastTargetUrl != null)) {
				if (inboundUri.toString().equals(lastTargetUrl)) {
					inboundUri = null;
				}
			}

			if (inboundUri != null) {
				Logger.info("[FACEBOOK DELEGATE] targetUri: " + inboundUri);
				String s = inboundUri.toString();
				// Only URIs whose text contains facebook are parsed. The fragment or query only
				// decides whether parameters are present; every value is then read from the query
				// part with getQueryParameter.
				if (s.contains("facebook")) {
					Logger.info("[FACEBOOK DELEGATE] targetUri contains identity string facebook");
					targetUrl = s;
					String query = inboundUri.getFragment();
					if (query == null) {
						query = inboundUri.getQuery();
					}
					if (query != null) {
						Logger.info("[FACEBOOK DELEGATE] targetUri query: " + query.toString());

						Logger.info("[FACEBOOK DELEGATE] targetUri query params: " + inboundUri.toString());
						String fb_source = inboundUri.getQueryParameter("fb_source");
						// A request_ids parameter, or an fb_source naming a notification, replaces
						// any earlier landing request with the single entry action=show_personal.
						if ((inboundUri.getQueryParameter("request_ids") != null) || ((fb_source != null) && fb_source.contains("notification"))) {
							landingRequest.clear();
							Logger.info("[FACEBOOK DELEGATE] targetUri request_ids is presents");
							landingRequest.put("action", "show_personal");
						} else {
							String action = inboundUri.getQueryParameter("action");
							String sender = inboundUri.getQueryParameter("sender");

							// Both action and sender are needed for a landing request; without
							// them a reward link is looked for instead. E.g.
							// ?action=gift&sender=42&item_id=7 yields {action=gift, sender=42,
							// item_id=7}, and request and item_id are added only when present.
							if ((action == null) || (sender == null)) {
								// no landing action: look for a reward link instead
								String str_reward = inboundUri.getQueryParameter("reward");
								String str_rsig = inboundUri.getQueryParameter("rsig");

								if ((str_reward != null) && (str_rsig != null)) {

									// Values are escaped before being placed inside single quotes,
									// so a quote in the link cannot end the string early. The
									// command is stored only when both reward and rsig exist and
									// prefs is available.
									String json_params = "{ 'reward': '" + escapeJsonString(str_reward) + "', 'rsig': '" + escapeJsonString(str_rsig) + "' }";

									Logger.info("[FACEBOOK DELEGATE] found reward: " + json_params);

									Preferences prefs = country.getSharedPrefs();
									if (prefs != null) {
										prefs.setString(PREF_KEY_LINKS, PREF_KEY_COMMAND, json_params);
									}

								}
							} else {
								landingRequest.clear();
								landingRequest.put("action", action);
								landingRequest.put("sender", sender);

								String request = inboundUri.getQueryParameter("request");
								if (request != null) {
									landingRequest.put("request", request);
								}

								String item_id = inboundUri.getQueryParameter("item_id");
								if (item_id != null) {
									landingRequest.put("item_id", item_id);
								}
							}
						}
					}

					Logger.info("[FACEBOOK DELEGATE] landingRequest size: " + landingRequest.size());
				}
			}

			// An intent whose action starts with com.facebook.application also registers the
			// launch natively, even without an App Link.
			boolean nativeFbUrl = false;
			if (country.getIntent().getAction() != null) {
				if (country.getIntent().getAction().startsWith("com.facebook.application")) {
					nativeFbUrl = true;
				}
			}

			if (nativeFbUrl) {
				nativeRegisterExternLaunchNetworkFb();
			}
		} catch (Exception e){
			Logger.error("[FACEBOOK DELEGATE] onStart exception: "+e.getMessage());
		}
	}

	private static String escapeJsonString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '\\' || ch == '\'' || ch == '"') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public void onStop() {
		Logger.info("[FACEBOOK DELEGATE] onStop");
	}
	
	/**
	 * The activity must forward this so the SDK can route login results to the callback registered
	 * in setUpCallbacks.
	 */
	public void onActivityResult(ACountry country, int requestCode, int resultCode, Intent data) {
		Logger.info("[FACEBOOK DELEGATE] onActivityResult...");
		
		boolean fbres = callbackManager.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			Logger.info("[FACEBOOK DELEGATE] onActivityResult fbres:" +  fbres + " resultCode: " + resultCode + " data: " + data.toString());
		} else {
			Logger.info("[FACEBOOK DELEGATE] onActivityResult fbres:" +  fbres + " resultCode: " + resultCode + " data: null");
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		Logger.info("[FACEBOOK DELEGATE] onSaveInstanceState");
	}
	
	/**
	 * Stores the listener and rebuilds the read list, then runs loginImpl at once or, while
	 * needWaitLogin is set, after the wait task; a second call before the first finishes replaces
	 * the listener.
	 */
	public void login(final LoginListener listener, boolean use_dev_server){
		Logger.info("[FACEBOOK DELEGATE] login...");
		
        updateReadPermissions(use_dev_server);	
		
		loginListener = listener;
		
		if (getNeedWaitLogin()){
			Logger.info("[FACEBOOK DELEGATE] wait login...");
			new LoginImplAsyncTask().execute();			
		} else {
			loginImpl();
		}
	}
	
	public void logout(){

		Logger.info("[FACEBOOK DELEGATE] logout...");

		LoginManager manager = LoginManager.getInstance();
		manager.logOut();
	}
	
	/**
	 * A null listener makes the call a no-op. Any non-null token, even an expired one, counts as
	 * logged in and completes at once. With no token, a stored ERROR or CANCEL is replayed instead
	 * of opening login again; otherwise nativeFBinPrefs runs and the SDK flow starts with publish
	 * or per-instance read permissions.
	 */
	private void loginImpl(){

		if (loginListener == null){
			Logger.info("[FACEBOOK DELEGATE] loginImpl... invalid listener");
			return;
		}
		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null){	// session is opened, use it

			Logger.info("[FACEBOOK DELEGATE] login... session is opened, use it");
            loginListener.onComplete();
            loginListener = null;

		} else {
					
			if (lastLoginState == LoginState.ERROR){
				loginListener.onError(-4);
				loginListener = null;
            	return;
			} else if (lastLoginState == LoginState.CANCEL){
				loginListener.onCancel();
				loginListener = null;
            	return;
			}

			LoginManager manager = LoginManager.getInstance();            
	        nativeFBinPrefs();

	        if (needPublishPermissionsAtLogin){
	        	manager.logInWithPublishPermissions(country, listPublishPermissions);
	        } else {
	        	manager.logInWithReadPermissions(country, listPermissionsRead);
	        }
		}
	}
	
	/**
	 * True for any current token, expired or not.
	 */
	public boolean isLogged(){
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return (accessToken != null);
	}
	
	/**
	 * Returns a shallow copy so later onStart parsing does not change the caller's map; doClear
	 * empties the shared map so the same request is not handled twice.
	 */
	public HashMap<String, String> getSocialRequest(boolean doClear)
	{
		HashMap<String, String> tmp = (HashMap<String, String>)landingRequest.clone();
		if (doClear) {
			landingRequest.clear();
		}
		return tmp;
	}
	
	public String getTargetUrl(){
		return targetUrl;
	}
	
	/**
	 * Builds a query string from String values only, URL-encoding keys and values in UTF-8; other
	 * value types are skipped, and & goes only between written pairs. A null bundle gives an empty
	 * string; e.g. {display=touch, action=x} gives display=touch&action=x, in key iteration order.
	 */
	public static String encodeUrl(Bundle parameters) {
	    if (parameters == null) {
	        return "";
	    }

	    StringBuilder sb = new StringBuilder();
	    boolean first = true;
	    for (String key : parameters.keySet()) {
	        Object parameter = parameters.get(key);
	        if (parameter instanceof String) {
	            if (first) first = false; else sb.append("&");
	            try {
	            	sb.append(URLEncoder.encode(key, "UTF-8") + "=" 
	                        + URLEncoder.encode(parameters.getString(key), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Logger.error("[FACEBOOK DELEGATE] UnsupportedEncodingException: "+e.toString());
				}
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Opens a web dialog for action under DIALOG_BASE_URL using the current token; with no token
	 * it logs and returns without showing anything. The caller's bundle is changed in place, since
	 * parameters is the same object.
	 */
	public void dialog(String action, Bundle aParameters, final DialogInterface.OnCancelListener cancelListener, final WebDialog.OnCompleteListener completeListener) {
				
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		
		if (accessToken == null) {
			Logger.error("[FACEBOOK DELEGATE] dialog getActiveSession() is null!");
			return;
		}

		String endpoint = DIALOG_BASE_URL + action;
		
		Bundle parameters = aParameters;
		parameters.putString("display", "touch");
		parameters.putString("redirect_uri", REDIRECT_URI);
		
		// The oauth action sends type=user_agent with the user id as client_id; every other action
		// sends the token's application id as app_id.
		if (action.equals(LOGIN)){
			parameters.putString("type", "user_agent");
			parameters.putString("client_id", accessToken.getUserId());
		} else {
			parameters.putString("app_id", accessToken.getApplicationId());
		}
		// The token is added to every dialog URL, so only the endpoint is logged.
		parameters.putString(TOKEN, accessToken.getToken());

		String url = endpoint + "?" + encodeUrl(parameters);
		
		Logger.debug("[FACEBOOK DELEGATE] dialog: url "+endpoint);
		
		WebDialog dialog = new WebDialog(country, url);
		dialog.setOnCompleteListener(completeListener);       
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
	}
	
	public static void trackInstall(ACountry context, String appId) {
		if (appId != null && appId.length() != 0) {
			Logger.info("[FACEBOOK DELEGATE] trackInstall with appId: "+appId+" does not implemented ");
		}
	}	
	
	native void nativeFBinPrefs();
	native void nativeRegisterExternLaunchNetworkFb();
	native void nativeResetLastNetwork();
}
