// Stand-in for the ODIN (Open Device Identification Number) library, which no registry serves:
// ODIN-1 is the SHA-1 of the device's ANDROID_ID, in lower-case hex.
package org.odinmobile.android;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class ODIN {
    public static String getODIN1(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null)
            return null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest(androidId.getBytes("iso-8859-1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
