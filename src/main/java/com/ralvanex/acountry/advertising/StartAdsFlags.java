/*
 * Flag values for Advertising.start; each service checks them via canHandleStartFlag.
 */
package com.ralvanex.acountry.advertising;

public abstract class StartAdsFlags {

	public static final long start_ads_initialize = 0l;
	public static final long start_ads_reactivate = 1l;
	public static final long start_ads_static_ready = 2l;
	
}
