// Stand-in for the device's soft keyboard. Robolectric's input method manager is never active and
// takes no room on screen; this one is active and accepting text while the keyboard shows, and
// the keyboard then covers the lower KEYBOARD_SHARE of the display, so a window's visible frame
// ends above it.
package com.ralvanex.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class DeviceKeyboard extends ShadowInputMethodManager {
    static final double KEYBOARD_SHARE = 0.4;

    private int fullHeight = 0;

    private void cover(boolean shown) {
        Display display = ShadowDisplay.getDefaultDisplay();
        if (fullHeight == 0)
            fullHeight = display.getHeight();
        shadowOf(display).setHeight(shown ? (int)(fullHeight * (1 - KEYBOARD_SHARE)) : fullHeight);
    }

    @Implementation
    @Override
    protected boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver) {
        cover(true);
        return super.showSoftInput(view, flags, resultReceiver);
    }

    @Implementation
    @Override
    protected boolean hideSoftInputFromWindow(IBinder windowToken, int flags, ResultReceiver resultReceiver) {
        cover(false);
        return super.hideSoftInputFromWindow(windowToken, flags, resultReceiver);
    }

    @Implementation
    @Override
    protected void toggleSoftInput(int showFlags, int hideFlags) {
        cover(!isSoftInputVisible());
        super.toggleSoftInput(showFlags, hideFlags);
    }

    @Implementation
    @Override
    protected boolean isActive() {
        return isSoftInputVisible();
    }

    @Implementation
    protected boolean isAcceptingText() {
        return isSoftInputVisible();
    }
}
