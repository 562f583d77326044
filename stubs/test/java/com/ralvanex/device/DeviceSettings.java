// Stand-in for the device's settings provider, where Robolectric's Settings.System differs from
// Android: a System key that moved to Settings.Secure (the Android id among them) is answered from
// Settings.Secure, as Android does. A shadow of Settings.System, named in robolectric.properties.
package com.ralvanex.device;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@Implements(Settings.System.class)
public class DeviceSettings extends ShadowSettings.ShadowSystem {
    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        Set<String> movedToSecure = new HashSet<>();
        Settings.System.getMovedToSecureSettings(movedToSecure);
        if (movedToSecure.contains(name))
            return Settings.Secure.getStringForUser(resolver, name, userHandle);
        return ShadowSettings.ShadowSystem.getStringForUser(resolver, name, userHandle);
    }
}
