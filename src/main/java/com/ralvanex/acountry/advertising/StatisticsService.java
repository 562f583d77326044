/*
 * Base class for statistics services. Every hook is a default that does nothing and returns false,
 * so subclasses override only the calls they support. The PARAM_ constants are the keys callers
 * put in the parameter maps. parseCustomEvent turns a custom-event map into a service-specific
 * event name: it builds '#'-joined lookup keys from the subtype, label and event entries and looks
 * them up through AdvertisingKeys.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;

public abstract class StatisticsService
{
	// Kontagent extract
    public static final String PARAM_EVENT_NAME = "event_name";
    public static final String PARAM_TRANSACTION_TYPE = "transaction_type";
    public static final String PARAM_EVENT = "event";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_SUBTYPE_1 = "subtype_1";
    public static final String PARAM_SUBTYPE_2 = "subtype_2";
    public static final String PARAM_SUBTYPE_3 = "subtype_3";
    public static final String PARAM_USER_LEVEL = "user_level";
    public static final String PARAM_FRIENDS_COUNT = "friends_count";
    public static final String PARAM_MALE = "male";
    public static final String PARAM_PRODUCT_ID = "product_id";
    public static final String PARAM_PRICE = "price";
    public static final String PARAM_RECIPENT_IDS = "recipient_ids";
	protected static String REVENUE_KEY = "revenue";
	
	protected ACountry country;
	protected String name;

	public StatisticsService(ACountry country, String name)
	{
		this.country = country;
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}

	/**
	 * The defaults do nothing and return false; Statistics ignores these results, so a subclass
	 * takes part in a call only by overriding it.
	 */
	public boolean init(String kontagentAppId, String userId, boolean useTestServer, long sessionId, boolean isDevConfig)
	{
		return false;
	}

	public void deinit() {	
	}
	
	public boolean sendAppAdded(String playerId)
	{
		return false;
	}
	
	public boolean sendUserInfo(String playerId, HashMap<String, String> params)
	{
		return false;
	}

	public boolean sendCustomEvent(String playerId, HashMap<String, String> params)
	{
		return false;
	}
	
	public boolean sendInviteInfo(String playerId, HashMap<String, String> params)
	{
		return false;
	}

	public boolean sendRevenueTracking(String playerId, HashMap<String, String> params)
	{
		return false;
	}
	
	public boolean sendDeviceInfo(HashMap<String, String> params)
	{
		return false;
	}
	
	/**
	 * Returns the first token of the matching key entry, or null when there is no GameMain
	 * instance or neither lookup finds a non-empty entry. Example: subtype_1 "buy", subtype_2
	 * "gold", subtype_3 "x" and event "shop" first try "buy#gold#x", then "buy#gold#x#shop".
	 */
	protected String parseCustomEvent(String serviceName, HashMap<String, String> params)
	{
		String event = null;
		
		GameMain game = GameMain.instance();
		if(game != null)
		{
			String action = getCustomAction(params);
			String category = getCustomCategory(params);
			String label = getCustomLabel(params);

			String keysParam = action;
			// An empty label is left out rather than adding a trailing '#'.
			if(label.length() != 0)
			{
				keysParam += "#";
				keysParam += label;
			}
			
			// Ищем в первую очередь ивент с лейблом
			if(game.isExistsAdvestingKeys(serviceName, keysParam))
			{
				AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(serviceName, keysParam);
				if(keys != null)
				{
					event = keys.key_0;
				}
			} 
			else {
				Logger.verbose("[parseCustomEvent] not found keys for " + serviceName + " event_key= " + keysParam);
			}
			
			// For the fallback, the category is appended to the key tried first, so the label
			// stays in the second key too. With an empty action and label, the second key is the
			// category alone.
			if(event == null)
			{
				if(keysParam.length() == 0)
				{
					keysParam = category;
				}
				else
				{
					keysParam += "#";
					keysParam += category;
				}
				
				if(game.isExistsAdvestingKeys(serviceName, keysParam))
				{
					AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(serviceName, keysParam);
					if(keys != null)
					{
						event = keys.key_0;
					}
				} 
				else {
					Logger.verbose("[parseCustomEvent] not found keys for " + serviceName + " event_key= " + keysParam);
				}				
			}
		}
		
		return event;
	}

	/**
	 * Expects both subtype_1 and subtype_2 to be present, because unlike the category and label
	 * getters it does not replace a missing value with "". An empty subtype_2 adds nothing; an
	 * empty subtype_1 with subtype_2 "gold" gives "#gold".
	 */
	protected String getCustomAction(HashMap<String, String> params)
	{
		String action = "";
		String subtype_1 = params.get(PARAM_SUBTYPE_1);
		String subtype_2 = params.get(PARAM_SUBTYPE_2);
		if(subtype_1.length() != 0) {
			action = subtype_1;
		}
		if(subtype_2.length() != 0) {
			action += "#";
			action += subtype_2;
		}
		return action;
	}

	protected String getCustomCategory(HashMap<String, String> params)
	{
		String category = params.get(PARAM_EVENT);
		if(category == null) category = "";
		return category;
	}

	protected String getCustomLabel(HashMap<String, String> params)
	{
		String label = params.get(PARAM_SUBTYPE_3);
		if(label == null) label = "";
		return label;
	}
}
