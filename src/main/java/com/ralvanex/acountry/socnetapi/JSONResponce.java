/*
 * Carries the result of one social-network query: a JSON object or array, an error code, a query
 * type from the static constants, an optional next-page request and an extra string. Callers fill
 * it through setters and read it back through getters, with no checks.
 */
package com.ralvanex.acountry.socnetapi;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONResponce {
	
	/**
	 * Values for type; the no-argument constructor defaults to UnknownQuery.
	 */
	static public int UserProfileQuery = 0;
	static public int FriendsProfilesQuery = 1;
	static public int InvitableFriendsProfilesQuery = 2;
	static public int UsersProfilesQuery = 3;
	static public int FriendsProfilesQueryNextPage = 4;
	static public int InvitableFriendsProfilesQueryNextPage = 5;
	static public int UnknownQuery = 255;
	
	private JSONObject json_object;
	private JSONArray json_array;
	private int code;
	private int type;
	
	/**
	 * Held as Object so any paging request type can be stored and later returned unchanged.
	 */
	private Object next_page_request;
	
	private String extra_data_str;
	
	public JSONResponce() {
		json_object = null;
		json_array = null;
		code = 0;
		type = UnknownQuery;
		next_page_request = null;
	}

	/**
	 * Leaves type at 0, which equals UserProfileQuery rather than UnknownQuery.
	 */
	public JSONResponce(JSONObject json, int error_code) {
		json_object = json;
		code = error_code;
	}

	public void setErrorCode(int error_code) {
		code = error_code;
	}

	public void setJSONObject(JSONObject json)
	{
		json_object = json;    
	}
	
	public void setNextPageRequest(Object request)
	{
		next_page_request = request;
	}		

	public Object getNextPageRequest()
	{
		return next_page_request;
	}	

	public void setJSONArray(JSONArray json)
	{
		json_array = json;    
	}
	
	public int getErrorCode() {
		return code;
	}

	public JSONObject getJSONObject()
	{
		return json_object;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return type;
	}
	
	public JSONArray getJSONArray()
	{
		return json_array;
	}
	public String getExtraDataStr()
	{
		return extra_data_str;
	}
	public void setExtraDataStr(String extra_data_str_)
	{
		extra_data_str = extra_data_str_;
	}
}
