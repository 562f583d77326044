package com.ralvanex.acountry;

import android.widget.RemoteViews;

import com.ralvanex.west3d.R;
import com.ralvanex.west3d.West3D;

/**
 * Per-game constants of this build.
 */
public class GameConfig
{
	private static final String PACKAGE_NAME = "com.ralvanex.west3d";
	private static final String PREFERENCES_NAME = "west3d_preferences";
	private static final String GCM_SENDER_ID = "572018634103";
	private static final String URL_SCHEME = "west3d";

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

	public static String getUrlScheme()
	{
		return URL_SCHEME;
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
	 * In-app purchases go through Google Play billing v3, not the old market billing.
	 */
	public static boolean useOldGPApi()
	{
		return false;
	}
}
