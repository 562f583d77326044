/*
 * Sends a ping to a remote endpoint from a background AsyncTask on each onStart. The ping carries
 * the package name, the device ID from getIMEI, the version name and a first-start flag. That flag
 * is kept in preferences named after the package. After the first 200 response the flag is saved
 * as false, so later pings report firststart=false. A device without an Android ID sends no ping.
 */
package com.ralvanex.acountry.advertising.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AdsMobiService extends AdvertisingService {

	private static final String SERVICE_URL = "http://soma.smaato.net/oapi/dl.jsp";
	private static final String SERVICE_NAME = "AdsMOBI";

	public AdsMobiService(ACountry country) {
		super(country, SERVICE_NAME);
	}

	@Override
	public void onStart(long flags) {
		super.onStart(flags);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				HttpURLConnection urlConnection = null;
				InputStream inB = null;

				try {
					String IMEI = getIMEI();
					// throws when the device has no android ID
					getAndroidID();
					final String p = country.getPackageName();
					PackageInfo pi = country.getPackageManager().getPackageInfo(p, 0);
					final String an = pi.packageName;
					final String av = pi.versionName;
					SharedPreferences settings = country.getSharedPreferences(an, Context.MODE_PRIVATE);
					// Defaults to true until a successful ping has stored false.
					boolean firststart = settings.getBoolean("firstping", true);
					// The query is built in this order: app, ownid, version, firststart, for
					// example ?app=<package>&ownid=<id>&version=<name>&firststart=true. app and
					// version are URL-encoded; ownid is appended as returned.
					StringBuffer aurl = new StringBuffer(SERVICE_URL);
					aurl.append("?app=").append(URLEncoder.encode(an, "UTF-8"));
					// getIMEI returns the device ID lowercased, or "" when there is no telephony
					// service or no ID.
					aurl.append("&ownid=").append(IMEI);
					aurl.append("&version=").append(URLEncoder.encode(av, "UTF-8"));
					aurl.append("&firststart=").append(firststart);
					String theping = aurl.toString();
					urlConnection = (HttpURLConnection) new URL(theping).openConnection();
					urlConnection.setRequestMethod("GET");
					// Only the connect phase is limited to 10 seconds; no read timeout is set.
					urlConnection.setConnectTimeout(10000);
					urlConnection.connect();
					// HttpURLConnection.getInputStream throws for error statuses (400 and up),
					// which jumps to the catch. The 200 check below therefore only matters for
					// other non-error codes.
					inB = urlConnection.getInputStream();
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						if (firststart) {
							firststart = false;
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("firstping", firststart);
							editor.commit();
						}
					}
				} catch (Exception e) {
					Logger.error("[" + SERVICE_NAME + "] onStart: exception " + e.toString());
				} finally {
					// Cleanup runs on every path, including the exception path; a failed close is
					// ignored.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					if (inB != null) {
						try {
							inB.close();
						} catch (Exception ignored) {
						}
					}
				}

				return null;
			}
		}.execute();
	}

	/**
	 * Returns "" without a telephony service or a reported ID. Otherwise returns the reported ID,
	 * lowercased.
	 */
	private String getIMEI() throws NoIMEI {
		String IMEI = "";
		TelephonyManager telephonyManager = (TelephonyManager) country.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			IMEI = telephonyManager.getDeviceId();
			if(IMEI != null) {
				IMEI = IMEI.toLowerCase();
			} else {
				IMEI = "";
			}
		}

		return IMEI;
	}

	/**
	 * Returns the Android ID and throws NoAndroidID when it is null or empty; onStart calls it
	 * only for this check.
	 */
	private String getAndroidID() throws NoAndroidID {
		String tempID = Settings.Secure.getString(country.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (tempID == null || tempID.length() == 0) {
			throw new NoAndroidID("No android ID found");
		}
		return tempID;
	}

	public class NoIMEI extends Exception {
		public NoIMEI(String string) {
			super(string);
		}
	}

	public class NoAndroidID extends Exception {
		public NoAndroidID(String string) {
			super(string);
		}
	}

}
