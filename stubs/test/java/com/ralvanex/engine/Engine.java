// Stand-in for the game's native engine, which is not rebuilt here. The Robolectric shadows in this
// package run in place of the project's native methods: each call is recorded and printed, and
// what a native returns is computed from this state or from the plain settings file
// engine.properties (on the test class path).
package com.ralvanex.engine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Engine {
    public static final List<String> calls = new ArrayList<>();
    public static final Properties settings = new Properties();

    public static Object activity;
    public static Object platformUI;
    public static Object soundManager;
    public static Object localNotifications;
    public static Object statistics;
    public static Object inAppPurchase;
    public static Object networkFactory;
    /** The last object an engine callback received (an extension response's params). */
    public static Object lastObject;
    public static boolean initialised;
    public static boolean surfaceReady;
    public static int frames;

    static {
        try (InputStream in = Engine.class.getResourceAsStream("/engine.properties")) {
            if (in != null)
                settings.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("engine.properties unreadable", e);
        }
    }

    /** Forgets every call and the state of the last run; the settings stay. */
    public static void reset() {
        calls.clear();
        activity = platformUI = soundManager = localNotifications = statistics = inAppPurchase = networkFactory = lastObject = null;
        initialised = surfaceReady = false;
        frames = 0;
    }

    static synchronized void record(String call) {
        calls.add(call);
        System.out.println("[engine] " + call);
    }

    public static synchronized boolean called(String prefix) {
        for (String c : calls)
            if (c.startsWith(prefix))
                return true;
        return false;
    }

    static boolean setting(String key) {
        return Boolean.parseBoolean(settings.getProperty(key, "false"));
    }
}
