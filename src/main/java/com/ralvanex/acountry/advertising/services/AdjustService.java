/*
 * Starts the Adjust SDK once and forwards pause and resume to it. onCreate reads the app token
 * from the service's key entry. It chooses sandbox or production from settings.ini in the app's
 * document directory. createApi records that the SDK started, and onPause and onResume call the
 * SDK only after that.
 */
package com.ralvanex.acountry.advertising.services;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.ApplicationActivityDirectory;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

import java.io.FileReader;

import org.ini4j.Ini;

public class AdjustService extends AdvertisingService {

	private static final String SERVICE_NAME = "Adjust";

	/**
	 * Guards against a second Adjust.onCreate; it stays false if setup failed, so a later onCreate
	 * tries again.
	 */
	private boolean createApi = false;

	public AdjustService(ACountry country) {
		super(country, SERVICE_NAME);
	}

	@Override
	public void onCreate(long flags) {
		try {
			super.onCreate(flags);

			if (createApi) {
				Logger.verbose("[" + SERVICE_NAME + "] onCreate: already created");
			} else {
				AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
				// Throws when no token is configured; the outer catch logs it and createApi stays
				// false.
				AdvertisingKeys.verifyKeys(keys);
				String appToken = keys.key_0;

				boolean useSandbox = false;

				// Sandbox is used only when the adjust section's use_sandbox value is exactly "1".
				// A missing file, section or key, or any read error, is swallowed and production
				// is kept.
				try {
					ApplicationActivityDirectory applicationDirectory = new ApplicationActivityDirectory(country.getSharedPrefs(), country);
					String ini = applicationDirectory.getDocumentDirectory() + "/settings.ini";
					FileReader reader = new FileReader(ini);
					Ini boot = new Ini(reader);
					reader.close();
					useSandbox = boot.get("adjust").get("use_sandbox").equals("1");
				} catch (Exception e) {
				}

				String environment = (useSandbox) ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
				AdjustConfig config = new AdjustConfig(country, appToken, environment);

				if (useSandbox) {
					config.setLogLevel(LogLevel.VERBOSE);
				}

				config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
					@Override
					public void onAttributionChanged(AdjustAttribution attribution) {
						Logger.verbose("[" + SERVICE_NAME + "] onAttributionChanged: " + attribution.toString());
					}
				});

				Adjust.onCreate(config);

				// Set only after Adjust.onCreate returns without throwing.
				createApi = true;

				Logger.info("[" + SERVICE_NAME + "] adjust init success. key: " + appToken + ", environment: " + ((useSandbox) ? "sandbox" : "production"));
			}
		} catch (Exception e) {
			Logger.error("[" + SERVICE_NAME + "] onCreate: exception " + e.toString());
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();

			// Skipped until onCreate has succeeded, so pause and resume are not sent to an SDK
			// that was never started.
			if (createApi) {
				Adjust.onPause();
			}
		} catch (Exception e) {
			Logger.error("[" + SERVICE_NAME + "] onPause: exception " + e.toString());
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			if (createApi) {
				Adjust.onResume();
			}
		} catch (Exception e) {
			Logger.error("[" + SERVICE_NAME + "] onResume: exception " + e.toString());
		}
	}

}
