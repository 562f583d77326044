/*
 * Stores typed values in one SharedPreferences file named by GameConfig, under keys built as name
 * + "_@_" + suffix. init must succeed before use; until then every getter returns its default,
 * every setter returns false, and contains returns false. Each setter commits synchronously and
 * returns the commit result. Errors, including reading a key stored with another type, are logged
 * and swallowed.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

@SuppressWarnings("deprecation")
public class Preferences
{
	/**
	 * Kept only so init can open the preferences later.
	 */
	private Context activity;
	private SharedPreferences prefs;
	private String preferenceName;
	
	static final String TAG = "[PREFS]";
	

	public Preferences(Context context)
	{
		activity = context;
		preferenceName = getPrefName(context);
		Logger.error("[PREFS] context instance: " + activity);
	}

	private static String getPrefName(Context c)
	{
		return GameConfig.getPreferencesName();
	}

	public boolean init()
	{
		boolean res = false;
		if(activity != null) {
			// prefs stays null until this call, which is why every accessor checks it.
			prefs = activity.getSharedPreferences(preferenceName, 4 /*MODE_MULTI_PROCESS*/);
			if(prefs != null) {
			    res = true;
			}
		}
		return res;
	}

	public void dump()
	{
		Logger.info(TAG + "====== Dumping shared preferences...======");

		try
		{
			// Before init, prefs is null; the resulting exception is caught below, and only the
			// start and end banners are logged.
			Map<String, ?> prefMap = prefs.getAll();

			for (Map.Entry<String, ?> entry : prefMap.entrySet())
			{
				Object val = entry.getValue();
				if (val == null)
					Logger.info(String.format("%s = <null>%n", entry.getKey()));
				else
					Logger.info(String.format("%s = %s (%s)%n", entry.getKey(), String.valueOf(val), val.getClass().getSimpleName()));
			}
		} catch (Exception e)
		{
			Logger.error(TAG + "Error dump shared preferences: " + e.getMessage());
		}

		Logger.info(TAG + "====== Dump complete ======");
	}
	
    public boolean contains(String name, String suffix)
    {
    	boolean result = false;
    	if(prefs!= null) {
    		try {
    			result = prefs.contains(formatKeyName(name, suffix));
    		} catch(Exception e) {
    			Logger.error(TAG + "'contains' error: " + e.getMessage());
    		}
    	}
    	return result;
    }
    
	public boolean getBool(String name, String suffix, boolean defValue)
	{
     	boolean result = defValue;
     	if(prefs!= null) {
     		try {
     			// SharedPreferences throws ClassCastException when the key holds another type; the
     			// catch then returns defValue.
     			result = prefs.getBoolean(formatKeyName(name, suffix), defValue);
     		} catch(Exception e) {
     			Logger.error(TAG + "getBool error: " + e.getMessage());
     			result = defValue;
     		}
     	}
     	return result;
 	}

	public int getInt(String name, String suffix, int defValue)
	{
     	int result = defValue;
     	if(prefs!= null) {
     		try {
     			result = prefs.getInt(formatKeyName(name, suffix), defValue);
     		} catch(Exception e) {
     			Logger.error(TAG + "getInt error: " + e.getMessage());
     		}
     	}
     	return result;
 	}

	public long getLong(String name, String suffix, long defValue)
	{
     	long result = defValue;
     	if(prefs!= null) {
     		try {
     			result = prefs.getLong(formatKeyName(name, suffix), defValue);
     		} catch(Exception e) {
     			Logger.error(TAG + "getLong error: " + e.getMessage());
     		}
     	}
     	return result;
 	}

	public String getString(String name, String suffix, String defValue)
	{
    	String result = defValue;
     	if(prefs!= null) {
     		try {
     			result = prefs.getString(formatKeyName(name, suffix), defValue);
     		} catch(Exception e) {
     			Logger.error(TAG + "getString error: " + e.getMessage());
     		}
     	}
     	return result;
 	}

	public boolean setBool(String name, String suffix, boolean value)
	{
     	boolean result = false;
     	if(prefs!= null) {
     		try {
     			SharedPreferences.Editor editor = prefs.edit();
     	    	if(editor != null) {
     	    		editor.putBoolean(formatKeyName(name, suffix), value);
     	    		// commit writes to disk before returning and reports whether the write
     	    		// succeeded.
     	    		result = editor.commit();
     	    	}
     		} catch(Exception e) {
     			Logger.error(TAG + "setBool error: " + e.getMessage());
     		}
     	}
     	return result;
 	}

	public boolean setInt(String name, String suffix, int value)
	{
     	boolean result = false;
     	if(prefs!= null) {
     		try {
     			SharedPreferences.Editor editor = prefs.edit();
     	    	if(editor != null) {
     	    		editor.putInt(formatKeyName(name, suffix), value);
     	    		result = editor.commit();
     	    	}
     		} catch(Exception e) {
     			Logger.error(TAG + "setInt error: " + e.getMessage());
     		}
     	}
     	return result;
 	}

	public boolean setLong(String name, String suffix, long value)
	{
     	boolean result = false;
     	if(prefs!= null) {
     		try {
     			SharedPreferences.Editor editor = prefs.edit();
     	    	if(editor != null) {
     	    		editor.putLong(formatKeyName(name, suffix), value);
     	    		result = editor.commit();
     	    	}
     		} catch(Exception e) {
     			Logger.error(TAG + "setLong error: " + e.getMessage());
     		}
     	}
     	return result;
 	}

	public boolean setString(String name, String suffix, String value)
	{
     	boolean result = false;
     	if(prefs!= null) {
     		try {
     			SharedPreferences.Editor editor = prefs.edit();
     	    	if(editor != null) {
     	    		editor.putString(formatKeyName(name, suffix), value);
     	    		result = editor.commit();
     	    	}
     		} catch(Exception e) {
     			Logger.error(TAG + "setString error: " + e.getMessage());
     		}
     	}
     	return result;
 	}

	private String formatKeyName(String name, String suffix)
	{
		// Example: ("score", null) gives "score_@_null", the same key as the suffix "null", while
		// ("score", "") gives "score_@_".
		return name + "_@_" + ((suffix == null) ? "null" : suffix);
	}
}
