// Stand-in for the native engine (see Engine): the natives of ChatClientAdapter. The engine knows
// it is logged in from the login and connection callbacks it received.
package com.ralvanex.engine;

import com.ralvanex.acountry.ChatClientAdapter;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ChatClientAdapter.class)
public class ShadowChatClientAdapter {
    private boolean loggedIn = false;

    @Implementation
    protected void handleConnectionCompleted() {
        Engine.record("chat connected");
    }

    @Implementation
    protected void handleConnectionFailed() {
        loggedIn = false;
        Engine.record("chat connectionFailed");
    }

    @Implementation
    protected void handleConnectionLost() {
        loggedIn = false;
        Engine.record("chat connectionLost");
    }

    @Implementation
    protected boolean isLoginCompleted() {
        return loggedIn;
    }

    @Implementation
    protected void handleLoginCompleted(long serverTime) {
        loggedIn = true;
        Engine.record("chat loginCompleted serverTime=" + (serverTime > 0 ? "set" : "0"));
    }

    @Implementation
    protected void handleLoginFailed() {
        loggedIn = false;
        Engine.record("chat loginFailed");
    }

    @Implementation
    protected void handleChatJoinCompleted(String history, String notifications) {
        Engine.record("chat joined history='" + history + "' notifications='" + notifications + "'");
    }

    @Implementation
    protected void handleChatJoinFailed() {
        Engine.record("chat joinFailed");
    }

    @Implementation
    protected void handleMessageReceived(String userName, String message) {
        Engine.record("chat message " + userName + ": " + message);
    }

    @Implementation
    protected void handleCommandMessageReceived(String command) {
        Engine.record("chat command " + command);
    }

    @Implementation
    protected void handleExtensionResponse(String command, SFSObject params) {
        Engine.record("chat extension " + command + " " + (params == null ? "null" : params.getDump()));
        Engine.lastObject = params;
    }
}
