// Stand-in for Amazon's head tracking SDK (not served by any registry): one head position sample,
// in millimetres from the screen's centre.
package com.amazon.headtracking;

public class HeadTrackingEvent {
    public float x_mm;
    public float y_mm;
    public float z_mm;
    public long timestamp;

    public static HeadTrackingEvent obtain() {
        return new HeadTrackingEvent();
    }

    public void recycle() {
    }
}
