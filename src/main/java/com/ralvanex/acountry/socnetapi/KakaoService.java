/*
 * Connects the game's social-network adapter to the Kakao leaderboard SDK: login, friend lists,
 * invites, game messages, story posts, a friends leaderboard and score upload. Login is a chain of
 * callbacks: the delegate login, then localUser, then requestInfo, then loadTrackingID. Only that
 * last step sets mIsLogged true and calls onLoginComplete. A friend query runs loadGamefriends and
 * then queryTrackingIDsForFriends before friendsProfiles is replaced. Each request returns at
 * once; its outcome reaches the base class later through its on...Complete or on...Error
 * callbacks, and raw SDK status codes go through extractErrorCode first. The callbacks share
 * userProfile, friendsProfiles, the two interval fields and the static gameInfo map.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.kakao.api.KakaoLeaderboard;
import com.kakao.api.KakaoResponseHandler;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoService extends NetworkAdapter {
	
	/**
	 * SDK status codes for a blocked message or a blocked invite; extractErrorCode maps both to
	 * the adapter code -13.
	 */
	public static final int kakao_message_block_user = -16;
	public static final int kakao_invite_message_blocked = -17;  
	
	/**
	 * Callback for inviteFriendInternal and sendMessage, so each caller picks which base-class
	 * callbacks get the result; onError receives the raw SDK status, which the caller maps itself.
	 */
	public interface ListenerInternal {
		public void onComplete();
		public void onError(int code);
	};
	
	/**
	 * SDK singleton, fetched once in the constructor and used for every leaderboard, message and
	 * score call.
	 */
	private KakaoLeaderboard mLeaderboard;
	
	/**
	 * Set true only at the end of the login chain, in either branch of loadTrackingID; failures in
	 * loadGameMe or loadGameInfo set it false.
	 */
	private boolean mIsLogged;
	
	/**
	 * SDK status codes for exceeded sending limits; extractErrorCode maps all three to the adapter
	 * code -12.
	 */
	public final static int kakao_exceed_chat_limit = -30;
	public final static int kakao_exceed_invite_chat_limit = -31;
	public final static int kakao_exceed_invite_chat2_limit = -32;
	
	private final String TAG = "[" + KakaoService.class.getSimpleName() + "]";

	/**
	 * friendsProfiles starts empty, so inviteFriendInternal can walk it before any friend query
	 * has run.
	 */
	KakaoService(ACountry _activity, NetworkFactory _network_factory) { 

		super(_activity, _network_factory);

		Logger.info(TAG + " create adapter");
		mLeaderboard = KakaoLeaderboard.getInstance();	
		mIsLogged = false;
		
		friendsProfiles = new ArrayList<UserProfile>();
	}

	/**
	 * Static, so every instance shares one map; requestInfo fills it, and getGameInfo hands out
	 * this same object, so a caller holding it sees later updates.
	 */
	private static final HashMap<String, String> gameInfo = new HashMap<String, String>();
	
	@Override
	public HashMap<String, String> getSocialRequest(boolean delete) {
		return ACountry.kakaoDelegate.getSocialRequest(delete);
	}

	@Override
	public HashMap<String, String> getGameInfo() {
		return gameInfo;
	}
	
	@Override
	public boolean removeSocialRequest(HashMap<String, String> social_request) {
		return false;
	}
	
	public int getFlags() {
		// supported feature flags
		return 60679;
	}
	
	public void deInit() {	;
	}

	public boolean sendScore(String level, int score) {
		return false;
	}
	
	/**
	 * Maps a raw SDK status to an adapter error code and logs a matching message key. Example: -31
	 * gives -12, -17 gives -13, and any other value, such as 0 or -4, falls to the default and
	 * gives -4.
	 */
	private int extractErrorCode(int error_code) {
		int result = 0;
		switch(error_code) {
		case KakaoService.kakao_exceed_chat_limit:
		case KakaoService.kakao_exceed_invite_chat_limit:
		case KakaoService.kakao_exceed_invite_chat2_limit:
			Logger.error("sqc_network_error_send_message_interval_not_expired");
			result = -12;
		break;
		case KakaoService.kakao_message_block_user:
		case KakaoService.kakao_invite_message_blocked:
			Logger.error("sqc_network_error_message_is_blocked");
			result = -13;
		break;
		default:
			Logger.error("sqc_network_error_socnet_error");
			result = -4;
		}
		return result;
	}
	
	/**
	 * Returns true as soon as the request is issued; the real result comes later through
	 * onLoginComplete or onLoginError. Clearing queryLBInProgress here lets a new session run
	 * querySocialLeaderboard even if an earlier query never called back. A delegate error goes to
	 * onLoginError unmapped.
	 */
	public boolean login(String app_id) {
		
		queryLBInProgress = false;
		ACountry.kakaoDelegate.login(new NetworkDelegate.LoginListener() {
			
			@Override
			public void onError(int error) {
				Logger.error(TAG + " Login kakao error: " + error);
				onLoginError(error);
			}
			
			@Override
			public void onComplete() {
				Logger.info(TAG + " login complete");
				localUser();
			}
		});				
		
		return true;
	}
	
	/**
	 * Both stay 0 until requestInfo succeeds; queryFriends copies them into each friend's JSON, so
	 * a friend query made before login finishes stores 0.
	 */
	double mInvitationInterval = 0;
	double mGameMessageInterval = 0;
	
	/**
	 * Second login step: loads the player's own record, sets userProfile and accessToken from it,
	 * then moves on to requestInfo. An SDK error ends the login with the mapped code.
	 */
	private void localUser() {
			
		mLeaderboard.loadGameMe(new KakaoResponseHandler(activity.getApplicationContext()) {
			
			@Override
			public void onError(int httpStatus, int errorCode, JSONObject errorResult) {
				Logger.error(TAG + "loadGameMe error: httpStatus: " + httpStatus + ", kakaoStatus: " + errorCode + ", result: " + errorResult);
				mIsLogged = false;
				onLoginError(extractErrorCode(errorCode));
			}
			
			@Override
			public void onComplete(int httpStatus, int resultCode, JSONObject result) {
				
				// the result carries the access token, so it is not logged
				Logger.info(TAG + "loadGameMe result received");
				userProfile = UserProfile.parseKakaoProfile(result);
				accessToken = result.optString("access_token");
				
				// The scores are only logged. If "scores" is absent, optJSONArray returns null and
				// the length call throws inside the try, so login then fails with -4 and
				// requestInfo is not called.
				JSONArray scores = result.optJSONArray("scores");
				
				try {
					for (int i = 0; i < scores.length(); ++i) {
						JSONObject score = scores.getJSONObject(i);
						Logger.info(TAG + "loadGameMe score: " + score);
					}
				} catch (Exception e) {
					Logger.error(TAG + " loadGameMe error: " + e.getMessage());	
					mIsLogged = false;
					onLoginError(-4);
					return;
				}
				
				requestInfo();
			}
		});
	}
	
	/**
	 * Last login step. The tracking id is optional: both the success and the error branch mark the
	 * user logged in and call onLoginComplete, and an error only logs a warning.
	 */
	private void loadTrackingID() {
		
		ACountry.kakaoDelegate.mKakao.localUser(new  KakaoResponseHandler(activity.getApplicationContext()) {

		    @Override
		    public void onComplete(int statusCode, int kakaoStatus, JSONObject result) {									
		    	String tracking_id = result.optString("hashed_talk_user_id");
		    	Logger.info(TAG + " User tracking id - " + tracking_id);
		    	// optString returns "" for a missing key, so the length test keeps an empty id
		    	// from replacing the profile's tracking id.
		    	if (tracking_id != null && tracking_id.length() != 0) {
		    		userProfile.setTrackingID(tracking_id);
		    	}
		    	mIsLogged = true;
				onLoginComplete();
		    }

		    @Override
		    public void onError(int statusCode, int kakaoStatus, JSONObject result) {								
		    	Logger.info(TAG + "WARNING!!! - query user traking id error: httpStatus: " + statusCode + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
		    	mIsLogged = true;
				onLoginComplete();	    	
		    }
		});
	}
	
	/**
	 * Third login step: reads the game settings into gameInfo and the interval fields, then calls
	 * loadTrackingID. An SDK error ends the login with the mapped code.
	 */
	public void requestInfo() {
		
		mLeaderboard.loadGameInfo(new KakaoResponseHandler(activity.getApplicationContext()) {
			
			@Override
			public void onError(int httpStatus, int errorCode, JSONObject errorResult) {
				Logger.error(TAG + "loadGameMe error: httpStatus: " + httpStatus + ", kakaoStatus: " + errorCode + ", result: " + errorResult);
				mIsLogged = false;
				onLoginError(extractErrorCode(errorCode));
			}
			
			@Override
			public void onComplete(int httpStatus, int resultCode, JSONObject result) {
				
				Logger.info(TAG + "loadGameInfo result: " + result);
												
				try {
					// A missing key is stored as "" in gameInfo by optString, while optDouble
					// falls back to 0 for the numeric copy.
					gameInfo.put("invitation_interval", result.optString("invitation_interval"));
					// The invitation limit is a fixed value and is not read from the server reply.
					gameInfo.put("invitation_limit", "20");
					gameInfo.put("message_interval", result.optString("game_message_interval"));
					mInvitationInterval = result.optDouble("invitation_interval", 0);
					mGameMessageInterval = result.optDouble("game_message_interval", 0);
					
				} catch (Exception e) {
					Logger.error(TAG + " loadGameInfo error: " + e.getMessage());
					mIsLogged = false;
					onLoginError(-4);
					return;
				}
				
				// Unlike the block above, a failure here is only logged, and login still goes on
				// to loadTrackingID.
				JSONArray leaderboards = result.optJSONArray("leaderboards"); 				
				try { 
					Logger.info(TAG + " leaderboards: " + leaderboards);
					for (int i = 0; i< leaderboards.length(); ++i) {
						JSONObject lb = leaderboards.getJSONObject(i);
						
						lb.optString("name");
						lb.optString("key");
					}
				} catch (Exception e) {
					Logger.error(TAG + " loadGameInfo error: " + e.getMessage());
				}
				loadTrackingID();
			}
		});	
	}
	
	/**
	 * Keeps querySocialLeaderboard calls from overlapping; both of its callbacks clear it, and so
	 * does login.
	 */
	boolean queryLBInProgress;
	
	/**
	 * Written by querySocialLeaderboard and read by getSocialLeaderboard; replaced by a new empty
	 * list at the start of every query call, before the in-progress check.
	 */
	List<UserProfile> mListLeaderboardUsers;

	/**
	 * Returns true once the request is issued; any SDK error is reported as -4 and its status code
	 * is dropped.
	 */
	@Override
	public boolean logout() {
	
		ACountry.kakaoDelegate.mKakao.logout(new KakaoResponseHandler(activity.getApplicationContext()) {
			
			@Override
			public void onError(int httpStatus, int errorCode, JSONObject errorResult) {
				onLogoutError(-4);
			}
			
			@Override
			public void onComplete(int httpStatus, int resultCode, JSONObject result) {			
				onLogoutComplete();
			}
		});	
		
		return true;
	}
	
	/**
	 * Same pattern as logout: immediate true, and any SDK failure reaches onUnregisterError as -4.
	 */
	@Override 
	public boolean unregister() {
		
		ACountry.kakaoDelegate.mKakao.unregister(new KakaoResponseHandler(activity.getApplicationContext()) {
			
			@Override
			public void onError(int httpStatus, int errorCode, JSONObject errorResult) {
				onUnregisterError(-4);
			}
			
			@Override
			public void onComplete(int httpStatus, int resultCode, JSONObject result) {			
				onUnregisterComplete();
			}
		});	
		
		return true;
	}
	
	@Override
	public boolean requestUsersProfiles(String ids, long query_id) {
		return false;
	}

	/**
	 * Sends the result to the invite callbacks and maps the raw status first. When
	 * inviteFriendInternal returns false (not logged in, or empty id or message), neither callback
	 * fires.
	 */
	@Override
	public boolean inviteFriend(String user_id, String message) {
		
	
		return inviteFriendInternal(user_id, message, new ListenerInternal() {
				
			@Override
			public void onError(int error) {
				Logger.info(TAG + " inviteFriend error: " + error);
				onInviteFriendError(extractErrorCode(error));
			}
			
			@Override
			public void onComplete() {
				Logger.info(TAG + " inviteFriend complete");
				onInviteFriendComplete();
			}
		});
	}
	
	/**
	 * Needs a logged-in user and a non-empty id and message; otherwise it returns false and the
	 * listener is never called. A friend that queryFriends marked app_friend already plays the
	 * game, so it gets a game message through sendMessage, not an invite. Any other id, including
	 * ids not in friendsProfiles, gets sendInviteMessage. The listener receives the raw SDK
	 * status.
	 */
	public boolean inviteFriendInternal(String user_id, String message, final ListenerInternal listener) {
		
		if (isLogged()) {
			Logger.info(TAG + " invite friend user_id: " + user_id + " message: " + message);
			
			if (user_id.length() == 0 || message.length() == 0) {
				Logger.info(TAG + " invite friend message or userId is empty: " + message + " userid: " + user_id);
				return false;
			}
			
			// Until queryFriends has filled this list it is empty, so every id takes the invite
			// path below.
			for (UserProfile profile : friendsProfiles) {
				if ((profile.getUserID()).compareTo(user_id) == 0) {	
					
					// queryFriends sets this flag to true for entries from "app_friends" and to
					// false for entries from "friends".
					boolean is_app_friend = profile.getOriginalJSON().optBoolean("app_friend", false);

					if (is_app_friend) {
						Logger.info(TAG + " inviteFriend, user: " + profile.getUserID() + " ,is already Kakao game player, call sendMassage istead inviteFriendInternal");
						return sendMessage(user_id, message, "", new ListenerInternal() {
							
							@Override
							public void onError(int error) {
								Logger.info(TAG + " inviteFriend (sendMessage) for send to wall error: " + error);
								listener.onError(error);
							}							
							
							@Override
							public void onComplete() {
								Logger.info(TAG + " inviteFriend (sendMessage) for send to wall complete");
								listener.onComplete();
							}
						});
					}
				}
			}			
			
			// One entry per platform, each with "os" and "executeurl"; invites always send an
			// empty executeurl.
			ArrayList<Map<String, String>> meta_info = new ArrayList<Map<String,String>>();
			
			Map<String, String> meta_info_android = new HashMap<String, String>();
			meta_info_android.put("os", "android");
			meta_info_android.put("executeurl", "");
			
			meta_info.add(meta_info_android);
			
			Map<String, String> meta_info_ios = new HashMap<String, String>();
			meta_info_ios.put("os", "ios");
			meta_info_ios.put("executeurl", "");
			
			meta_info.add(meta_info_ios);
			
			mLeaderboard.sendInviteMessage(activity.getApplicationContext(), new KakaoResponseHandler(activity.getApplicationContext()) {
				
				@Override
				protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
					Logger.error(TAG + "inviteFriend error, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
					
					listener.onError(kakaoStatus);	
				}
				
				@Override
				protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
					Logger.info(TAG + "inviteFriend complete, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
					listener.onComplete();
				}
			}, user_id, false, message, meta_info);
			
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Builds the same per-platform meta_info as an invite, but with the caller's executeurl, and a
	 * null executeurl becomes "". It does not check the login state itself and returns true once
	 * the request is issued; the listener gets the raw SDK status.
	 */
	private boolean sendMessage(String user_id, String message, String executeurl, final ListenerInternal listener) {
		
		// Passed to sendGameMessage as the heart argument; no value other than 0 is ever used
		// here.
		int heart = 0;
		
		ArrayList<Map<String, String>> meta_info = new ArrayList<Map<String,String>>();
		
		Map<String, String> meta_info_android = new HashMap<String, String>();
		meta_info_android.put("os", "android");
		meta_info_android.put("executeurl", executeurl != null ? executeurl : "");
		
		meta_info.add(meta_info_android);
		
		Map<String, String> meta_info_ios = new HashMap<String, String>();
		meta_info_ios.put("os", "ios");
		meta_info_ios.put("executeurl", executeurl == null ? "" : executeurl);
		
		meta_info.add(meta_info_ios);
	
		mLeaderboard.sendGameMessage(activity.getApplicationContext(), new KakaoResponseHandler(activity.getApplicationContext()) {
			
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Logger.error(TAG + "sendMessage error, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
				listener.onError(kakaoStatus);	
			}
			
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				Logger.info(TAG + "sendMessage complete, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
				listener.onComplete();
			}
			}, user_id, false, message, message, heart, null, meta_info);
		
		return true;
	}
	
	
	/**
	 * Routes on params. Type "wall_post" posts a story with an icon fetched in the background;
	 * request_name "invite_neighbors" or "invite_friend_direct" goes through inviteFriendInternal;
	 * anything else sends a game message with "link" as the executeurl. Every route reports
	 * through onSendToWallComplete or onSendToWallError. Raw SDK codes are mapped first, and story
	 * failures report -4. Only the invite route can return false.
	 */
	@Override
	public boolean sendToWall(final HashMap<String, String> params) { // msg, user_id
		
		final String message = params.get("message");
		final String userId = params.get("user_id");
		final String type = params.get("type");
		
		Logger.info(TAG + " call sendToWall message: " + message + " user_id: " + userId + " type: " + type);

		boolean result = false;
		// A null type is checked first and falls through to the message or invite routes.
		if (type != null && type.equals("wall_post")) {
			
			final String icon_url = params.get("icon");
			final String link = params.get("link");
			Logger.info(TAG + " postStory icon_url: " + icon_url);
			Logger.info(TAG + " postStory message: " + message);
			Logger.info(TAG + " postStory link: " + link);

			// A new task is built on each call because an AsyncTask instance can be executed only
			// once; the story is posted later, from onPostExecute.
			new PostStoryTask().run(icon_url, message, link);  			
			
			result = true;
		} else {
			
			String request_name = params.get("request_name");
			if (request_name != null && (request_name.equals("invite_neighbors") || request_name.equals("invite_friend_direct"))) {
					
				result = inviteFriendInternal(userId, message, new ListenerInternal() {
					@Override
					public void onError(int error) {
						Logger.info(TAG + " inviteFriend for send to wall error: " + error);
						onSendToWallError(extractErrorCode(error));
					}
					@Override
					public void onComplete() {
						Logger.info(TAG + " inviteFriend for send to wall complete");
						onSendToWallComplete();
					}
				});
			}	else {
				result = sendMessage(params.get("user_id"), params.get("message"), params.get("link"), new ListenerInternal() {
					
					@Override
					public void onError(int error) {
						Logger.info(TAG + " inviteFriend (sendMessage) for send to wall error: " + error);
						onSendToWallError(extractErrorCode(error));
					}
					
					@Override
					public void onComplete() {
						Logger.info(TAG + " inviteFriend (sendMessage) for send to wall complete");
						onSendToWallComplete();
					}
				});
			}
		}
		
		return result;
	}
	
	/**
	 * Message, link and listener are handed to KakaoPostStoryActivity through its static setters,
	 * while startPostStoryActivity launches that activity with the icon. The listener and the SDK
	 * handler both report to the send-to-wall callbacks, with -4 on error.
	 */
	private void postStory(Bitmap icon, String message, String link) {
		
		KakaoPostStoryActivity.SetLastMessage(message);
		KakaoPostStoryActivity.SetLink(link);
		
		KakaoPostStoryActivity.SetListener(new KakaoPostStoryActivity.PostStoryListener() {
			
			@Override
			public void onError() {
				Logger.error(TAG + " postStory error");
				onSendToWallError(-4);
			}
			
			@Override
			public void onComplete() {
				Logger.info(TAG + " postStory complete");
				onSendToWallComplete();
			}
		});
		
		
		ACountry.kakaoDelegate.mKakao.startPostStoryActivity(
			new KakaoResponseHandler(activity.getApplicationContext()) {
				
				@Override
				public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
					Logger.error(TAG + " KakaoResponseHandler postStory error:");
					Logger.error("httpStatus: " + httpStatus);
					Logger.error("kakaoStatus: " + kakaoStatus);
					Logger.error("result: " + result);	
					onSendToWallError(-4);
				}
				
				@Override
				public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
					Logger.error(TAG + " KakaoResponseHandler postStory complete");							
					onSendToWallComplete();							
				}
			}, activity, KakaoPostStoryActivity.class, icon);
	}
	
	
	/**
	 * run stores the message and link, then starts the task. doInBackground downloads and decodes
	 * the icon off the main thread, and onPostExecute, on the main thread, either posts the story
	 * or reports -4.
	 */
	private class PostStoryTask extends AsyncTask<String, Void, Bitmap> {
		
		String mMessage = null;
		String mLink = null;
		
		public void run(String icon_url, String message, String link) {
			mMessage = message;
			mLink = link;
			this.execute(new String[]{icon_url});
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			Bitmap icon = null;
			
			try {
				// A null or malformed URL throws here, and so does a failed connection; the catch
				// logs it and null is returned, which onPostExecute reports as -4. decodeStream
				// also gives null for data it cannot decode.
				URL url = new URL(params[0]);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				
				icon = BitmapFactory.decodeStream(input);
			} catch (Exception e) {
				Logger.error(TAG + " PostStoryTask error: " + e.getMessage());
			}
			
			return icon;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				postStory(result, mMessage, mLink);
			} else {
				Logger.error(TAG + " PostStoryTask, icon bitmap is null!");
				onSendToWallError(-4);
			}
		}
	}

	/**
	 * Returns true once the request is issued. The reply's "app_friends" and "friends" arrays are
	 * merged into a new list, skipping the player's own id, and each entry is tagged with
	 * app_friend and message_sending_interval. The list is then passed to
	 * queryTrackingIDsForFriends, which installs it. A reply with neither key reports -4. Two
	 * empty arrays complete at once, and the old friendsProfiles is kept.
	 */
	@Override
	public boolean queryFriends() {
		
		Logger.info(TAG + " query friends..");
		
		KakaoResponseHandler response_handler = new KakaoResponseHandler(activity.getApplicationContext()) {
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Logger.error(TAG + "queryFriends error, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
				onQueryFriendsError(-4);
			}
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				Logger.info(TAG + "queryFriends complete, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);				
				ArrayList<UserProfile> newFriendsProfiles = new ArrayList<UserProfile>();
				if (!result.has("app_friends") && !result.has("friends")) {
					Logger.info(TAG+ " friends info is null.");
					onQueryFriendsError(-4);
				} else {
					// A missing key becomes an empty array, so the loops below still run when only
					// one of the two lists is present.
					JSONArray app_friends_array = result.has("app_friends") ? result.optJSONArray("app_friends") : new JSONArray();
					JSONArray friends_array = result.has("friends") ? result.optJSONArray("friends") : new JSONArray();
					
					String friends_count_str = result.optString("friends_count"); 
					Logger.info(TAG + " friends_count: " + friends_count_str);
					
					if (app_friends_array.length() == 0 && friends_array.length() == 0) {
						Logger.info(TAG+ " friends list is empty.");
						onQueryFriendsComplete();
					} else {
						
						// Index 0 holds app friends and index 1 other friends; the index decides
						// the flags written below.
						JSONArray[] all_friends = new JSONArray[]{app_friends_array, friends_array};
						
						for (int j = 0; j < 2; ++j) {
							
							for (int i = 0; i < all_friends[j].length(); ++i) {
								
								JSONObject friend_profile = all_friends[j].optJSONObject(i);						
								if (friend_profile != null) {
									UserProfile profile = UserProfile.parseKakaoProfile(friend_profile);
									
									// Needs userProfile from a finished login; the player's own
									// entry is left out of the friend list.
									if (!profile.getUserID().equals(userProfile.getUserID())) {
										try {
											if (j == 0) {													
												// Example: if loadGameInfo returned
												// game_message_interval 3600 and invitation_interval
												// 86400, an app friend stores 3600 and any other
												// friend stores 86400.
												profile.getOriginalJSON().put("message_sending_interval", mGameMessageInterval);
												profile.getOriginalJSON().put("app_friend", true);
											
											} else {
												profile.getOriginalJSON().put("message_sending_interval", mInvitationInterval);
												profile.getOriginalJSON().put("app_friend", false);
											}
										} catch (JSONException e) {
											Logger.error(TAG + " queryFriends error: " + e.getMessage());
										}
										newFriendsProfiles.add(profile);
									}										
								}
							}
						}
						
						queryTrackingIDsForFriends(newFriendsProfiles);
					}
				}
			}
		};

		mLeaderboard.loadGamefriends(response_handler);

		return true;
	}
	
	/**
	 * Carries the new friend list into the tracking-id callback; onQueryComplete is the only place
	 * that publishes it as friendsProfiles and then fires onQueryFriendsComplete.
	 */
	public abstract class KakaoResponseHandlerWithData extends KakaoResponseHandler {

		protected ArrayList<UserProfile> profiles;
		
		KakaoResponseHandlerWithData(Context context, ArrayList<UserProfile> _profiles) {
			super(context);
			profiles = _profiles;
		}
		
		void onQueryComplete() {
			friendsProfiles = profiles;
			onQueryFriendsComplete();
		}
		
	}
	
	/**
	 * Adds tracking ids to the new profiles by matching user_id. An SDK error, a reply with
	 * neither key, or two empty arrays still publish the list, just without tracking ids.
	 */
	private void queryTrackingIDsForFriends(final ArrayList<UserProfile> newProfiles) {
		
		ACountry.kakaoDelegate.mKakao.friends(new KakaoResponseHandlerWithData(activity.getApplicationContext(), newProfiles) {
			
		    @Override
		    public void onError(int statusCode, int errorCode, JSONObject result) {								
		    	Logger.info(TAG + "WARNING!!! - query trackind ids for friends error: httpStatus: " + statusCode + ", kakaoStatus: " + errorCode + ", result: " + result);
		    	onQueryComplete();
		    }

		    @Override
		    public void onComplete(int statusCode, int resultCode, JSONObject result) {
				Logger.info(TAG + "queryTrackingIDsForFriends complete, httpStatus: " + statusCode + ", kakaoStatus: " + resultCode + ", result: " + result);				
				if (!result.has("app_friends_info") && !result.has("friends_info")) {
					Logger.info(TAG+ " friends info is null.");
					onQueryComplete();
				} else {
					JSONArray app_friends_info_array = result.has("app_friends_info") ? result.optJSONArray("app_friends_info") : new JSONArray();
					JSONArray friends_info_array = result.has("friends_info") ? result.optJSONArray("friends_info") : new JSONArray();
					
					if (app_friends_info_array.length() == 0 && friends_info_array.length() == 0) {
						Logger.info(TAG+ " friends list is empty.");
						onQueryComplete();
					} else {
												
						JSONArray[] all_friends = new JSONArray[]{app_friends_info_array, friends_info_array};
						
						String tracking_id;
						
						for (int j = 0; j < 2; ++j) {
										
							// continue l1 moves on to the next info entry after the first matching
							// profile, so each entry updates at most one profile.
							l1: for (int i = 0; i < all_friends[j].length(); ++i) {								
										
									JSONObject friend_info = all_friends[j].optJSONObject(i);
									if (friend_info != null) {
										String friend_id = friend_info.optString("user_id");
										if (friend_id != null && friend_id.length() != 0) {
											for (UserProfile friend_profile : profiles) {
												if (friend_profile.getUserID().compareTo(friend_id) == 0) {												
													tracking_id = friend_info.optString("hashed_talk_user_id");
													Logger.info(TAG + " Tracking id for frined " + friend_id + " - " + tracking_id);
													if (tracking_id != null && tracking_id.length() != 0) {
														friend_profile.setTrackingID(tracking_id);
													}
													continue l1;
												}
											}										
										}										
									}
							}
						}						
						
						// Friends still without a tracking id are only logged; they stay in the
						// list.
						for (UserProfile friend_profile : profiles) {
							tracking_id = friend_profile.getTrackingID();
							if (tracking_id == null || tracking_id.length() == 0) {
								Logger.info(TAG + " have no tracking id for friend " + friend_profile.getUserID());								
							}	
						}	

						onQueryComplete();
					}
				}
			}
		});		
	}
	
	/**
	 * Returns false without a request while a query is in progress, and true otherwise. The friend
	 * entries go into mListLeaderboardUsers. An SDK error reports -4, and a parse failure reports
	 * -10.
	 */
	@Override
	public boolean querySocialLeaderboard() {	
		
		Logger.info(TAG + " start querySocialLeaderboard");
		mListLeaderboardUsers = new ArrayList<UserProfile>();			
	
		if (queryLBInProgress) {
			Logger.info(TAG + " querySocialLeaderboard already progerss, skip");
			return false;
		}
		
		queryLBInProgress = true;
		
		mLeaderboard.loadLeaderboard(new KakaoResponseHandler(activity.getApplicationContext()) {
			
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				queryLBInProgress = false;
				Logger.error(TAG + "querySocialLeaderboard error, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
				onQuerySocialLeaderboardError(-4);
			}
			
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				
				Logger.info(TAG + " querySocialLeaderboard complete, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
				// Cleared before parsing, so a parse failure cannot leave the guard set.
				queryLBInProgress = false;
				try {
					// If "app_friends" is absent, optJSONArray gives null and the length call
					// throws; the catch below reports that as -10.
					JSONArray jsonArray = result.optJSONArray("app_friends");
					if (jsonArray.length() == 0 ) {
						Logger.info(TAG + " querySocialLeaderboard list is empty.");
						onQuerySocialLeaderboardComplete();
					} else if (jsonArray == null) {
						onQuerySocialLeaderboardError(-10);
					} else {
						
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jo = jsonArray.optJSONObject(i);
							if (jo != null) {
								UserProfile profile = UserProfile.parseKakaoProfile(jo);
								mListLeaderboardUsers.add(profile);
							}
						}
						onQuerySocialLeaderboardComplete();
					}
				} catch (Exception ex) {
					Logger.error(TAG + " querySocialLeaderboard error: " + ex.getMessage());
					onQuerySocialLeaderboardError(-10);
					return;
				}
			}
		}, "default");
				
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	

	/**
	 * Packs the list from the last leaderboard query into a JSON string; any exception from
	 * packUserProfiles is logged and null is returned.
	 */
	@Override
	public String getSocialLeaderboard() {

		JSONObject lb = null;
		try {
			lb = packUserProfiles(mListLeaderboardUsers);
		} catch (Exception e) {
			Logger.error(TAG + " getSocialLeaderboard error: " + e.getMessage());
		}
		
		if (lb != null) {
			return lb.toString();
		}
		return null;
	}


	@Override
	public boolean isLogged() {
		return mIsLogged;
	}
	
	/**
	 * True means messages are allowed: it negates the cached "message_blocked" flag, and a missing
	 * flag counts as not blocked. With no userProfile, or on an exception, it returns false.
	 */
	@Override
	public boolean getSocialMessagesState() {
		try {
			if (userProfile != null) {
				JSONObject jResult = userProfile.getOriginalJSON();
				return !jResult.optBoolean("message_blocked", false);
			}
		} catch (Exception e) {
			Logger.error(TAG + " getSocialMessagesState error: " + e.getMessage());	
		}
		
		return false;
	}
	
	/**
	 * The SDK call takes a block flag, so it gets !state. On success the cached "message_blocked"
	 * is updated so getSocialMessagesState matches; on error only a log line is written, the cache
	 * stays as it was, and no base-class callback fires.
	 */
	@Override
	public void setSocialMessagesState(final boolean state) {
		
		mLeaderboard.blockMessage(new KakaoResponseHandler(activity.getApplicationContext()) {
			
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Logger.info(TAG + " setSocialMessagesState error, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
			}
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				Logger.info(TAG + " setSocialMessagesState complete, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
				try {
					userProfile.getOriginalJSON().remove("message_blocked");
					userProfile.getOriginalJSON().put("message_blocked", !state);
				} catch (Exception e) {
					Logger.error(TAG + " setSocialMessagesState error: " + e.getMessage());	
				}
			}
		}, !state);		
	}
	
	/**
	 * Uses one heart first, and only if that succeeds submits the score to the "default"
	 * leaderboard, passing it in both score arguments with null public and private data. Returns
	 * true at once; neither failure reaches a base-class callback.
	 */
	@Override
	public boolean postSocialScore(final int score) {
		
		mLeaderboard.useHeart(new KakaoResponseHandler(activity.getApplicationContext()) {
			
			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Logger.error(TAG + " postSocialScore:useHeart error, httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
			}
			
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				byte[] publicData = null;
				byte[] privateData = null;
		
				mLeaderboard.updateResult(new KakaoResponseHandler(activity.getApplicationContext()) {
		
		      @Override
		      public void onComplete(int statusCode, int resultStatus, JSONObject result) {			    	  								
		    	  Logger.info(TAG + " postSocialScore complete, httpStatus: " + statusCode + ", kakaoStatus: " + resultStatus + ", result: " + result);        	      	
		      }

		      @Override
		      public void onError(int statusCode, int resultStatus, JSONObject result) {								
		      	Logger.error(TAG + " postSocialScore:updateResult error, httpStatus: " + statusCode + ", kakaoStatus: " + resultStatus + ", result: " + result);
		      }
				}, "default", score, score, publicData, privateData);			
			}	
		}, 1);
		
		return true;
	}
	
}
