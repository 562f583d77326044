// Stand-in for the device's EGL driver, which Robolectric lacks. It offers a fixed set of frame
// buffer configs, chooses among them by EGL's rules (sizes at least the asked ones, renderable
// type bits all present) and keeps displays, contexts and surfaces as plain objects. It lives in
// javax.microedition.khronos.egl because EGL is loaded outside Robolectric's sandbox, so it may
// use only java and javax classes.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.util.ArrayList;
import java.util.List;

public class DeviceEGL implements EGL10 {
    static final int EGL_OPENGL_ES_BIT = 1;
    static final int EGL_OPENGL_ES2_BIT = 4;

    /** RED, GREEN, BLUE, ALPHA, DEPTH, STENCIL, RENDERABLE_TYPE of each config the device has. */
    static final int[][] CONFIGS = {
        {5, 6, 5, 0, 0, 0, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT},
        {8, 8, 8, 0, 0, 0, EGL_OPENGL_ES_BIT},
        {8, 8, 8, 0, 16, 0, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT},
        {8, 8, 8, 0, 24, 8, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT},
        {8, 8, 8, 8, 24, 8, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT},
    };
    static final int[] ATTRIBUTES = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE,
            EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_RENDERABLE_TYPE};

    public static final class Config extends EGLConfig {
        public final int index;

        Config(int index) {
            this.index = index;
        }

        public int get(int attribute) {
            for (int i = 0; i < ATTRIBUTES.length; i++)
                if (ATTRIBUTES[i] == attribute)
                    return CONFIGS[index][i];
            return attribute == EGL_SURFACE_TYPE ? (EGL_WINDOW_BIT | EGL_PBUFFER_BIT) : 0;
        }
    }

    public static final class Surface extends EGLSurface {
        public final Config config;
        public final Object window;
        public boolean destroyed;

        Surface(Config config, Object window) {
            this.config = config;
            this.window = window;
        }
    }

    static final class Display extends EGLDisplay {
        boolean initialized;
    }

    private final Display display = new Display();
    private final Config[] configs = new Config[CONFIGS.length];
    private long nextContext = 1;
    private int error = EGL_SUCCESS;

    /** What the device shows: window surfaces made so far and frames swapped to them. */
    public final List<Surface> windowSurfaces = new ArrayList<>();
    public int swaps;

    private EGLContext currentContext = EGL_NO_CONTEXT;
    private EGLSurface currentDraw = EGL_NO_SURFACE;
    private EGLSurface currentRead = EGL_NO_SURFACE;

    public DeviceEGL() {
        for (int i = 0; i < configs.length; i++)
            configs[i] = new Config(i);
    }

    private boolean fail(int code) {
        error = code;
        return false;
    }

    private boolean ready(EGLDisplay d) {
        if (d != display)
            return fail(EGL_BAD_DISPLAY);
        if (!display.initialized)
            return fail(EGL_NOT_INITIALIZED);
        return true;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    public boolean eglInitialize(EGLDisplay d, int[] version) {
        if (d != display)
            return fail(EGL_BAD_DISPLAY);
        display.initialized = true;
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    public boolean eglTerminate(EGLDisplay d) {
        if (d != display)
            return fail(EGL_BAD_DISPLAY);
        display.initialized = false;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] num) {
        if (!ready(d))
            return false;
        int n = out == null ? configs.length : Math.min(size, configs.length);
        for (int i = 0; out != null && i < n; i++)
            out[i] = configs[i];
        num[0] = n;
        return true;
    }

    public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] out, int size, int[] num) {
        if (!ready(d))
            return false;
        List<Config> matched = new ArrayList<>();
        for (Config c : configs)
            if (matches(c, attribs))
                matched.add(c);
        // Matches keep the table's order, whereas EGL sorts them, for instance by larger color
        // buffers first, so the first config returned may differ from a real driver's.
        int n = out == null ? matched.size() : Math.min(size, matched.size());
        for (int i = 0; out != null && i < n; i++)
            out[i] = matched.get(i);
        num[0] = n;
        return true;
    }

    private static boolean matches(Config c, int[] attribs) {
        for (int i = 0; attribs != null && attribs[i] != EGL_NONE; i += 2) {
            int value = attribs[i + 1];
            if (attribs[i] == EGL_RENDERABLE_TYPE) {
                if ((c.get(EGL_RENDERABLE_TYPE) & value) != value)
                    return false;
            } else if (c.get(attribs[i]) < value) {
                return false;
            }
        }
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
        if (!ready(d))
            return false;
        if (!(config instanceof Config))
            return fail(EGL_BAD_CONFIG);
        value[0] = ((Config)config).get(attribute);
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext share, int[] attribs) {
        if (!ready(d) || !(config instanceof Config)) {
            error = EGL_BAD_CONFIG;
            return EGL_NO_CONTEXT;
        }
        // The share context and attributes such as EGL_CONTEXT_CLIENT_VERSION are ignored, so an
        // ES 2 context is made even from a config lacking EGL_OPENGL_ES2_BIT, which real EGL
        // refuses.
        return new EGLContextImpl(nextContext++);
    }

    public boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
        if (!ready(d))
            return false;
        if (currentContext.equals(context))
            currentContext = EGL_NO_CONTEXT;
        return true;
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object window, int[] attribs) {
        if (!ready(d) || !(config instanceof Config)) {
            error = EGL_BAD_CONFIG;
            return EGL_NO_SURFACE;
        }
        if (window == null) {
            error = EGL_BAD_NATIVE_WINDOW;
            return EGL_NO_SURFACE;
        }
        Surface s = new Surface((Config)config, window);
        windowSurfaces.add(s);
        return s;
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig config, int[] attribs) {
        if (!ready(d) || !(config instanceof Config)) {
            error = EGL_BAD_CONFIG;
            return EGL_NO_SURFACE;
        }
        return new Surface((Config)config, null);
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig config, Object pixmap, int[] attribs) {
        error = EGL_BAD_MATCH;
        return EGL_NO_SURFACE;
    }

    public boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
        if (!ready(d))
            return false;
        if (!(surface instanceof Surface))
            return fail(EGL_BAD_SURFACE);
        ((Surface)surface).destroyed = true;
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (context == EGL_NO_CONTEXT) {
            currentContext = EGL_NO_CONTEXT;
            currentDraw = currentRead = EGL_NO_SURFACE;
            return true;
        }
        if (!ready(d))
            return false;
        if (!(draw instanceof Surface) || ((Surface)draw).destroyed || !(read instanceof Surface) || ((Surface)read).destroyed)
            return fail(EGL_BAD_SURFACE);
        currentContext = context;
        currentDraw = draw;
        currentRead = read;
        return true;
    }

    public EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return readdraw == EGL_READ ? currentRead : currentDraw;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return currentContext == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : display;
    }

    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
        if (!ready(d))
            return false;
        // A pbuffer surface (null window) fails here with EGL_BAD_SURFACE, whereas EGL makes
        // swapping a pbuffer a no-op that raises no error.
        if (!(surface instanceof Surface) || ((Surface)surface).destroyed || ((Surface)surface).window == null)
            return fail(EGL_BAD_SURFACE);
        swaps++;
        return true;
    }

    public boolean eglQueryContext(EGLDisplay d, EGLContext context, int attribute, int[] value) {
        // Nothing is written to value, whereas EGL fills it with the asked attribute; the same
        // holds for eglQuerySurface below.
        return ready(d);
    }

    public boolean eglQuerySurface(EGLDisplay d, EGLSurface surface, int attribute, int[] value) {
        return ready(d);
    }

    public String eglQueryString(EGLDisplay d, int name) {
        return name == EGL_VERSION ? "1.4" : (name == EGL_VENDOR ? "stand-in" : "");
    }

    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface surface, Object target) {
        return fail(EGL_BAD_NATIVE_PIXMAP);
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }

    public boolean eglReleaseThread() {
        currentContext = EGL_NO_CONTEXT;
        currentDraw = currentRead = EGL_NO_SURFACE;
        return true;
    }

    public int eglGetError() {
        int e = error;
        error = EGL_SUCCESS;
        return e;
    }
}
