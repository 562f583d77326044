package com.ralvanex.acountry;

import android.util.Log;

/**
 * The game's log, written through android.util.Log under one tag.
 */
public class Logger
{
	static final String TAG = "west3d";

	public static void verbose(String msg)
	{
		Log.v(TAG, msg);
	}

	public static void debug(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void info(String msg)
	{
		Log.i(TAG, msg);
	}

	public static void error(String msg)
	{
		Log.e(TAG, msg);
	}

	/**
	 * Logged at ASSERT priority; unlike Log.wtf it never ends the process.
	 */
	public static void fatal(String msg)
	{
		Log.println(Log.ASSERT, TAG, msg);
	}
}
