// Stand-in for Amazon's head tracking SDK (not served by any registry). There is no head tracking
// camera here: a device that declares the "com.amazon.headtracking" feature gets a manager whose
// pollers sample a head swaying slowly in front of the screen.
package com.amazon.headtracking;

import android.content.Context;

public class HeadTrackingManager {
    static final String FEATURE = "com.amazon.headtracking";

    private HeadTrackingManager() {
    }

    /** Throws UnsupportedOperationException on a device without head tracking. */
    public static HeadTrackingManager createInstance(Context context) {
        if (!context.getPackageManager().hasSystemFeature(FEATURE))
            throw new UnsupportedOperationException("head tracking is not supported on this device");
        return new HeadTrackingManager();
    }

    public HeadTrackingPoller registerPoller() {
        return new HeadTrackingPoller();
    }

    public void unregisterPoller(HeadTrackingPoller poller) {
        poller.stop();
    }
}
