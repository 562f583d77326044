/*
 * Builds social-network adapters from numeric type codes and keeps one as the current adapter, to
 * which activity results and resume events are forwarded. createAdapter does not set the current
 * adapter, so the caller must pass it to setCurrentAdapter first. Until then onActivityResult and
 * onResume only log an error. The factory also holds a dev-server flag and a user-agent string,
 * and answers availability queries where only the Google Play services code is checked.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.Intent;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Globals;
import com.ralvanex.acountry.Logger;

public class NetworkFactory {
	
	private ACountry activity;
	
	private boolean mUseDevServer = false;
	
	/**
	 * Static, so the value set through any instance is the one every caller of getHttpUserAgent
	 * sees.
	 */
	private static String mHttpUserAgent = "";
		
	public NetworkFactory(ACountry activity) {
		this.activity = activity;
	}
	
	public boolean useDevServer() {
		return mUseDevServer;
	}
	
	public void setUseDevServer(boolean set) {
		Logger.info("[NetworkFactory] useDevServer: " + set);
		mUseDevServer = set;
	}
	
	public void setHttpUserAgent(String http_user_agent) {
		mHttpUserAgent = http_user_agent;	
	}
	
	public static String getHttpUserAgent(){
		return mHttpUserAgent;
	}
	
	/**
	 * Starts as available, so any code other than the Google Play services one, say 1, returns
	 * available unchanged. If the availability check throws, the exception is logged and the
	 * result keeps whatever value it held.
	 */
	public int isNetworkAvailable(int network) {
		Logger.info("[NetworkFactory] isNetworkAvailable, network = " + Integer.toString(network));
		int result = Globals.sqc_network_available;
		try{
			if (network == Globals.sqc_network_google_play_services) {
				if (activity.getGooglePlayServices().isGooglePlayServicesAvailable()) {
					Logger.info("[NetworkFactory] isGooglePlayServicesAvailable: available");
					result = Globals.sqc_network_available;
				} else {
					Logger.info("[NetworkFactory] isGooglePlayServicesAvailable: not available");
					result = Globals.sqc_network_not_available;
				}
			}
		}catch(Exception e){
			Logger.error("[NetworkFactory] isGooglePlayServicesAvailable exception :" + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Only the Vkontakte adapter receives network_id; codes without a case, such as none (0) or
	 * twitter (9), leave adapter null.
	 */
	private NetworkAdapter internalCreateAdapter(int type, int network_id) {
		NetworkAdapter adapter = null;
		switch(type) {
			case NetworkTypes.sqc_network_vkontakte: 		adapter = new VkontakteAdapter(this.activity, this, network_id); break;
			case NetworkTypes.sqc_network_facebook: 		adapter = new FacebookAdapter(this.activity, this); break;
			case NetworkTypes.sqc_network_odnoklassniki: 	adapter = new OdnoklassnikiAdapter(this.activity, this); break;
			case NetworkTypes.sqc_network_moi_mir: 			adapter = new MoiMirAdapter(this.activity, this); break;
			case NetworkTypes.sqc_network_social_quantum: 	adapter = new SQAdapter(this.activity, this); break;
			case NetworkTypes.sqc_network_google_play_services: adapter = new GooglePlayServicesAdapter(this.activity, this); break;
		}
		return adapter;
	}
	
	/**
	 * Returns "empty" for null so log lines always show a marker.
	 */
	private String printAdapterID(Object adapter) {
		String adapter_id = "empty";
		if (adapter != null)
			adapter_id = adapter.toString();
		
		return adapter_id;
	}
	
	public Object createAdapter(int network_type, int network_id) {
		NetworkAdapter adapter = internalCreateAdapter(network_type, network_id);
		if (adapter != null)
			Logger.error("[NetworkFactory] create network type:" + network_type + " [" + printAdapterID(adapter) + "]");
		else
			Logger.error("[NetworkFactory] unable to create network type:" + network_type);
		
		return adapter;
	}
	
	
	
	/**
	 * Package-private, so other classes in this package can read or replace it directly, bypassing
	 * the logging in setCurrentAdapter.
	 */
	NetworkAdapter m_current_adapter = null;
	
	public void setCurrentAdapter(NetworkAdapter adapter) {
		Logger.info("[NetworkFactory] set current adapter [" + printAdapterID(adapter) + "]");
		m_current_adapter = adapter;
	}
	
	public NetworkAdapter getCurrentAdapter() {
		return m_current_adapter;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_current_adapter == null) 
			Logger.error("[NetworkFactory] onActivityResult failed: no adapter [0]");
		else {
			Logger.info("[NetworkFactory] call onActivityResult [" + printAdapterID(m_current_adapter) + "]");
			m_current_adapter.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onResume() {
		if (m_current_adapter == null) 
			Logger.error("[NetworkFactory] onResume failed: no adapter [0]");
		else {
			Logger.info("[NetworkFactory] call onResume [" + printAdapterID(m_current_adapter) + "]");
			m_current_adapter.onResume();
		}
	}
}
