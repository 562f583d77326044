/*
 * Converts UserProfile objects, singly or in lists, to JSON text. A single Gson instance is built
 * once in the static initializer, with a custom serializer registered for UserProfile. The
 * serializer writes each string field only when it is non-null and always writes four flag fields.
 * It then embeds the profile's original JSON as a nested object. Both toJSON overloads share that
 * instance.
 */
package com.ralvanex.acountry.socnetapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralvanex.acountry.Logger;

import java.lang.reflect.Type;
import java.util.List;

public class UserSerializer {
	private static Gson gson;
	
	static {
		// for UserProfile objects
		com.google.gson.JsonSerializer<UserProfile> serializerUser = new com.google.gson.JsonSerializer<UserProfile>() {
			@Override
			public JsonElement serialize(UserProfile src, Type type,
					final JsonSerializationContext context) {

				// Null fields are left out rather than written as JSON null. For example, a
				// profile with only a user ID yields user_id plus is_default_avatar, in_game,
				// is_temporary_user_id and can_be_invited.
				JsonObject result = new JsonObject();

				if (src.getUserID() != null) {
					result.add("user_id", new JsonPrimitive(src.getUserID()));
				}
				
				if (src.getUserFirstName() != null) {
					result.add("first_name", new JsonPrimitive(
							src.getUserFirstName()));
				}

				if (src.getUserLastName() != null) {
					result.add("last_name", new JsonPrimitive(
							src.getUserLastName()));
				}

				if (src.getUserAlias() != null) {
					result.add("alias", new JsonPrimitive(
							src.getUserAlias()));
				}

				
				if (src.getGender() != null) {
					result.add("gender", new JsonPrimitive(src.getGender()));
				}

				if (src.getAvatar() != null) {
					result.add("avatar", new JsonPrimitive(src.getAvatar()));
				}

				// Written unconditionally, so every output carries this key even when the value is
				// false.
				result.add("is_default_avatar", new JsonPrimitive(src.isDefaultAvatar()));

				
				if (src.getEmail() != null) {
					result.add("email", new JsonPrimitive(src.getEmail()));
				}

				if (src.getCountry() != null) {
					result.add("country", new JsonPrimitive(src.getCountry()));
				}

				if (src.getTrackingID() != null) {
					result.add("tracking_id", new JsonPrimitive(
							src.getTrackingID()));
				}

				if (src.getInviteID() != null) {
					result.add("invite_id",
							new JsonPrimitive(src.getInviteID()));
				}

				if (src.getSecondID() != null) {
					result.add("second_id",
							new JsonPrimitive(src.getSecondID()));
				}

				result.add("in_game", new JsonPrimitive(src.isInGame()));
				result.add("is_temporary_user_id", new JsonPrimitive(src.isTemporaryUserID()));
				result.add("can_be_invited", new JsonPrimitive(src.getCanBeInvited()));

				// put original json
				try {
					// The original JSON's toString text is parsed again and must be a JSON object;
					// otherwise getAsJsonObject throws. Any exception is caught and logged, which
					// leaves out only original_json and keeps the rest of the result.
					if(src.getOriginalJSON() != null){
						JsonParser parser = new JsonParser();
						JsonObject original_json = parser.parse(src.getOriginalJSON().toString()).getAsJsonObject();
		        		
		        		result.add("original_json", original_json);
		        	}
	        	}
				catch (Exception ex) {
					Logger.error("[UserSerializer] serialize original json exception: " + ex.getMessage());
				}

				return result;
			}
		};
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		// The serializer is bound to exactly UserProfile.class, so only values of that exact class
		// use it.
		gsonBuilder.registerTypeAdapter(UserProfile.class, serializerUser);

		gson = gsonBuilder.create();
	}
	
	public static String toJSON(UserProfile src) {
		return gson.toJson(src);
	}
	
	/**
	 * Gson picks each element's adapter by its runtime class, so UserProfile elements go through
	 * the custom serializer and the result is a JSON array of those objects.
	 */
	public static String toJSON(List<UserProfile> src) {
		return gson.toJson(src);
	}
}
