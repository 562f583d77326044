// Stand-in for Amazon's head tracking SDK (not served by any registry): each sample places the head
// 400 mm in front of the screen, swaying 60 mm left and right over a four-second period.
package com.amazon.headtracking;

import android.os.SystemClock;

public class HeadTrackingPoller {
    static final float DISTANCE_MM = 400f;
    static final float SWAY_MM = 60f;
    static final long PERIOD_MS = 4000;

    private final long start = SystemClock.uptimeMillis();
    private boolean stopped = false;

    public void sample(HeadTrackingEvent event) {
        if (stopped)
            throw new IllegalStateException("poller is unregistered");
        long now = SystemClock.uptimeMillis();
        double phase = 2 * Math.PI * ((now - start) % PERIOD_MS) / PERIOD_MS;
        event.x_mm = (float)(SWAY_MM * Math.sin(phase));
        event.y_mm = 0f;
        event.z_mm = DISTANCE_MM;
        event.timestamp = now;
    }

    void stop() {
        stopped = true;
    }
}
