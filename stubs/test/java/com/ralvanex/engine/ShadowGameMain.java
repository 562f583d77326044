// Stand-in for the native engine (see Engine): the natives of GameMain.
package com.ralvanex.engine;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.LocalNotifications;
import com.ralvanex.acountry.PlatformUI;
import com.ralvanex.acountry.SoundManager;
import com.ralvanex.acountry.advertising.Statistics;
import com.ralvanex.acountry.iap.InAppPurchase;
import com.ralvanex.acountry.socnetapi.NetworkFactory;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameMain.class)
public class ShadowGameMain {
    static final String ADS = "ads.";

    @Implementation
    protected boolean needOpenGLES2() {
        return Engine.setting("opengl.es2");
    }

    @Implementation
    protected boolean need3DSurface() {
        return Engine.setting("surface.3d");
    }

    /** A service is available when the settings hold any key for it. */
    @Implementation
    protected boolean isAdvertisingServiceAvailable(String name) {
        boolean available = false;
        for (String key : Engine.settings.stringPropertyNames())
            available |= key.startsWith(ADS + name + ".");
        Engine.record("isAdvertisingServiceAvailable " + name + " -> " + available);
        return available;
    }

    @Implementation
    protected boolean isExistsAdvestingKeys(String name, String key) {
        return Engine.settings.containsKey(ADS + name + "." + key);
    }

    @Implementation
    protected String getAdvestingKeys(String name, String key) {
        String keys = Engine.settings.getProperty(ADS + name + "." + key, "");
        Engine.record("getAdvestingKeys " + name + " " + key + " -> '" + keys + "'");
        return keys;
    }

    @Implementation
    protected boolean nativeInit(ACountry activity, PlatformUI platformUI, SoundManager soundManager, String documentDir, String cacheDir, String apkPath) {
        Engine.activity = activity;
        Engine.platformUI = platformUI;
        Engine.soundManager = soundManager;
        Engine.initialised = activity != null && documentDir != null && !documentDir.isEmpty() && cacheDir != null && !cacheDir.isEmpty();
        Engine.record("init documents=" + documentDir + " cache=" + cacheDir + " apk=" + apkPath + " -> " + Engine.initialised);
        return Engine.initialised;
    }

    @Implementation
    protected void nativeSetLocalNotifications(LocalNotifications localNotifications) {
        Engine.localNotifications = localNotifications;
        Engine.record("setLocalNotifications");
    }

    @Implementation
    protected void nativeSetStatistics(Statistics statistics) {
        Engine.statistics = statistics;
        Engine.record("setStatistics");
    }

    @Implementation
    protected void nativeSetInAppPurchase(InAppPurchase inAppPurchase) {
        Engine.inAppPurchase = inAppPurchase;
        Engine.record("setInAppPurchase");
    }

    @Implementation
    protected void nativeSetNetworkFactory(NetworkFactory networkFactory) {
        Engine.networkFactory = networkFactory;
        Engine.record("setNetworkFactory");
    }

    @Implementation
    protected void nativeDeinit() {
        Engine.initialised = false;
        Engine.record("deinit");
    }

    @Implementation
    protected void nativeOnStart() {
        Engine.record("onStart");
    }

    @Implementation
    protected void nativeOnResume() {
        Engine.record("onResume");
    }

    @Implementation
    protected void nativeOnPause() {
        Engine.record("onPause");
    }

    @Implementation
    protected void nativeOnStop(boolean skipTerminate) {
        Engine.record("onStop skipTerminate=" + skipTerminate);
    }

    @Implementation
    protected void nativeOnLowMemory() {
        Engine.record("onLowMemory");
    }

    @Implementation
    protected void nativeOnWindowFocusChanged(boolean hasFocus) {
        Engine.record("onWindowFocusChanged " + hasFocus);
    }

    /** The running game handles back itself (its own menus); before init the activity does. */
    @Implementation
    protected boolean nativeOnBackPressed() {
        Engine.record("onBackPressed -> " + Engine.initialised);
        return Engine.initialised;
    }

    /** The engine takes URLs of the game's own scheme. */
    @Implementation
    protected boolean nativeHandleUrl(String url) {
        boolean handled = url.startsWith(Engine.settings.getProperty("url.scheme", "") + "://");
        Engine.record("handleUrl " + url + " -> " + handled);
        return handled;
    }

    @Implementation
    protected void nativeSetGCMRegistrationId(String regId) {
        Engine.record("setGCMRegistrationId " + regId);
    }

    @Implementation
    protected void nativeOnTimer() {
        Engine.frames++;
        Engine.record("frame " + Engine.frames);
    }

    @Implementation
    protected void nativeOnUpdateMemory(long usedBytes, long maxBytes) {
        Engine.record("updateMemory used=" + usedBytes + " max=" + maxBytes);
    }

    @Implementation
    protected void nativeOnSurfaceCreated() {
        Engine.surfaceReady = true;
        Engine.record("surfaceCreated");
    }

    @Implementation
    protected void nativeOnSurfaceDestroyed() {
        Engine.surfaceReady = false;
        Engine.record("surfaceDestroyed");
    }

    @Implementation
    protected void nativeOnGLResize(int width, int height) {
        Engine.record("glResize " + width + "x" + height);
    }

    @Implementation
    protected void nativeOnGLDeinit() {
        Engine.record("glDeinit");
    }

    @Implementation
    protected void nativeSetParadigmAndScale(int theme, double scale) {
        Engine.record("paradigm theme=" + theme + " scale=" + scale);
    }

    /** Touches are the engine's while its surface is up. */
    @Implementation
    protected boolean nativeOnTouch(int action, int actionIndex, int[] ids, float[] xs, float[] ys) {
        Engine.record("touch action=" + action + " index=" + actionIndex + " ids=" + Arrays.toString(ids) + " x=" + Arrays.toString(xs) + " y=" + Arrays.toString(ys) + " -> " + Engine.surfaceReady);
        return Engine.surfaceReady;
    }
}
