// Stand-in for LINE's free coins tracker (not served by any registry): logs the install event
// (tag "LineTracker") instead of sending it.
package jp.naver.line.freecoins.sdk;

import android.content.Context;
import android.util.Log;

public class LineTracker {
    static final String TAG = "LineTracker";
    private static LineTracker instance = null;
    private static boolean showLog = false;

    private final Context context;

    private LineTracker(Context context) {
        this.context = context;
    }

    public static void showLog(boolean show) {
        showLog = show;
    }

    public static void startTracker(Context context) {
        instance = new LineTracker(context.getApplicationContext());
    }

    /** Throws IllegalStateException before startTracker. */
    public static LineTracker getInstance() {
        if (instance == null)
            throw new IllegalStateException("tracker not started");
        return instance;
    }

    public void sendInstallEvent() {
        if (showLog)
            Log.i(TAG, "install event package=" + context.getPackageName());
    }
}
