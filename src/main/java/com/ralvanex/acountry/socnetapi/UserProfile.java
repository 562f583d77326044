/*
 * Holds one social network user, built from a network's JSON or from bare names, and exposes it
 * through getters. Each parse method maps one network's field names onto the same fields and keeps
 * the source JSON. withNames fills only the id, names and avatar, for networks that give just
 * those.
 */
package com.ralvanex.acountry.socnetapi;

import org.json.JSONObject;

/**
 * A social network user as the engine gets it (see UserSerializer), with the network's original
 * JSON.
 */
public class UserProfile
{
	/**
	 * Package-visible, unlike the other fields, so code in the same package can read it directly.
	 */
	String userID;
	private String firstName;
	private String lastName;
	private String alias;
	private String gender;
	private String avatar;
	/**
	 * Starts true, so a profile never given an avatar counts as showing the default.
	 */
	private boolean defaultAvatar = true;
	private String email;
	private String country;
	private String trackingID;
	private String inviteID;
	private String secondID;
	private boolean inGame = false;
	private boolean temporaryUserID = false;
	private boolean canBeInvited = false;
	private JSONObject originalJSON;

	/**
	 * VK's user object: uid, first_name, last_name, nickname, sex (1 female, 2 male) and a photo;
	 * VK's camera picture is its default avatar.
	 */
	public static UserProfile parseVkontakteProfile(JSONObject json)
	{
		UserProfile p = new UserProfile();
		// A null object gives an empty profile with no original JSON.
		if (json == null)
			return p;
		p.originalJSON = json;
		// Takes uid first, then id, else null.
		p.userID = json.optString("uid", json.optString("id", null));
		p.firstName = json.optString("first_name", null);
		p.lastName = json.optString("last_name", null);
		p.alias = json.optString("nickname", null);
		int sex = json.optInt("sex", 0);
		// sex 2 gives "male", 1 gives "female", and 0 or any other value gives "".
		p.gender = (sex == 2) ? "male" : (sex == 1) ? "female" : "";
		p.avatar = json.optString("photo_big", json.optString("photo_medium", json.optString("photo", "")));
		// An empty URL, or one containing "camera_", counts as the default avatar.
		p.defaultAvatar = p.avatar.length() == 0 || p.avatar.contains("camera_");
		return p;
	}

	/**
	 * OK's user object: uid, first_name, last_name, gender and pictures pic_3 or pic_2, which are
	 * left out when the user has none.
	 */
	public static UserProfile parseOdnoklassnikiProfile(JSONObject json)
	{
		UserProfile p = new UserProfile();
		if (json == null)
			return p;
		p.originalJSON = json;
		p.userID = json.optString("uid", null);
		p.firstName = json.optString("first_name", null);
		p.lastName = json.optString("last_name", null);
		p.gender = json.optString("gender", "");
		// Takes pic_3 first, then pic_2; with neither, the avatar is "" and counts as the default.
		p.avatar = json.optString("pic_3", json.optString("pic_2", ""));
		p.defaultAvatar = p.avatar.length() == 0;
		return p;
	}

	/**
	 * Returns this for chaining. alias, gender and originalJSON stay as they were, and a null
	 * avatarUrl becomes "" with defaultAvatar true.
	 */
	UserProfile withNames(String id, String first, String last, String avatarUrl)
	{
		userID = id;
		firstName = first;
		lastName = last;
		avatar = (avatarUrl == null) ? "" : avatarUrl;
		defaultAvatar = avatar.length() == 0;
		return this;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String id)
	{
		userID = id;
	}

	public String getUserFirstName()
	{
		return firstName;
	}

	public String getUserLastName()
	{
		return lastName;
	}

	public String getUserAlias()
	{
		return alias;
	}

	public String getGender()
	{
		return gender;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public boolean isDefaultAvatar()
	{
		return defaultAvatar;
	}

	public String getEmail()
	{
		return email;
	}

	public String getCountry()
	{
		return country;
	}

	public String getTrackingID()
	{
		return trackingID;
	}

	public String getInviteID()
	{
		return inviteID;
	}

	public String getSecondID()
	{
		return secondID;
	}

	public boolean isInGame()
	{
		return inGame;
	}

	public boolean isTemporaryUserID()
	{
		return temporaryUserID;
	}

	public boolean getCanBeInvited()
	{
		return canBeInvited;
	}

	public void setCanBeInvited(boolean value)
	{
		canBeInvited = value;
	}

	public JSONObject getOriginalJSON()
	{
		return originalJSON;
	}

	@Override
	public String toString()
	{
		return "UserProfile{" + userID + " " + firstName + " " + lastName + "}";
	}
}
