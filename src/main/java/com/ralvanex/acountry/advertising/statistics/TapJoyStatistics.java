/*
 * Reports custom events and friend invites to Tapjoy as completed actions. The action id comes
 * from AdvertisingKeys under this service's name. Custom events are looked up by a key joined from
 * subtypes and the event name, while invites use one fixed key. Any failure in the lookup, the
 * verifyKeys call or the SDK call is caught and returned as false.
 */
package com.ralvanex.acountry.advertising.statistics;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;
import com.tapjoy.TapjoyConnect;

import java.util.HashMap;

public class TapJoyStatistics extends StatisticsService {
	public static final String SERVICE_NAME					= "TapjoyConnect";
	/**
	 * Fixed key for the invite action, used however the invite's params are set.
	 */
	public static final String FRIEND_INVITE_KEY			= "friend_invite";
	
	public TapJoyStatistics(ACountry country) {
		super(country, SERVICE_NAME);
	}
	
	@Override
	public boolean sendCustomEvent(String userId, HashMap<String, String> params) {
		try {
			final String sub1 = params.get("subtype_1");
			final String sub2 = params.get("subtype_2");
			final String sub3 = params.get("subtype_3");
			final String event = params.get("event");

			// Starts from subtype_1 and adds each later non-empty part after "#"; e.g. "shop", "",
			// "gold", "buy" gives "shop#gold#buy". A missing subtype_2, subtype_3 or event throws
			// NullPointerException on length(), and the catch below returns false.
			String keyId = sub1;
			if (sub2.length() != 0)
				keyId += "#" + sub2;
			if (sub3.length() != 0)
				keyId += "#" + sub3;
			if (event.length() != 0)
				keyId += "#" + event;

			final AdvertisingKeys.Entry key = AdvertisingKeys.getKeys(SERVICE_NAME, keyId);
			AdvertisingKeys.verifyKeys(key);

			// The entry's key_0 is the action id reported to Tapjoy.
			TapjoyConnect.getTapjoyConnectInstance().actionComplete(key.key_0);
			Logger.verbose("[TapJoy] sendCustomEvent done");
			return true;
		} catch (Exception ex) {
			Logger.verbose("[TapJoy] sendCustomEvent exception: " + ex.toString());
		}
		return false;
	}

	@Override
	public boolean sendInviteInfo(String userId, HashMap<String, String> params) {
		try {
			// Invites ignore userId and params and always report the friend_invite entry.
			final AdvertisingKeys.Entry key = AdvertisingKeys.getKeys(SERVICE_NAME, FRIEND_INVITE_KEY);
			AdvertisingKeys.verifyKeys(key);
			TapjoyConnect.getTapjoyConnectInstance().actionComplete(key.key_0);

			return true;
		} catch (Exception ex) {
			Logger.verbose("[TapJoy] sendCustomEvent exception: " + ex.toString());
			return false;
		}
	}
}
