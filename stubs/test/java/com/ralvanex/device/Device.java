// Stand-in for the device's surface system, which does not run under Robolectric: it drives a
// SurfaceView's holder callbacks as the system would when the window's surface appears, changes
// size and goes away.
package com.ralvanex.device;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowSurfaceView;

public class Device {
    public static void createSurface(SurfaceView view, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        holder.setFixedSize(width, height);
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        resizeSurface(view, width, height);
    }

    public static void resizeSurface(SurfaceView view, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        holder.setFixedSize(width, height);
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
    }

    public static void destroySurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
    }
}
