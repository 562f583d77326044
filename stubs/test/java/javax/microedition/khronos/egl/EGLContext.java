// Stand-in for the device's EGL (see DeviceEGL): replaces android-all's EGLContext, which is loaded
// outside Robolectric's sandbox and whose getEGL() needs the native EGL library.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new DeviceEGL();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
