/*
 * Maps the active network to one of four reachability constants. Wi-Fi gives 1, and mobile on EDGE
 * or HSDPA gives 2 or 3. Any other mobile radio type, any other network type, a missing service or
 * an exception gives 0.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
* Provides information about the availability of Network
*/
public class Reachability {
    
    public static final int NET_REACHABILITY_UNKNOWN = 0;
    public static final int NET_REACHABILITY_WIFY= 1;
    public static final int NET_REACHABILITY_EDGE = 2;
    public static final int NET_REACHABILITY_3G = 3;
	
    private ACountry activity = null;
    
    public Reachability(ACountry a) {
    	activity = a;
    }
    
    public int getNetworkReachability() {
    	int result = NET_REACHABILITY_UNKNOWN;
		try {
			// ACountry is used directly as the Context for system services.
			Context context = this.activity;
			if(context == null) {
				Logger.error("[Reachability] context is null");
				return result;
			}
			
	        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if(cm == null) {
	        	Logger.error("[Reachability] ConnectivityManager is null");
	        	return result;
	        }
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if(netInfo == null) {
	        	Logger.error("[Reachability] not found active network");
	        	return result;
	        }
	        //EDGE = 2,
	        //GPRS = 1,
	        //HSDPA = 8,
	        //HSPA = 10,
	        //HSUPA = 9,
	        //UMTS = 3,
	        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	        	result = NET_REACHABILITY_WIFY;  
	        }
	        else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	        	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        	if(tm == null) {
	        		Logger.error("[Reachability] TelephonyManager is null");
            		return result;
            	}  
	        	// Only these two radio types are recognised; for example, UMTS leaves the result
	        	// at NET_REACHABILITY_UNKNOWN.
	        	if(tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE)
	        		result = NET_REACHABILITY_EDGE;
	        	else if(tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA)
		        	result = NET_REACHABILITY_3G;
    	    }
	    } catch(Exception e)  {
	    	Logger.error("[Reachability] exception: " + e.toString());
	    }

        return result;
	}
}
