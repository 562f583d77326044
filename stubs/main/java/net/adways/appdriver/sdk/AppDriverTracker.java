// Stand-in for the AppDriver SDK (not served by any registry): logs the request (tag "AppDriver")
// instead of sending it.
package net.adways.appdriver.sdk;

import android.content.Context;
import android.util.Log;

public class AppDriverTracker {
    public static void requestAppDriver(Context context, int siteId, String siteKey, int mode) {
        Log.i("AppDriver", "request siteId=" + siteId + " siteKey=" + siteKey + " mode=" + mode);
    }
}
