/*
 * Abstract base for classes in this package that need the ACountry activity; LoginListener reports
 * completion or an integer error reason.
 */
package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.ACountry;

public abstract class NetworkDelegate {
	public interface LoginListener {
		void onComplete();
		void onError(int reason);
	}
	
	protected ACountry activity;
	
	NetworkDelegate(ACountry activity) {
		this.activity = activity;
	}
}
