/*
 * Reports the app install once to a remote tracker. On each onStart a background AsyncTask checks
 * a private preferences file for an install marker. If the marker is absent, the task sends an
 * HTTP GET built from the package name and the device's Android ID. It saves the marker only on a
 * 200 response, so failed attempts repeat on later starts.
 */
package com.ralvanex.acountry.advertising.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AdFonicService extends AdvertisingService {

	/**
	 * The first %s is filled with the package name and the second with the Android ID.
	 */
	private static final String SERVICE_URL = "http://tracker.adfonic.net/is/%s/%s";
	private static final String PREFS_PACKAGE = "com.adfonic";
	private static final String INSTALL_TRACKED = "INSTALL_TRACKED";

	private static final String SERVICE_NAME = "AdFonic";

	public AdFonicService(ACountry country) {
		super(country, SERVICE_NAME);
	}

	@Override
	public void onStart(long flags) {
		super.onStart(flags);

		// The network call runs off the calling thread through AsyncTask; exceptions are logged
		// inside the task and never reach the caller.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					final SharedPreferences prefs = country.getSharedPreferences(PREFS_PACKAGE, Context.MODE_PRIVATE);
					// Any stored value counts as tracked; only a missing entry triggers the
					// request.
					String installTracked = prefs.getString(INSTALL_TRACKED, null);
					if (installTracked == null) {
						String androidID = Settings.Secure.getString(country.getContentResolver(), Settings.Secure.ANDROID_ID);
						String packageName = country.getPackageName();
						HttpClient client = ACountry.getDefaultHttpClient();
						HttpContext localContext = new BasicHttpContext();
						String url = String.format(SERVICE_URL, packageName, androidID);
						HttpGet get = new HttpGet(url);
						HttpResponse response = client.execute(get, localContext);
						if ((response != null)
						&& (response.getStatusLine() != null)
						&& (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
							SharedPreferences.Editor editPrefs = country.getSharedPreferences(PREFS_PACKAGE, Context.MODE_PRIVATE).edit();
							editPrefs.putString(INSTALL_TRACKED, Boolean.TRUE.toString());
							editPrefs.commit();
						}
					}
				} catch (Exception e) {
					Logger.error("[" + SERVICE_NAME + "] onStart: exception " + e.toString());
				}

				return null;
			}
		}.execute();
	}
}
