package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;

/**
 * Base for advertising services. Every call does nothing, so a service overrides only what its
 * SDK needs.
 */
public abstract class AdvertisingService
{
	protected ACountry country;
	protected String name;

	public AdvertisingService(ACountry country, String name)
	{
		this.country = country;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Services start on the first start and on each reactivation; the static-ready flag is for
	 * services started with static keys, which none of these is.
	 */
	public boolean canHandleStartFlag(long flag)
	{
		return flag == StartAdsFlags.start_ads_initialize || flag == StartAdsFlags.start_ads_reactivate;
	}

	public void onCreate(long flags)
	{
		Logger.verbose("[" + name + "] onCreate flags=" + flags);
	}

	public void onStart(long flags)
	{
		Logger.verbose("[" + name + "] onStart flags=" + flags);
	}

	public void onStop()
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onDestroy()
	{
	}

	/**
	 * Returns true only when the service handled the action.
	 */
	public boolean doAction(String action, HashMap<String, String> params)
	{
		return false;
	}
}
