/*
 * Fetches per-service key strings from GameMain and splits them into at most two tokens. Helpers
 * require a non-empty first token or test whether it is the enabled marker.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.GameMain;

public class AdvertisingKeys {

	private static final String KEY_INIT = "init";
	private static final String KEY_INIT_STATIC = "init_static";
	private static final String VALUE_ENABLED = "enabled";
	
	public static class EmptyKeysException extends Exception {
		public EmptyKeysException(String msg) {
			super(msg);
		}
	};
	
	public static class Entry {
		public String key_0 = "";
		public String key_1 = "";
	}
	
	public static Entry getKeys(String advertisingName) {
		return getKeys(advertisingName, KEY_INIT);
	}
	
	public static Entry getStaticKeys(String advertisingName) {
		return getKeys(advertisingName, KEY_INIT_STATIC);
	}
	
	/**
	 * Returns null when there is no GameMain instance or the stored string is empty; otherwise it
	 * splits on single spaces and keeps the first two tokens. Example: "abc def ghi" gives key_0
	 * "abc" and key_1 "def"; "abc" gives key_0 "abc" and leaves key_1 as "".
	 */
	public static Entry getKeys(String advertisingName, String initKey) {
		
		Entry keys = null;
		
		GameMain game = GameMain.instance();
		if(game != null) {
			String advertisingKeys = game.getAdvestingKeys(advertisingName, initKey);
			if(advertisingKeys.length() != 0) {
				keys = new Entry();
				
				String[] advertisingKeysList = advertisingKeys.split(" ");
				if(advertisingKeysList.length > 1) {
					keys.key_0 = advertisingKeysList[0];
					keys.key_1 = advertisingKeysList[1];					
				}
				else {
					keys.key_0 = advertisingKeysList[0];
				}
			}
		}
		
		return keys;
	}
	
	/**
	 * True only when the first token equals VALUE_ENABLED exactly; a missing entry, an empty first
	 * token or any exception yields false.
	 */
	public static boolean hasEnabled(String advertisingName, String initKey) {
		boolean rv = false;
		
		try {
			Entry keys = getKeys(advertisingName, initKey);
			verifyKeys(keys);
			String keyEnabled = keys.key_0;
			if(keyEnabled.compareTo(VALUE_ENABLED) == 0) {
				rv = true;
			}
		}
		catch(Exception e) {
			rv = false;
		}
		
		return rv;
	}
	
	public static void verifyKeys(Entry keys) throws EmptyKeysException {
		if(keys == null || keys.key_0 == null || keys.key_0.length() == 0) {
			throw new EmptyKeysException("Advertising keys are empty");
		}
	}
	
	private static native String nativeGetKeys(String advertisingName, String initKey);
}
