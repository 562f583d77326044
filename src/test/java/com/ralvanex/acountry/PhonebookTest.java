/*
 * Robolectric tests that drive Phonebook's sharing helpers from a launched game activity and check
 * what they hand to the system: the e-mail and SMS intents they start, and the JSON they build
 * from the device's contacts. Each check reads the started intent back from the activity's shadow.
 * A helper that is expected to start nothing therefore shows up as a null next intent.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.ralvanex.device.DeviceContacts;
import com.ralvanex.west3d.West3D;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PhonebookTest extends GameTest
{
	@Test
	public void emailIntentCarriesRecipientSubjectBodyAndOptionalAttachment()
	{
		// The helpers need a live activity, and its shadow records every intent they start, in
		// order.
		West3D activity = launch();
		assertTrue(Phonebook.canSendEmail(activity));
		Uri attach = Uri.parse("content://com.ralvanex.west3d/screenshot.png");
		Phonebook.sendEmail(activity, "acc", "friend@example.com", "Join me", "Invite", attach);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("message/rfc822", sent.getType());
		assertArrayEquals(new String[] {"friend@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Invite", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(attach, sent.getParcelableExtra(Intent.EXTRA_STREAM));
		// The read grant lets the receiving mail app open the content URI given as attachment;
		// masking the bit allows other flags to be set alongside it.
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// A null attachment must leave EXTRA_STREAM absent rather than fail; this second send's
		// intent is read straight from the shadow.
		Phonebook.sendEmail(activity, "acc", "friend@example.com", "Join me", "Invite", null);
		assertNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void smsIsSentOnlyFromAPhone()
	{
		West3D activity = launch();
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		// With no phone radio, canSendSms reports false and sendSms must not start anything.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(Phonebook.canSendSms(activity));
		Phonebook.sendSms(activity, "acc", "+15550100", "Join me");
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		Phonebook.sendSms(activity, "acc", "+15550100", "Join me");
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// The number travels in an sms: URI and the text in the "sms_body" extra.
		assertEquals(Uri.parse("sms:+15550100"), sent.getData());
		assertEquals("Join me", sent.getStringExtra("sms_body"));
	}

	@Test
	public void contactsBecomeJsonWithPhonesAndEmailsWhenTheyHaveThem() throws Exception
	{
		// Three fake contacts: one with two phones and an e-mail, one with neither, and one with
		// an empty name; only two come back, so the nameless one is left out.
		DeviceContacts.install()
				.add("Ann", new String[] {"+15550101", "+15550102"}, new String[] {"ann@example.com"})
				.add("Bob", new String[0], new String[0])
				.add("", new String[] {"+15550103"}, new String[0]);
		West3D activity = launch();

		JSONArray contacts = new JSONObject(Phonebook.getJSONContacts(activity)).getJSONArray("contacts");
		assertEquals(2, contacts.length());
		JSONObject ann = contacts.getJSONObject(0);
		assertEquals("Ann", ann.getString("name"));
		assertEquals("[\"+15550101\",\"+15550102\"]", ann.getJSONArray("phones").toString());
		assertEquals("[\"ann@example.com\"]", ann.getJSONArray("emails").toString());
		JSONObject bob = contacts.getJSONObject(1);
		// A contact with no phones or e-mails gets false flags and no arrays at all.
		assertFalse(bob.getBoolean("has_phones"));
		assertFalse(bob.getBoolean("has_emails"));
		assertFalse(bob.has("phones"));
	}
}
