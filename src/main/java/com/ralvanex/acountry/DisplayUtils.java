package com.ralvanex.acountry;

import android.content.Context;

/**
 * Checks on surface sizes reported by the system.
 */
public class DisplayUtils
{
	/**
	 * A surface size is usable only when both sides are positive; a surface that is not laid out
	 * yet reports 0.
	 */
	public static boolean isDimentionsValid(Context context, int width, int height)
	{
		return width > 0 && height > 0;
	}
}
