package com.ralvanex.acountry;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Receives ADM callbacks. A message is shown only if its MD5 checksum matches and it carries
 * title, message and timeStamp; anything else is logged and dropped.
 */
public class ADMMessageService extends ADMMessageHandlerBase {
	
    static final String TAG = "[" + ADMMessageService.class.getSimpleName() + "] ";

	public ADMMessageService() {
		super(ADMMessageService.class.getName());
	}
	
	public ADMMessageService(final String className) {
		super(className);
	}
	
	@Override
	protected void onMessage(final Intent intent) {
		Logger.info(TAG + "onMessage");
		final Bundle extras = intent.getExtras();
        // The checksum is checked before any field is read, so a notification is only built from a
        // bundle whose contents ADM vouched for.
        if (!verifyMD5Checksum(extras)) {
        	Logger.error(TAG + "verifyMD5Checksum failed!");
        	return;
        }					

        // Parse the ADM message content
        final String messageTitle = extras.getString("title");
        final String messageContent = extras.getString("message");
        final String actionId = extras.getString("timeStamp");

        // All three fields must be non-null. The timeStamp value is only checked for presence and
        // is not passed on.
        if ((messageTitle == null) ||
                (messageContent == null) ||
                (actionId == null)) {
            //  The JSON message does not have the data required to show the notification.
            //  An average user should not see this.
        	Logger.error(TAG + "onMessage Unable to extract message data.Make sure that title, msgKey and timeKey values match data elements of your JSON message");
            return;
        }

    	// The notification gets an empty extra-data map, so none of the other extras reach it.
    	final HashMap<String, String> message = new HashMap<String, String>();

    	ACountry.generateNotification(this, messageTitle, messageContent, message, true, true);
	}
		
     /*
      * Verify that the MD5 checksum sent by ADM matches the MD5 checksum calculated by our app.
      */
     private boolean verifyMD5Checksum(final Bundle extras) {
        //  Get the keys of the extras bundle
        final Set<String> extrasKeySet = extras.keySet();
        //  Create a map to hold key-value pairs
        final Map<String, String> extrasHashMap = new HashMap<String, String>();

        // Copy all of the values in the extras bundle to a HashMap.
        for (final String key : extrasKeySet) {
            //  Catch keys that match information we don't expect to be in the map.
            if (! (key.equals("adm_message_md5") || key.equals("collapse_key")) ) {
                // The checksum covers every extra except the checksum itself and collapse_key.
                // Adding or renaming an excluded key changes the result.
                extrasHashMap.put(key, extras.getString(key));
            }
        }
           
        // Calculate the MD5 checksum of extrasHashMap
        final ADMMD5ChecksumCalculator checksumCalculator = new ADMMD5ChecksumCalculator();
        final String md5 = checksumCalculator.calculateChecksum(extrasHashMap);

        Logger.info(TAG + "onMessage App md5: " + md5);
        
        // Both sides are trimmed before comparing, because the locally computed Base64 string ends
        // with a newline.
        final String admMd5 = extras.getString("adm_message_md5");
        Logger.info(TAG + "onMessage ADM admMd5: " + admMd5);
        //  Compare the MD5 checksum calculated by the application with the 
        //  MD5checksum calculated by ADM.
        if (!admMd5.trim().equals(md5.trim())) { 
            Logger.error(TAG + "onMessage MD5 checksum verification failure. Message received with errors");
            return false;
        }
        return true;
    }

    /**
     * Builds the string ADM checksums: entries sorted by UTF-8 bytes, joined as key:value pairs,
     * hashed with MD5 and Base64-encoded. Ordering or format changes break every match.
     */
    public class ADMMD5ChecksumCalculator {
        final String TAG = "[" + ADMMD5ChecksumCalculator.class.getSimpleName() + "] ";
        private final String ENCODING = "UTF-8";
        private final String ALGORITHM = "MD5";

        /**
         * @param data Key value pairs that you would like to calculate the MD5 checksum on.
         */
        public String calculateChecksum(final Map<String, String> data)
        {
            // Gets the MD5 bytes of the serialized map data
            final String serializedMapData = getSerializedMap(data);
            final byte[] md5Bytes = getMd5Bytes(serializedMapData);

            // Encode the MD5 bytes with Base64 encoding
            final String base64Digest = new String(android.util.Base64.encode(md5Bytes, 0));

            // Flag 0 is Base64.DEFAULT, which appends a newline. For example, a 16-byte MD5 digest
            // becomes 24 characters plus "\n".
            return base64Digest;
        }
        
