/*
 * Hands email and SMS composition to other apps through intents, and reads the contacts provider
 * into one JSON string. getJSONContacts walks every contact row and, for each one, runs separate
 * phone and email queries keyed by the contact id. The result has the shape {"contacts":[{name,
 * has_phones, phones, has_emails, emails}]}. Failed JSON puts are ignored, and a failed first
 * query yields an empty string.
 */
package com.ralvanex.acountry;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* contains static methods for access to the device address book
*/
public class Phonebook {
	
    /**
    * Sends an email to a specific recipient with an optional attachment
    */
	public static void sendEmail(final Activity activity, String account_id, String toEmail, String body, String subject, Uri attach)
	{
		Logger.info("[PHONEBOOK] send email start");
    	if(activity == null) {
    		Logger.info("[PHONEBOOK] send email error activity is null");
    		return;
    	}

		if(canSendEmail(activity) == false) {
			Logger.error("[PHONEBOOK] unable to init send email activity, email sending is unavailabe for this device.");
			return;
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		// The rfc822 MIME type narrows the chooser to apps that handle email messages.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL , new String[]{toEmail});
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT   , body);
		if (attach != null)
		{
			// Lets the receiving app read the attachment URI without holding its own permission
			// for it.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.putExtra(Intent.EXTRA_STREAM, attach);
		}

		try  
		{
			Logger.info("[PHONEBOOK] send email startAcitivity");
			// With canSendEmail fixed to true, the catch below is what handles a device with no
			// email app.
			activity.startActivity(i);
		}
		catch (ActivityNotFoundException ex)
		{
			// There are no email clients installed
			Logger.info("[PHONEBOOK] Send email: There are no email clients installed");
		}
		
	}
	
    /**
    * Sends an SMS to a specific recipient
    */
	public static void sendSms(final Activity activity, String account_id, String phoneNumber, String body)
	{
		Logger.info("[PHONEBOOK] send sms start");
		if(activity == null) {
			Logger.info("[PHONEBOOK] send sms error activity is null");
			return;
		}
		
		if(canSendSms(activity) == false) {
			Logger.error("[PHONEBOOK] unable to init send sms activity, sms sending is unavailabe for this device.");
			return;
		}

        // The sms: URI prefills the recipient, and the "sms_body" extra prefills the text.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
        intent.putExtra("sms_body", body); 
        activity.startActivity(intent);
	}

	public static boolean canSendSms(Activity activity) {
		boolean result = false;
		
		if(activity == null) {
			Logger.info("[PHONEBOOK] canSendSms error activity is null");
			return false;
		}
		
		// Check if sms sending is available
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(activity.TELEPHONY_SERVICE);

		int phonetype;
		if(tm != null) {
			phonetype = tm.getPhoneType();
			// Only GSM or CDMA telephony counts; a device reporting PHONE_TYPE_NONE gets false.
			if(phonetype == TelephonyManager.PHONE_TYPE_GSM || phonetype == TelephonyManager.PHONE_TYPE_CDMA) {
				result = true;
			}
		}
		return result;
	}
	
	public static boolean canSendEmail(Activity activity) 
	{
		return true; // try always. only try catch if no clients.
	}

	static public String getJSONContacts(com.ralvanex.acountry.ACountry activity)
	{
		Logger.info("[ACTIVITY] call getContacts.");
		Cursor phones;
		try 
		{
			phones = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null);
		}
		catch(Exception ex)
		{
			Logger.error("[ACTIVITY] getContacts error, try to set READ_CONTACTS permisson in android manifest: " + ex.getMessage());
			return "";
		}

		JSONObject obj_json = new JSONObject();
		JSONArray obj_array_contacts = new JSONArray();
		try
		{
			// The array is stored by reference, so contacts added to it later still appear in the
			// output.
			obj_json.put("contacts", obj_array_contacts);
		}
		catch (JSONException e)
		{
		}

	    while (phones.moveToNext())
	    {
	    	String name = null;
	    	String id = null;
	    	try
	    	{
	            id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
	            name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.error("[ACTIVITY] getContacts error: " + ex.getMessage());
	    		continue;
	    	}
	    	
	    	// Rows without an id or display name are left out entirely.
	    	if (name == null || id == null || name.length() == 0 || id.length() == 0)
	    		continue;
	    	
	    	JSONObject obj_contact = new JSONObject();
			// Added before its fields are filled, so the contact is in the output even if a later
			// step skips to the next row.
			obj_array_contacts.put(obj_contact);
			
			try
			{
				obj_contact.put("name", name);
			} catch (JSONException e)
			{
			}				
			
			// Defaults to "0", so an unreadable column is treated as having no phone numbers.
			String phoneNumber = "0";
	    	try
	    	{
	    		phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.error("[ACTIVITY] getContacts error: " + ex.getMessage());
	    	}
	    	
	        // The column holds "1" or "0", and parseBoolean("1") is false, so the integer test
	        // decides. For example, "0" fails both tests and takes the else branch.
	        if (Boolean.parseBoolean(phoneNumber) ||  Integer.parseInt(phoneNumber) == 1)
	        {
	            // The selection limits the phone rows to this contact's id.
	            Cursor phones2 = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
	            
	            try
				{
					obj_contact.put("has_phones", true);
				} catch (JSONException e1)
				{
				}
									
				JSONArray array1 = new JSONArray();
				try
				{
					obj_contact.put("phones", array1);
				} catch (JSONException e1)
				{
				}
							            
	            while (phones2.moveToNext())
	            {
	            	phoneNumber = phones2.getString(phones2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	            	array1.put(phoneNumber);
	            }
	            phones2.close();
	        }
	        else
	        {
		    	try
				{
					obj_contact.put("has_phones", false);
				} catch (JSONException e)
				{
				}
	        }
	        
	        Cursor emails = null;
	    	try
	    	{
	    		emails = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
	    	}
	    	catch(Exception ex)
	    	{
	    		Logger.error("[ACTIVITY] getContacts error: " + ex.getMessage());

		    	try
				{
					obj_contact.put("has_emails", false);
				} catch (JSONException e)
				{
				}
	    		
	    		// Moves to the next contact, which stays in the array with has_emails false and no
	    		// emails key.
	    		continue;
	    	}
	        
	        if(emails.getCount() > 0)
	        {
	        	try
				{
					obj_contact.put("has_emails", true);
				} catch (JSONException e)
				{
				}
		    	
				JSONArray array1 = new JSONArray();
				try
				{
					obj_contact.put("emails", array1);
				} catch (JSONException e)
				{
				}
				
				while (emails.moveToNext())
				{
					// DATA1 holds the email address itself.
					String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
					array1.put(emailAddress);
				}
				
				emails.close();
	        }
	        else
	        {
	        	emails.close();
		    	try
				{
					obj_contact.put("has_emails", false);
				} catch (JSONException e)
				{
				}
	        }

	    }
        
        phones.close();
        // Example output: {"contacts":[{"name":"A","has_phones":false,"has_emails":false}]}.
        String res = obj_json.toString();
        Logger.info("[ACTIVITY] getContacts string: " + res);
		return res;		
	}

}
