package com.ralvanex.acountry;

/**
 * Keys and codes shared by the Java side and the engine.
 */
public class Globals
{
	// application settings in Preferences (name, suffix)
	public static final String APPLICATION_SETTINGS_KEY = "ApplicationSettings";
	public static final String APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY = "SilentPushMode";
	public static final int APPLICATION_SETTINGS_SILENT_PUSH_MODE_DEFAULT_VALUE = 0;

	// local notifications: Preferences keys and intent extras
	public static final String LOCAL_NOTIFY_PREF = "LocalNotifications";
	public static final String LOCAL_NOTIFY_IDS = "ids";
	public static final String LOCAL_NOTIFY_TEXT_TAG = "local_notify_text";
	public static final String LOCAL_NOTIFY_TIME_TAG = "local_notify_title";
	public static final String LOCAL_NOTIFY_BADGE_NUM_TAG = "local_notify_badge_num";
	public static final String LOCAL_NOTIFY_SOUND_ON = "local_notify_sound_on";
	public static final String LOCAL_NOTIFY_CUSTOM_DATA = "local_notify_custom_data";
	public static final String REMOTE_NOTIFY_CUSTOM_DATA = "remote_notify_custom_data";

	// the account the C2DM receiver registers under
	public static final String NOTIFY_ACCOUNT = "west3d.notify@gmail.com";

	// NetworkFactory.isNetworkAvailable answers
	public static final int sqc_network_not_available = 0;
	public static final int sqc_network_available = 1;
	public static final int sqc_network_google_play_services = 13;
}