        /**
         * Example: {b=2, a=1} serializes to "a:1,b:2", and an empty map serializes to "".
         * Separators inside keys or values are not escaped.
         */
        private String getSerializedMap(final Map<String, String> unsortedMap) {
        	// Sort the map based on UTF-8 code unit ordering
            final SortedMap<String, String> sortedMap = new TreeMap<String, String>(new UTF8CodeUnitStringComparator());
        	sortedMap.putAll(unsortedMap);
                
        	// serialize the map using the format key1:value1,key2:value2..,keyN:valueN
            final StringBuilder builder = new StringBuilder();

            // The counter starts at 1 so that no comma follows the last entry. With 3 entries,
            // commas are added after the 1st and 2nd only.
            int numElements = 1;

            for (final Map.Entry<String, String> entry : sortedMap.entrySet())
            {
                builder.append(String.format("%s:%s", entry.getKey(), entry.getValue()));
                if (numElements++ < sortedMap.size())
                {
                    builder.append(",");
                }
            }

            return builder.toString();
        }
        
        /**
         * Returns the 16-byte MD5 of the UTF-8 bytes. Missing encoding or algorithm support is
         * rethrown unchecked.
         */
        private byte[] getMd5Bytes(final String data)
        {
            final byte[] bytes;
            try
            {
                bytes = data.getBytes(ENCODING);
            } 
            catch (final UnsupportedEncodingException e)
            {
                throw new RuntimeException(ENCODING + " not supported!", e);
            }

            final MessageDigest md;
            try
            {
                md = MessageDigest.getInstance(ALGORITHM);
            }
            catch (final NoSuchAlgorithmException e)
            {
                throw new RuntimeException(ALGORITHM + " not supported!", e);
            }
            md.update(bytes);

            return md.digest();
        }
        /**
         * Orders strings by unsigned UTF-8 bytes, not by String.compareTo's UTF-16 units. They
         * differ for characters above U+FFFF: U+FFFD (EF ..) sorts before U+1F600 (F0 ..),
         * although its UTF-16 unit 0xFFFD is greater than 0xD83D.
         */
        private class UTF8CodeUnitStringComparator implements Comparator<String>, Serializable {

            @Override
            public int compare(final String str1, final String str2)
            {
                try
                {
                    final byte[] bytes1 = str1.getBytes(ENCODING);
                    final byte[] bytes2 = str2.getBytes(ENCODING);

                    final int minLength = Math.min(bytes1.length, bytes2.length);

                    for (int i = 0; i < minLength; i++)
                    {
                        // Bytes are masked because Java bytes are signed. Without the mask, 0xC3
                        // would read as -61 and sort before ASCII.
                        final int ub1 = bytes1[i] & 0xFF;
                        final int ub2 = bytes2[i] & 0xFF;

                        if (ub1 != ub2)
                        {
                            return ub1 - ub2;
                        }
                    }

                    // When one string is a byte prefix of the other, the shorter sorts first, so
                    // "ab" comes before "abc".
                    return bytes1.length - bytes2.length;
                }
                catch (final UnsupportedEncodingException e)
                {
                    throw new RuntimeException(ENCODING + " not supported!", e);
                }
            }
        }
    }
    
    @Override
    protected void onRegistrationError(String errorMessage) {
        Logger.error(TAG + "onRegistrationError " + errorMessage);
    }
    
	@Override
	protected void onRegistered(final String registrationId) {
		Logger.info(TAG + "onRegistered regid: " + registrationId);
        // If the game is not running yet, the registration id is only logged and not stored.
        final GameMain game = GameMain.instance();
        if (game != null)
        	game.setGCMRegistrationId(registrationId);
	}
	
	@Override
	protected void onUnregistered(final String registrationId) {
		Logger.info(TAG + "onUnregistered");
	}
	
	/**
	 * Manifest-facing receiver that routes ADM intents to ADMMessageService.
	 */
	public static class MessageAlertReceiver extends ADMMessageReceiver {
		public MessageAlertReceiver() {
			super(ADMMessageService.class);
		}
	}
    
}
