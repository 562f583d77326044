// Stand-in for the native engine (see Engine): the natives of FacebookDelegate.
package com.ralvanex.engine;

import com.ralvanex.acountry.socnetapi.FacebookDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookDelegate.class)
public class ShadowFacebookDelegate {
    @Implementation
    protected void nativeFBinPrefs() {
        Engine.record("fbInPrefs");
    }

    @Implementation
    protected void nativeRegisterExternLaunchNetworkFb() {
        Engine.record("registerExternLaunchNetworkFb");
    }

    @Implementation
    protected void nativeResetLastNetwork() {
        Engine.record("resetLastNetwork");
    }
}
