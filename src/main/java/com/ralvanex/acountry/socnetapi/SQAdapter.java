/*
 * Logs a player in by sending the game's device UID to an authentication server over HTTP GET and
 * reading a user id and a signature from the XML reply. Most other social features are empty: they
 * return false, null, 0 or an empty string. login stops the activity's interval timer, builds the
 * URL and starts a background task. The task fetches and parses the reply off the UI thread. Its
 * onPostExecute stores the signature as accessToken, puts the user id into userProfile, reports
 * through the inherited onLoginComplete or onLoginError, and then restarts the timer in either
 * case.
 */
package com.ralvanex.acountry.socnetapi;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SQAdapter extends NetworkAdapter{

	/**
	 * Holds the most recently started login task so deInit can cancel it; each login call replaces
	 * it with a new one.
	 */
	private RequestSqAdapterLoginTask loginTask;
	
	SQAdapter(ACountry activity, NetworkFactory networkFactory){
		super(activity,networkFactory);
		Logger.info("[SQ] create adapter");
		// userProfile is inherited and is created here so the login result can later store the
		// user ID in it.
		userProfile = new UserProfile();
	}	
	
	@Override
	public String getRequests() {
		return "";	
	}

	@Override
	public boolean queryRequests() {
		return false;
	}

	@Override
	public boolean checkUID(String uid) {
		boolean result = true;
		if( TextUtils.isEmpty(uid) ) {
			result = false;
		}
		return result;
	}

	@Override
	public HashMap<String, String> getSocialRequest(boolean doClear) {
		return null;
	}

	@Override
	public String getTargetUrl() {
		return "";
	}

	@Override
	public boolean removeSocialRequest(HashMap<String, String> request) {
		return false;
	}

	@Override
	public boolean login(String authenticate_server) {
		boolean result = false;
		
		GameMain gameMain = GameMain.instance();
		if(gameMain == null) {
			Logger.error("[SQ] skip trying to login, no game instance");
		} else {
			loginTask = new RequestSqAdapterLoginTask();

			/*
			 * Stop interval timer
			 */
			activity.cancelTimer();
			
			/*
			 * Create login request
			 */
			Logger.info("[SQ] trying to login");
			// For server S and UID abc this builds
			// "S/get_user_id_by_device_uid?uid=abc&iauth=true"; the UID is appended as-is, without
			// URL encoding.
			StringBuilder sb = new StringBuilder(authenticate_server);
			sb.append("/get_user_id_by_device_uid?uid=");
			sb.append(gameMain.getUID());
			sb.append("&iauth=true");
			
			Logger.info("[SQ] trying to login, URL: " + sb.toString());
			// An AsyncTask instance can be executed only once, which is why a fresh task is
			// created on every login call.
			loginTask.execute(sb.toString());
			
			result = true;
		}
		
		return result;
	}

	@Override
	public boolean isLogged() {
		return isLogged;
	}

	@Override
	public boolean queryFriends() {
		Logger.error("[SQ] is not supported queryFriends");
		return false;
	}

	@Override
	public boolean inviteFriend(String userId, String message) {
		Logger.error("[SQ] is not supported inviteFriend");
		return false;
	}

	@Override
	public void deInit() {
		// cancel(true) may interrupt the running request; a cancelled AsyncTask skips
		// onPostExecute, so the timer is not restarted by this class.
		if(loginTask!=null) {
			loginTask.cancel(true);
		}
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public boolean sendToWall(HashMap<String, String> params, int[] screenPixels, int screenWidth, int screenHeight) {
		// not supported
		return false;
	}

	@Override
	public boolean sendScore(String score, int amount) {
		return false;
	}

	@Override
	public boolean requestUsersProfiles(String profiles_ids, long request_id) {
		return false;
	}

	@Override
	public boolean logout() {
		return false;
	}
	
	// Request_signature_task
	private class RequestSqAdapterLoginTask extends AsyncTask<String, Long, LoginExecuteResult> {
    	
		@Override
    	protected LoginExecuteResult doInBackground(String ...strings) {
			
			HttpClient client = ACountry.getDefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpGet httpGet = new HttpGet(strings[0]);
			HttpResponse http_response = null;		
			LoginExecuteResult xml_response = new LoginExecuteResult();
			String response_str = null;
			
			try {
				http_response = client.execute(httpGet, httpContext);
			} catch (ClientProtocolException e) {
				xml_response.setErrorCode(-9);
				Logger.error("[REQUEST_SQ_SIGNATURE] RequestSqSignatureTask error: " + e.toString() );
			} catch (IOException e) {
				xml_response.setErrorCode(-4);
				Logger.error("[REQUEST_SQ_SIGNATURE] RequestSqSignatureTask error: " + e.toString() );
			}
			
			// http_response stays null only when execute threw, and that error code has already
			// been recorded.
			if(http_response != null) {
				try {
					response_str = EntityUtils.toString(http_response.getEntity());
				} catch (ParseException e) {
					xml_response.setErrorCode(-4);
					Logger.error("[REQUEST_SQ_SIGNATURE] http entity parse error: " + e.toString() );
				} catch (IOException e) {
					xml_response.setErrorCode(-4);
					Logger.error("[REQUEST_SQ_SIGNATURE] http entity io error" + e.toString() );
				}
			}
			
			if(response_str != null) {        
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser;
				try {
					parser = factory.newSAXParser();
					SAXSqHandler handler = new SAXSqHandler();
					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(response_str));		
					parser.parse(inStream, handler);		
					// If the reply lacks these elements, both getters return null while the error
					// code stays 0.
					xml_response.setSqSignature(handler.getSqSignature());
					xml_response.setUserId(handler.getUserId());
				} catch (ParserConfigurationException e) {
					Logger.error("[REQUEST_SQ_SIGNATURE] http entity parse error" + e.toString() );
					xml_response.setErrorCode(-4);
				} catch (SAXException e) {
					Logger.error("[REQUEST_SQ_SIGNATURE] http entity parse error" + e.toString() );
					xml_response.setErrorCode(-4);
				} catch (IOException e) {
					Logger.error("[REQUEST_SQ_SIGNATURE] http entity parse error" + e.toString() );
					xml_response.setErrorCode(-4);
				}
			}
			
			return xml_response;
    	}
		
		@Override
		protected void onPostExecute(LoginExecuteResult loginResult) {
			// Success needs error code 0 and a non-null signature; the user id may still be null.
			// A reply without sq_sig therefore reaches onLoginError with code 0.
			if(loginResult.getErrorCode() == 0 && loginResult != null && loginResult.getSqSignature() != null) {
				// Successfully logged in!
				accessToken = loginResult.getSqSignature();
				userProfile.setUserID(loginResult.getUserId());
				onLoginComplete();
			} else {
				onLoginError(loginResult.getErrorCode());
			}
			
			/*
			 * Start interval timer
			 */
			activity.startTimer();
		}
		
		
		private class SAXSqHandler extends DefaultHandler {        
			
			/**
			 * Each flag is true only between a matching start tag and the next end tag, so text is
			 * captured only while directly inside that element.
			 */
			private boolean isUserId = false;
			private boolean isSqSig = false;
			
			private String userId;
			private String sqSignature;
			
			public String getUserId() {
				return userId;
			}
			public String getSqSignature() {
				return sqSignature;
			}
			
			// never load external entities referenced by the response
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
			
			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {			
				// Every start tag resets both flags, so a child element nested in user_id turns
				// capture off, and text after that child's end tag is ignored as well.
				isUserId = "user_id".equals(qName) ? true : false;
				isSqSig = "sq_sig".equals(qName) ? true : false;
			}
		
			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				if(isUserId) {
					// Text may arrive in several chunks, which are joined.
					userId = (userId == null ? "" : userId) + new String(ch, start, length);	
				}
				
				if(isSqSig) {
					sqSignature = (sqSignature == null ? "" : sqSignature) + new String(ch, start, length);	
				}
	        }
						
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Any end tag, including a nested child's, clears both flags.
				isUserId = false;
				isSqSig = false;
			}
		}		
	}
	
	/**
	 * Carries the outcome from the background thread to onPostExecute; an error_code of 0 means no
	 * failure was recorded.
	 */
	private class LoginExecuteResult {	
		private String sg_sig;
		private String user_id;
		private int error_code = 0;
		
		public void setSqSignature(String sqSig) {
			sg_sig = sqSig;
		}
		
		public String getSqSignature() {
			return sg_sig;
		}
		
		public void setUserId(String userId) {
			user_id = userId;
		}
		
		public String getUserId() {
			return user_id;
		}
		
		public void setErrorCode(int errorCode) {
			error_code = errorCode;
		} 
		
		public int getErrorCode() { 
			return error_code;
		}
	}
}
