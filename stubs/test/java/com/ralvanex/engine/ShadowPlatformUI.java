// Stand-in for the native engine (see Engine): the natives of PlatformUI, which report keyboard,
// edit box, head tracking and video events to the engine.
package com.ralvanex.engine;

import com.ralvanex.acountry.PlatformUI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PlatformUI.class)
public class ShadowPlatformUI {
    @Implementation
    protected void nativeOnSoftKeyboardHide(long editID) {
        Engine.record("keyboardHide " + editID);
    }

    @Implementation
    protected void nativeOnSoftKeyboardShown(long editID) {
        Engine.record("keyboardShown " + editID);
    }

    @Implementation
    protected void nativeOnEditorEnterPressed(long editID) {
        Engine.record("editorEnter " + editID);
    }

    @Implementation
    protected void nativeOnEditorTextChange(long editID, String text) {
        Engine.record("editorText " + editID + " '" + text + "'");
    }

    @Implementation
    protected void nativeOnHeadTrackingData(float x, float y, float z) {
        Engine.record("headTracking " + x + " " + y + " " + z);
    }

    @Implementation
    protected void nativeOnVideoEnded(boolean close) {
        Engine.record("videoEnded " + close);
    }
}
