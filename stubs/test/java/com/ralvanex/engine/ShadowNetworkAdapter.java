// Stand-in for the native engine (see Engine): the natives of NetworkAdapter, recorded with the
// adapter's network ("social VkontakteAdapter loginComplete").
package com.ralvanex.engine;

import com.ralvanex.acountry.socnetapi.NetworkAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(NetworkAdapter.class)
public class ShadowNetworkAdapter {
    @RealObject
    private NetworkAdapter adapter;

    private void record(String what) {
        Engine.record("social " + adapter.getClass().getSimpleName() + " " + what);
    }

    @Implementation
    protected void nativeOnLoginComplete() {
        record("loginComplete");
    }

    @Implementation
    protected void nativeOnLoginError(int error) {
        record("loginError " + error);
    }

    @Implementation
    protected void nativeOnLogoutComplete() {
        record("logoutComplete");
    }

    @Implementation
    protected void nativeOnQueryFriendsComplete() {
        record("friendsComplete");
    }

    @Implementation
    protected void nativeOnQueryFriendsError(int error) {
        record("friendsError " + error);
    }

    @Implementation
    protected void nativeOnUsersProfilesRequestComplete(String profilesJson, String requestId) {
        record("usersProfiles " + requestId + " " + profilesJson);
    }

    @Implementation
    protected void nativeOnUsersProfilesRequestError(int error, String requestId) {
        record("usersProfilesError " + requestId + " " + error);
    }

    @Implementation
    protected void nativeOnInviteFriendComplete() {
        record("inviteComplete");
    }

    @Implementation
    protected void nativeOnInviteFriendError(int error) {
        record("inviteError " + error);
    }
}
