/*
 * Handles the install-referrer broadcast by first capturing the referrer extra, two device
 * identifiers and this class's package name into instance fields, then passing the intent to the
 * Adjust referrer receiver. When the action is the Play Store referrer action and the referrer is
 * non-empty, it decodes the referrer as a query string, persists the whitelisted keys to a private
 * SharedPreferences file and then passes the intent to the Google Analytics receiver. Static
 * store, retrieve and clear methods work on that same file and key set. Nested receiver classes
 * build postback URLs from the captured fields and send each one as an HTTP GET on a background
 * thread.
 */
package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.apps.analytics.AnalyticsReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class InstallReceiver extends BroadcastReceiver {
	/**
	 * SharedPreferences file name used by store, clear and retrieve alike; changing it leaves
	 * values saved under the old name unreachable.
	 */
	private static final String PREFS_FILE_NAME = "SQ_ReferralParamsFile";
	/**
	 * Whitelist of referrer keys: any other parsed key is dropped on store, and clear and retrieve
	 * touch only these seven names.
	 */
	private static final String[] EXPECTED_PARAMETERS = {
		"utm_source", "utm_medium", "utm_term", "utm_content",
		"utm_campaign", "reward", "rsig"
	};

	Context mContext = null;
	/**
	 * "0" marks an unavailable identifier; the same value is used when a lookup returns null or
	 * throws. These fields are filled by onReceive and read by the postback URL builders, so those
	 * builders depend on onReceive having run first.
	 */
	String mDeviceId = "0";
	String mAndroidId = "0";
	String mReferrer = "";
	String mPackageName = "";
	

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("[InstallReceiver] onReceive begin");

		// get referrer parameter
		try {
			// A null extra and any exception become marker strings, so mReferrer is never null
			// when the URL builders encode it.
			mReferrer = intent.getStringExtra("referrer");
			if(mReferrer == null)
				mReferrer = "null_referrer_found";
		} catch(Exception e) {
			mReferrer = "exception_found_retrieving_referrer";
		}

		// get device id
		try {
			// getDeviceId can throw, for example without the phone-state permission; the catch
			// turns that into "0".
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceId = telephonyManager.getDeviceId();
			if(mDeviceId == null)
				mDeviceId = "0";
		} catch(Exception e) {
			mDeviceId = "0";
		}

		// get android id
		try {
			mAndroidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
			if(mAndroidId == null)
				mAndroidId = "0";
		} catch(Exception e) {
			mAndroidId = "0";
		}

		// get package name
		Package packageObj = getClass().getPackage();
		// getPackage() can return null for a class loaded without package information, hence the
		// marker name.
		if(packageObj == null)
			mPackageName = "null_package";
		else
			mPackageName = packageObj.getName();

		// The Adjust receiver gets the intent before the action check, so it sees every broadcast
		// this receiver handles.
		AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
		adjustReferrerReceiver.onReceive(context, intent);

        Map<String, String> referralParams = new HashMap<String, String>();
        Logger.info("[InstallReceiver] action: " + intent.getAction());
        if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            Logger.info("[InstallReceiver] not right intent");
        }
        else {
            // Re-reads the raw extra rather than mReferrer, so the marker strings set above are
            // never parsed or stored.
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null && referrer.length() != 0) {
                Logger.info("[InstallReceiver] referrer: " + referrer);

                String decodedReferrer;
                try {
                    // Decoding once turns an encoded referrer such as
                    // "utm_source%3Dplay%26reward%3D5" into "utm_source=play&reward=5", which the
                    // splits below can parse.
                    decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    Logger.info("[InstallReceiver] UnsupportedEncodingException");
                    return;
                }
                catch (Exception e) {
                    Logger.error("[InstallReceiver] unexpected exception ");
                    return;
                }
                String[] params = decodedReferrer.split("&");
                for (String keyValue : params) {
                    String[] keyValueArray = keyValue.split("=");
                    // Only pieces with exactly one non-empty split around "=" are kept; "flag",
                    // "a=b=c" and "a=" are all skipped, and a repeated key keeps its last value.
                    // Example: "utm_source=play&x&reward=5" yields {utm_source=play, reward=5}.
                    if (keyValueArray.length == 2) {
                        referralParams.put(keyValueArray[0], keyValueArray[1]);
                    }
                }
                // Nothing is written when no pair parsed, so values stored by an earlier broadcast
                // stay as they were.
                if (referralParams.size() > 0) {
                    storeReferralParams(context, referralParams);
                }

                // Google analytic handler
                AnalyticsReceiver googlereceiver = new AnalyticsReceiver();
                // Reached only when the action matches and the referrer is non-empty, and only
                // after the params have been stored.
                googlereceiver.onReceive(context, intent);

                Logger.info("[InstallReceiver] onReceive end");
            } else {
                Logger.info("[InstallReceiver] referrer null");
            }
        }
	}

    /**
     * Writes only whitelisted keys present in params and removes nothing, so a key absent this
     * time keeps its earlier stored value. commit writes synchronously and its success flag is
     * only logged.
     */
    public static void storeReferralParams(Context context, Map<String, String> params) {
        Logger.info("[InstallReceiver] store to " + PREFS_FILE_NAME);
        SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        for (String parameter : EXPECTED_PARAMETERS) {
            String value = params.get(parameter);
            if (value != null) {
                editor.putString(parameter, value);
            }
        }
        boolean rc = editor.commit();
        Logger.info("[InstallReceiver] commited to shared prefs: " + rc);
    }

    /**
     * Removes each whitelisted key in one editor and commits once; other keys in the file are left
     * untouched.
     */
    public static void clearReferralParams(Context context) {
        SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        for (String parameter : EXPECTED_PARAMETERS) {
            editor.remove(parameter);
            Logger.info("[InstallReceiver] remove " + parameter);
        }
        editor.commit();
    }

    /**
     * Builds a new map holding only the whitelisted keys that have a stored value; it is empty
     * when nothing has been stored.
     */
    public static Map<String, String> retrieveReferralParams(Context context) {
        Logger.info("[InstallReceiver] load from " + PREFS_FILE_NAME);
        Map<String, String> params = new HashMap<>();
        SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        for (String parameter : EXPECTED_PARAMETERS) {
            String value = storage.getString(parameter, null);
            if (value != null) {
                params.put(parameter, value);
            }
        }
        return params;
    }

    // AD service default receiver
	abstract class AdServiceReceiver implements IAdServiceReceiver {
		
		/**
		 * Template method: the runtime class name is passed to process so that subclass logs name
		 * the concrete receiver.
		 */
		@Override
		public void run() {			
			String className = this.getClass().getName();
			
			Logger.info("[" + className + "] process begin");
			process(className);
			Logger.info("[" + className + "] process end");
		}
		
		protected abstract void process(String className);
	}
	
	interface IAdServiceReceiver {
		public void run();
	}
	
	// LifeStreet receiver
	class LifeStreetReceiver extends AdServiceReceiver {
		protected void process(String className) {
			String postBackUrl;
			try {
				// Referrer and package name are URL-encoded so characters such as "&" or "="
				// inside them can't break the query; if building the URL fails, no request is
				// sent.
				postBackUrl = "http://mobile.lfstmedia.com/android01/install?referrer=" + URLEncoder.encode(mReferrer) + "&package=" + URLEncoder.encode(mPackageName);
			}
			catch(Exception e) {
				Logger.info("[" + className + "] error encoding post http url string");
				return;
			}
			
			new AdAsyncSend(className, postBackUrl);
		}
	}
	
	// mDotM receiver
	class MdotMReceiver extends AdServiceReceiver {
		protected void process(String className) {
			String postBackUrl;
			try {
				// Same scheme as above plus both device identifiers, which are "0" when
				// unavailable.
				postBackUrl = "http://ads.mdotm.com/ads/receiver.php?referrer=" + URLEncoder.encode(mReferrer) + "&package=" + URLEncoder.encode(mPackageName)
					+ "&deviceid=" + URLEncoder.encode(mDeviceId) + "&androidid=" + URLEncoder.encode(mAndroidId);
			}
			catch(Exception e) {
				Logger.info("[" + className + "] error encoding post http url string");
				return;
			}
			
			new AdAsyncSend(className, postBackUrl);
		}
	}
	
	// InMobi receiver
	class InMobiReceiver extends AdServiceReceiver {
		protected void process(String className) {
		}
	}

	// AD services async send
	class AdAsyncSend extends Thread {
		
		/**
		 * Creating an instance is what sends the request: the constructor starts a separate
		 * anonymous thread that performs the GET, so callers don't call start().
		 */
		public AdAsyncSend(final String className, final String postBackUrl) { 
			
	    	Thread thread = new Thread() {
			 	public void run() {
			 		try {			
			 			Logger.info("[" + className + "] thread begin");
			 			
			 	    	HttpClient httpClient = ACountry.getDefaultHttpClient();
			 	    	HttpContext localContext = new BasicHttpContext();
			 	    	Logger.info("postBackUrl: " + postBackUrl);
			 	    	HttpGet httpGet = new HttpGet(postBackUrl);
			 	    	// The response is discarded; any exception, including network failure,
			 	    	// only logs "http failed".
			 	    	httpClient.execute(httpGet, localContext);
			
			 			Logger.info("[" + className + "] thread end");
			 		}
			 		catch (Exception e) {
			 			Logger.info("[" + className + "] http failed");
			 		}
			 	}
		    };	
			thread.start();		
		}
	}
}
