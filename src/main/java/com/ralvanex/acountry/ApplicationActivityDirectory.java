/*
 * Resolves the document, cache and APK paths once, in the constructor. The document and cache
 * paths are read from preferences under the key "Application". When a path is absent it is
 * computed from the SD card state and written back, and the result of that write is recorded for
 * dump(). The APK path is looked up from the package manager on every construction.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class ApplicationActivityDirectory
{
	final String KEY = "Application";
	final String VAL_DOCUMENT = "DocumentDirectory";
	final String VAL_CACHE = "CacheDirectory";
	/**
	 * Default returned when a preference is absent; a stored literal "null" is treated the same
	 * way and is recomputed.
	 */
	final String VAL_NULL = "null";
	
	final String INTERNAL_DOCUMENT_PATH = "/data" + File.separator + "data"; 
	final String EXTERNAL_DOCUMENT_PATH = "/sdcard" + File.separator + "Android" + File.separator + "data";

	final String STATUS_SUCCESS = "success";
	final String STATUS_SKIP = "skip";
	final String STATUS_ERROR = "error";

	String strDocumentDirectory;
	String strCacheDirectory;
	String strApkDirectory;
	
	/**
	 * These stay "skip" when the path came from preferences, because nothing is written then.
	 */
	String strSaveDocumentDirToPreferencesStatus = STATUS_SKIP;
	String strSaveCacheDirToPreferencesStatus = STATUS_SKIP;
		
	boolean flagDocumentDirFromPreferences = false;
	boolean flagCacheDirFromPreferences = false;

	public ApplicationActivityDirectory(Preferences preferences, Context ctx)
	{
		strDocumentDirectory = preferences.getString(KEY, VAL_DOCUMENT, VAL_NULL);
		flagDocumentDirFromPreferences = !strDocumentDirectory.equals(VAL_NULL);
		if( !flagDocumentDirFromPreferences )
		{
			// For a package name p, no SD card gives /data/data/p and a present card gives
			// /sdcard/Android/data/p.
			if( !ACountry.isSdPresent() )
			{				
				strDocumentDirectory = INTERNAL_DOCUMENT_PATH + File.separator + getApplicationName();
			}
			else
			{
				strDocumentDirectory = EXTERNAL_DOCUMENT_PATH + File.separator + getApplicationName();
			}
			
			// Once stored, the path is read back on later constructions, so a change in SD card
			// state does not move it.
			if( preferences.setString(KEY, VAL_DOCUMENT, strDocumentDirectory) )
			{
				strSaveDocumentDirToPreferencesStatus = STATUS_SUCCESS;
			}
			else
			{
				strSaveDocumentDirToPreferencesStatus = STATUS_ERROR;
			}
		}
		
		strCacheDirectory = preferences.getString(KEY, VAL_CACHE, VAL_NULL);
		flagCacheDirFromPreferences = !strCacheDirectory.equals(VAL_NULL);
		if( !flagCacheDirFromPreferences )
		{
			// The external cache is used only when an SD card is present and getExternalCacheDir
			// returns non-null; otherwise the internal cache directory is used.
			if( !ACountry.isSdPresent() || ctx.getExternalCacheDir() == null)
			{
				strCacheDirectory = ctx.getCacheDir().getAbsolutePath();
			}
			else
			{
				strCacheDirectory = ctx.getExternalCacheDir().getAbsolutePath();
			}
		
			if( preferences.setString(KEY, VAL_CACHE, strCacheDirectory) )
			{
				strSaveCacheDirToPreferencesStatus = STATUS_SUCCESS;
			}
			else
			{
				strSaveCacheDirToPreferencesStatus = STATUS_ERROR;
			}
		}
		
		strApkDirectory = getPackageFileName(ctx);
	}
	
    protected String getPackageFileName(Context ctx) 
    {
        String pname;
        try 
        {
        	// sourceDir is the installed APK path; an unknown package name becomes a
        	// RuntimeException that aborts the constructor.
        	ApplicationInfo ais = ctx.getPackageManager().getApplicationInfo(getApplicationName(), 0);
        	pname = ais.sourceDir;
        } 
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Unable to locate assets");
        }
        return pname;
    }

    protected String getApplicationName() 
    {
		return GameConfig.getPackageName();
    }
	
	public String getDocumentDirectory()
	{
		return strDocumentDirectory;
	}
	
	public String getCacheDirectory()
	{
		return strCacheDirectory;
	}
	
	public String getApkDirectory()
	{
		return strApkDirectory;
	}
	
	public boolean documentDirectoryFromPreferences()
	{
		return flagDocumentDirFromPreferences;
	}
	
	public boolean cacheDirectoryFromPreferences()
	{
		return flagCacheDirFromPreferences;
	}
	
	public void dump()
	{
		Logger.info("[ACTIVITY][document directory] path: " + getDocumentDirectory());
		Logger.info("[ACTIVITY][document directory] load from preferences: " + documentDirectoryFromPreferences());
		Logger.info("[ACTIVITY][document directory] save to preferences status: " + strSaveDocumentDirToPreferencesStatus);
		Logger.info("[ACTIVITY][cache directory] path: " + getCacheDirectory());
		Logger.info("[ACTIVITY][cache directory] load from preferences: " + cacheDirectoryFromPreferences());
		Logger.info("[ACTIVITY][cache directory] save to preferences status: " + strSaveCacheDirToPreferencesStatus);
		Logger.info("[ACTIVITY][app directory] path: " + getApkDirectory());
	}
}
