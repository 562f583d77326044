// Stand-in for InMobi's ad tracker SDK (not served by any registry): it keeps the session and
// logs (tag "InMobi") the goals reported in it instead of sending them.
package com.inmobi.adtracker.androidsdk;

import android.content.Context;
import android.util.Log;

public class IMAdTracker {
    static final String TAG = "InMobi";
    private static final IMAdTracker instance = new IMAdTracker();

    private String appId = null;

    public static IMAdTracker getInstance() {
        return instance;
    }

    public void startSession(Context context, String appId) {
        this.appId = appId;
        Log.i(TAG, "startSession appId=" + appId + " logLevel=" + IMAdTrackerUtil.logLevel);
    }

    public void reportGoal(String goal) {
        if (appId == null)
            throw new IllegalStateException("no session");
        Log.i(TAG, "reportGoal " + goal + " appId=" + appId);
    }

    public void stopSession() {
        Log.i(TAG, "stopSession appId=" + appId);
        appId = null;
    }
}
