package com.ralvanex.acountry;

import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralvanex.west3d.R;
import com.ralvanex.west3d.West3D;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-game constants of this build.
 */
public class GameConfig
{
	private static final String PACKAGE_NAME = "com.ralvanex.west3d";
	private static final String PREFERENCES_NAME = "west3d_preferences";
	private static final String GCM_SENDER_ID = "572018634103";

	public static String getPackageName()
	{
		return PACKAGE_NAME;
	}

	public static String getPreferencesName()
	{
		return PREFERENCES_NAME;
	}

	/**
	 * The launcher activity, which notifications open.
	 */
	public static Class<?> getAppClass()
	{
		return West3D.class;
	}

	public static String getGCMSenderId()
	{
		return GCM_SENDER_ID;
	}

	public static int getNotificationIcon()
	{
		return R.drawable.notification_icon;
	}

	public static int getSmallNotificationIcon()
	{
		return R.drawable.notification_icon_small;
	}

	/**
	 * The game's own notification layout (kind 0 normal, 1 expanded) for typed notifications; type
	 * 0 keeps the system's layout and gets null.
	 */
	public static RemoteViews getRemoteViews(int kind, int notifType, String title, String text)
	{
		if (notifType == 0)
			return null;

		RemoteViews views = new RemoteViews(PACKAGE_NAME, R.layout.notification);
		views.setTextViewText(R.id.notification_title, title);
		views.setTextViewText(R.id.notification_text, text);
		views.setInt(R.id.notification_text, "setMaxLines", kind == 1 ? 8 : 1);
		return views;
	}

	/**
	 * The social network's application settings ("vk", "od", "mm"), for the production or the
	 * development server. The Bundle is the live setting: an entry such as "api_server" put into it
	 * points the adapter at another server.
	 */
	public static Bundle getSocNetAdapterPreferences(String network, boolean useDevServer)
	{
		String key = network + (useDevServer ? "_dev" : "");
		synchronized (sSocNetPreferences) {
			Bundle prefs = sSocNetPreferences.get(key);
			if (prefs == null) {
				prefs = new Bundle();
				String[] values = SOC_NET_DEFAULTS.get(network);
				for (int i = 0; values != null && i < values.length; i += 2)
					prefs.putString(values[i], values[i + 1]);
				sSocNetPreferences.put(key, prefs);
			}
			return prefs;
		}
	}

	private static final Map<String, String[]> SOC_NET_DEFAULTS = new HashMap<String, String[]>();
	private static final Map<String, Bundle> sSocNetPreferences = new HashMap<String, Bundle>();
	static {
		SOC_NET_DEFAULTS.put("vk", new String[] {"app_id", "3861024", "secret_key", "vkW3stS3cr3t", "vk_iphone_secret_id", "vkW3st1Ph0n3"});
		SOC_NET_DEFAULTS.put("od", new String[] {"app_id", "1093120", "app_secret", "0D5ECRET0D5ECRET", "app_key", "CBAFKLABABABABABA"});
		SOC_NET_DEFAULTS.put("mm", new String[] {"app_id", "712345", "secret_key", "mmS3cr3tK3y"});
	}

	/**
	 * In-app purchases go through Google Play billing v3, not the old market billing.
	 */
	public static boolean useOldGPApi()
	{
		return false;
	}
}
