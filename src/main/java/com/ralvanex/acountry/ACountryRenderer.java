/*
 * Sets up and tears down EGL rendering for a SurfaceView and forwards size and teardown events to
 * GameMain. init calls initEGL, which initializes the default display, picks a config and a small
 * pbuffer through trySelectConfig, creates the context and binds it to that pbuffer. Only then can
 * createNewSurface build the window surface from the chosen config, and it is the only place that
 * sets the ready flag. makeCurrent binds the window surface when it exists and falls back to the
 * pbuffer otherwise, swap presents the window surface, and deinit lets the game release GL objects
 * before cleanupGL destroys the context and terminates the display.
 */
package com.ralvanex.acountry;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.SurfaceView;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class ACountryRenderer
{
	SurfaceView sv = null;	// pointer to SurfaceView if we work with it
	GameMain game;

	/**
	 * mCurPxFmt indexes mPixFmts; createNewSurface advances it on each failed window surface
	 * before Honeycomb, and destroySurface resets it to 0, so mNumFmts must match the array length
	 * of 3.
	 */
	final int mNumFmts = 3;
	int mCurPxFmt = 0;
	final int[] mPixFmts = new int[] {PixelFormat.RGBX_8888,
									  PixelFormat.RGBA_8888,
									  PixelFormat.RGB_888};

	/**
	 * These mirror the standard EGL values for the ES2 renderable bit and the context client
	 * version attribute, which EGL10 does not define.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	EGL10 mEGL;

	/**
	 * Set true only when createNewSurface succeeds; cleared by deinit and cleanupGL.
	 */
	private boolean mReady = false;

	ACountryRenderer(SurfaceView view, GameMain game)
	{
		sv = view;
		this.game = game;
	}


	private EGLDisplay mGLDisplay = null;
	private EGLConfig mGLConfig = null;
	private EGLSurface mGLSurface = null;
	/**
	 * Created per selected config in trySelectConfig and destroyed only in cleanupGL.
	 */
	private EGLSurface mGLBufferSurface = null; // if mGLSurface=EGL_NO_SURFACE sometimes need to draw into fake surface
	private EGLContext mGLContext = null;

	/**
	 * Each spec is attribute/value pairs ending in EGL_NONE, used both by eglChooseConfig and by
	 * checkConfigMatch. Specs with an X omit ALPHA_SIZE, so checkConfigMatch accepts any alpha
	 * size for them, while the others require alpha 0; the _3d specs ask for at least 16 depth
	 * bits.
	 */
	int[] mConfigSpec888X = {
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_NONE
	};

	int[] mConfigSpec888 = {
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_ALPHA_SIZE, 0,
			EGL10.EGL_NONE
	};
	int[] mConfigSpec888_es2 = {
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_ALPHA_SIZE, 0,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
	};
	int[] mConfigSpec888X_es2 = {
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
	};
	int[] mConfigSpec888X_es2_3d = {
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_DEPTH_SIZE, 16,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
	};
	int[] mConfigSpec888_es2_3d = {
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_DEPTH_SIZE, 16,
			EGL10.EGL_ALPHA_SIZE, 0,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
	};

	/**
	 * Missing display or window surface is logged and skipped, and a failed eglSwapBuffers is only
	 * logged, so a lost surface never throws from here.
	 */
	public void swap()
	{
		if(mGLDisplay == null)
		{
			Logger.error("[RENDER] swap: mGLDisplay is null");
			return;
		}

		if(mGLSurface == null)
		{
			Logger.error("[RENDER] swap: mGLSurface is null");
			return;
		}

		if(!mEGL.eglSwapBuffers(mGLDisplay, mGLSurface))
		{
			Logger.info("[RENDER] eglSwapBuffers failed: " + GetEGLError());
		}
	}

	public boolean isReady()
	{
		return mReady;
	}

	/**
	 * Any exception from initEGL is logged with its stack trace and swallowed, so resize is
	 * skipped and the caller sees no failure.
	 */
	public void init()
	{
		try
		{
			Logger.info("[RENDER] init...");
			initEGL();

			int width = sv.getWidth();
			int height = sv.getHeight();

			resize(width,height);

			Logger.info("[RENDER] init done");
		}
		catch (Exception e)
		{
			Logger.error("[RENDER] init failed: " + e.toString());

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();

			Logger.error("[RENDER] init failed backtrace: " + sw.toString());
		}
	}

	public void resize(int width, int height)
	{
		Logger.info("[RENDER] resize width="+width+" height:"+height);
        // Before layout the view can report 0 width or height; the game is not told about such a
        // size.
        if(width == 0 || height == 0)
        {
            return;
        }
		game.onGLResize(width,height);
	}

	public void deinit()
	{
		// The context is bound before onGLDeinit so the game can delete its GL objects while it is
		// current.
		if(mReady)
		{
			// a must.
			makeCurrent();
		}

		Logger.info("[RENDER] destroy...");

		game.onGLDeinit();

		Logger.info("[RENDER] cleanupGL...");
		cleanupGL();

		Logger.info("[RENDER] destroy done");

		mReady = false;
	}

	private void cleanupGL()
	{
		if(mGLDisplay != null)
		{
			if(mEGL!=null)
			{
				// Unbinds first so the context and pbuffer are no longer current when they are
				// destroyed.
				mEGL.eglMakeCurrent(mGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);

				if (mGLBufferSurface != null)
				{
					mEGL.eglDestroySurface(mGLDisplay, mGLBufferSurface);
					mGLBufferSurface = null;
				}

				if(mGLContext != null)
				{
					Logger.info("[RENDER] eglDestroyContext");
					mEGL.eglDestroyContext(mGLDisplay, mGLContext);
				}
				mGLContext = null;

				mEGL.eglTerminate(mGLDisplay);
				mGLDisplay = null;
			}
		}
		// Nulled even when no display existed, so initEGL must run again before any other EGL call
		// here.
		mEGL = null;

		mReady = false;
	}

	/**
	 * The result of eglGetConfigAttrib is not checked, so a failed query reads as 0.
	 */
	int getEGLConfigValue(EGLConfig conf, int type)
	{
		int[] value = new int[1];
		mEGL.eglGetConfigAttrib(mGLDisplay, conf, type, value);
		return value[0];
	}

	/**
	 * Only RGBA_8888 counts as having alpha; RGBX_8888 and RGB_888 return false.
	 */
	boolean pixelFormatHaveAlpha(int  pf)
	{
		if(PixelFormat.RGBA_8888 == pf)
			return true;
		else
			return false;
	}

	/**
	 * Scores a config against a spec: -1 for no match, 0 when colour sizes match and no depth is
	 * asked, 1 for exact depth, 2 for more depth. Colour sizes must be equal, not just at least;
	 * alpha starts true so a spec without ALPHA_SIZE accepts any alpha. Keys such as
	 * RENDERABLE_TYPE are skipped here and left to eglChooseConfig. Example: a depth-16 spec
	 * scores a 24-bit config 2, a 16-bit one 1, and a 0-bit one -1 at once.
	 */
	int checkConfigMatch(int[] configSpecs, EGLConfig conf)
	{
		boolean r = false;
		boolean g = false;
		boolean b = false;
		boolean a = true;
		int d = 0;
		for(int i=0;configSpecs[i] != EGL10.EGL_NONE;i+=2)
		{
			if(configSpecs[i] == EGL10.EGL_RED_SIZE)
			{
				if(getEGLConfigValue(conf,EGL10.EGL_RED_SIZE)==configSpecs[i+1])
					r = true;
				else
					r = false;
			}
			else if(configSpecs[i] == EGL10.EGL_GREEN_SIZE)
			{
				if(getEGLConfigValue(conf,EGL10.EGL_GREEN_SIZE)==configSpecs[i+1])
					g = true;
				else
					g = false;
			}
			else if(configSpecs[i] == EGL10.EGL_BLUE_SIZE)
			{
				if(getEGLConfigValue(conf,EGL10.EGL_BLUE_SIZE)==configSpecs[i+1])
					b = true;
				else
					b = false;
			}
			else if(configSpecs[i] == EGL10.EGL_ALPHA_SIZE)
			{
				if(getEGLConfigValue(conf,EGL10.EGL_ALPHA_SIZE)==configSpecs[i+1])
					a = true;
				else
					a = false;
			}
			else if(configSpecs[i] == EGL10.EGL_DEPTH_SIZE)
			{
				int depth_size = getEGLConfigValue(conf,EGL10.EGL_DEPTH_SIZE);
				// Too little depth rejects the config at once, before the colour checks.
				if(depth_size < configSpecs[i+1])
				{
					return -1;
				}
				else if(depth_size == configSpecs[i+1])
					d = 1;
				else if(depth_size > configSpecs[i+1])
					d = 2;
			}
		}

		if(!(r && g && b && a)) // RGBA always need
			d = -1;

		return d;
	}

	private void logEGLConfig(EGLConfig conf)
	{
		Logger.info(String.format("RED_SIZE=%d, GREEN_SIZE=%d, BLUE_SIZE=%d, ALPHA_SIZE=%d, DEPTH_SIZE=%d, STENCIL_SIZE=%d, RENDERABLE_TYPE=%d, SURFACE_TYPE=%d",
				getEGLConfigValue(conf,EGL10.EGL_RED_SIZE),
				getEGLConfigValue(conf,EGL10.EGL_GREEN_SIZE),
				getEGLConfigValue(conf,EGL10.EGL_BLUE_SIZE),
				getEGLConfigValue(conf,EGL10.EGL_ALPHA_SIZE),
				getEGLConfigValue(conf,EGL10.EGL_DEPTH_SIZE),
				getEGLConfigValue(conf,EGL10.EGL_STENCIL_SIZE),
				getEGLConfigValue(conf,EGL10.EGL_RENDERABLE_TYPE),
				getEGLConfigValue(conf,EGL10.EGL_SURFACE_TYPE)
		));
	}

	private void logEGLConfigs(EGLConfig[] configs)
	{
		for(int i = 0 ;i<configs.length;i++)
		{
			if(configs[i] != null)
			{
				Logger.info("-- EGLConfig #"+i+" --");
				logEGLConfig(configs[i]);
			}
		}
	}

	/**
	 * Standard two-call pattern: the first call with a null array only reports the count, the
	 * second fills an array of that size.
	 */
	private void logAllEGLConfigs()
	{
		int[] num_config = new int[1];
		if (mEGL.eglGetConfigs(mGLDisplay, null, 0, num_config))
		{
			int configsCount = num_config[0];
			Logger.info("eglGetConfigs got " + configsCount + " configs");
			EGLConfig[] configs = new EGLConfig[configsCount];
			if (mEGL.eglGetConfigs(mGLDisplay, configs, configsCount, num_config))
			{
				logEGLConfigs(configs);
			}
		}
	}

	/**
	 * Maps known EGL error codes to their names and anything else to "Error(n)".
	 */
	private String GetEGLError()
	{
		int error = mEGL.eglGetError();
		return
				(EGL10.EGL_BAD_CONFIG == error)?"EGL_BAD_CONFIG":
				(EGL10.EGL_BAD_MATCH == error)?"EGL_BAD_MATCH":
				(EGL10.EGL_BAD_NATIVE_WINDOW == error)?"EGL_BAD_NATIVE_WINDOW":
				(EGL10.EGL_NOT_INITIALIZED == error)?"EGL_NOT_INITIALIZED":
				(EGL10.EGL_BAD_ATTRIBUTE == error)?"EGL_BAD_ATTRIBUTE":
				(EGL10.EGL_BAD_DISPLAY == error)?"EGL_BAD_DISPLAY":
				(EGL10.EGL_BAD_PARAMETER == error)?"EGL_BAD_PARAMETER":
				(EGL10.EGL_SUCCESS == error)?"EGL_SUCCESS":
				(EGL10.EGL_BAD_CURRENT_SURFACE == error)?"EGL_BAD_CURRENT_SURFACE":
				(EGL11.EGL_CONTEXT_LOST == error)?"EGL_CONTEXT_LOST":
				(EGL10.EGL_SUCCESS == error)?"EGL_SUCCESS":
				(EGL10.EGL_BAD_ALLOC == error)?"EGL_BAD_ALLOC":
						("Error(" + error + ")");
	}

	/**
	 * Lists matching configs with the two-call eglChooseConfig pattern, picks the best
	 * checkConfigMatch score, and keeps it only if a 32x32 pbuffer can be made from it. On success
	 * mGLConfig and mGLBufferSurface are set; it returns false when chooseConfig fails or no
	 * config in the remaining range matches.
	 */
	private boolean trySelectConfig(int[] configSpec)
	{
		EGLConfig[] configs;
		int[] num_config = new int[1];
		num_config[0]=0;

		if (!mEGL.eglChooseConfig(mGLDisplay, configSpec, null, 0, num_config))
		{
			Logger.error("Couldn't eglChooseConfig (size), " + GetEGLError());
			return false;
		}

		int numConfigs = num_config[0];

		Logger.info("get " + numConfigs + " configs");

		if (numConfigs <= 0)
		{
			Logger.error("Couldn't get needed config");
			return false;
		}

		configs = new EGLConfig[numConfigs];

		if (!mEGL.eglChooseConfig(mGLDisplay, configSpec, configs, numConfigs, num_config)
				|| (0 == num_config[0]))
		{
			Logger.error("Couldn't eglChooseConfig " + GetEGLError());
			return false;
		}

		logEGLConfigs(configs);

		int max_depth = -1;
		while (true)
		{
			// continue searching after the config whose buffer surface failed
			int from = max_depth + 1;
			// Reset so that a pass finding nothing leaves -1 and ends the search with false.
			max_depth = -1;
			int max_depth_value = -1;
			for (int i = from; i < numConfigs; i++)
			{
				int cm = checkConfigMatch(configSpec, configs[i]);
				if (cm >= 0)
				{
					Logger.info("[RENDER] config: " + i + " matched with weight " + cm);
					// Strict comparison keeps the lowest index among configs with equal score.
					if (cm > max_depth_value)
					{
						max_depth = i;
						max_depth_value = cm;
					}
				}
			}

			if (max_depth < 0)
			{
				Logger.error("[RENDER] not found matched config: " + max_depth);
				return false;
			}

			Logger.info("[RENDER] selected config: " + max_depth);
			mGLConfig = configs[max_depth];

			logEGLConfig(mGLConfig);

			// create temporary buffer surface for NOT connected with activity surface
			{
				int[] surfaceAttrs;
				surfaceAttrs = new int[]{
						EGL10.EGL_WIDTH, 32,
						EGL10.EGL_HEIGHT, 32,
						EGL10.EGL_NONE
				};
				// The pbuffer lets the context be made current before any window surface exists,
				// or after it is gone.
				mGLBufferSurface = mEGL.eglCreatePbufferSurface(mGLDisplay, mGLConfig, surfaceAttrs);
				if (mGLBufferSurface == null || mGLBufferSurface == EGL10.EGL_NO_SURFACE)
				{
					Logger.error("[RENDER] Couldn't create buffer surface " + GetEGLError());
				}
				else
				{
					Logger.info("[RENDER] Buffer surface create ok ");
					return true;
				}
			}
		}
	}

	/**
	 * Create GL surface
	 *
	 * @return flag if surface created successfull
	 */
	public boolean createNewSurface()
	{
		// An existing window surface is logged and still reported as success.
		if(mGLSurface != null && mGLSurface != EGL10.EGL_NO_SURFACE)
		{
			Logger.error("[RENDER] window surface already created");
		}
		else
		{
			Logger.info("[RENDER] try to create window surface");
			// try get surface from sv selected format
			mGLSurface = mEGL.eglCreateWindowSurface(mGLDisplay, mGLConfig, sv.getHolder(), null);
			// The window surface uses mGLConfig, so initEGL must have chosen a config first.
			if(mGLSurface == null || mGLSurface == EGL10.EGL_NO_SURFACE)
			{
				Logger.error("[RENDER] Couldn't create new surface " + GetEGLError());
				mGLSurface = null;

				Logger.info("[RENDER] android.os.Build.VERSION.SDK_INT " + android.os.Build.VERSION.SDK_INT);

				// Before Honeycomb each failure sets the next format from mPixFmts on the holder
				// and returns false so creation can be retried; the formats are tried in order
				// RGBX_8888, RGBA_8888, RGB_888, then only a log line.
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					if (mCurPxFmt < mNumFmts)
					{
						int fmt;
						fmt = mPixFmts[mCurPxFmt++];

						Logger.info("[RENDER] try to select PixelFormat for surface: " + fmt);
						sv.getHolder().setFormat(fmt);
					}
					else
					{
						Logger.error("[RENDER] no more available PixelFormats...");
					}
				}

				return false;
			}
			else
			{
				mReady = true;
			}
		}

		return true;
	}

	/**
	 * Unbinds before destroying the window surface; the context and pbuffer stay, so makeCurrent
	 * falls back to the pbuffer afterwards, and format retries start again from the first format.
	 */
	public void destroySurface()
	{
		if(mGLSurface!=null)
		{
			Logger.info("[RENDER] unbound any surface");
			mEGL.eglMakeCurrent(mGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_CONTEXT);

			Logger.info("[RENDER] destroySurface");
			mEGL.eglDestroySurface(mGLDisplay, mGLSurface);
			mGLSurface = null;
		}

		mCurPxFmt = 0;
	}

	/**
	 * Each fatal step throws, and each GL mode first tries the spec with alpha 0, then the one
	 * with no alpha constraint.
	 */
	public void initEGL() throws Exception
	{
		mEGL = (EGL10) EGLContext.getEGL();
		if (null == mEGL)
		{
			Logger.error("Couldn't get EGL");
			throw new Exception("Couldn't get EGL");
		}
		else
			Logger.info("mEGL ok");

		mGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (null == mGLDisplay)
		{
			Logger.error("Couldn't get display for GL " + GetEGLError());
			throw new Exception("Couldn't get display for GL " + GetEGLError());
		}
		else
			Logger.info("mGLDisplay ok");

		int[] curGLVersion = new int[2];
		if (!mEGL.eglInitialize(mGLDisplay, curGLVersion))
		{
			Logger.error("Couldn't initialize GL " + GetEGLError());
			throw new Exception("Couldn't initialize GL " + GetEGLError());
		}

		Logger.info("[RENDER] GL version: "+curGLVersion[0]+"."+curGLVersion[1]);

		logAllEGLConfigs();

		if (game.needOpenGLES2())
		{
			if (game.need3DSurface())
			{
				// ES2 + 3D
				Logger.info("[RENDER] try to use 888 config (ES2) 3D");
				if (!trySelectConfig(mConfigSpec888_es2_3d))
				{
					Logger.info("[RENDER] try to use 888X config (ES2) 3D");
					if (!trySelectConfig(mConfigSpec888X_es2_3d))
					{
						throw new Exception("Couldn't create surface (ES2) 3D");
					}
				}
			}
			else
			{
				// ES2
				Logger.info("[RENDER] try to use 888 config (ES2)");
				if (!trySelectConfig(mConfigSpec888_es2))
				{
					Logger.info("[RENDER] try to use 888X config (ES2)");
					if (!trySelectConfig(mConfigSpec888X_es2))
					{
						throw new Exception("Couldn't create surface (ES2)");
					}
				}
			}
		}
		else
		{
			// ES1
			Logger.info("[RENDER] try to use 888 config");
			if (!trySelectConfig(mConfigSpec888))
			{
				Logger.info("[RENDER] try to use 888X config");
				if (!trySelectConfig(mConfigSpec888X))
				{
					throw new Exception("Couldn't create surface");
				}
			}
		}

		// On FROYO and older the holder format is set to the first entry, RGBX_8888, before any
		// window surface is made.
		if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO)
		{
			// init pixel format of Surface for those version
			int fmt;
			fmt = mPixFmts[0];
			Logger.info("[RENDER] init Pixelformat: " + fmt);
			sv.getHolder().setFormat(fmt);
		}

		// A null attribute list leaves the client version at the EGL default, used for ES1; ES2
		// asks for version 2.
		int[] attrib_list = null;
		if (game.needOpenGLES2())
		{
			attrib_list = new int[]{
					EGL_CONTEXT_CLIENT_VERSION, 2,
					EGL10.EGL_NONE
			};
		}

		mGLContext = mEGL.eglCreateContext(mGLDisplay, mGLConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
		if (mGLContext == EGL10.EGL_NO_CONTEXT)
		{
			Logger.error("Couldn't create new context " + GetEGLError());
			mGLContext = null;
			throw new Exception("Couldn't create new context " + GetEGLError());
		}

		Logger.info("[RENDER] context created");

		// Binds the new context to the pbuffer so GL calls work before createNewSurface runs.
		if (mGLBufferSurface != null)
		{
			if (!mEGL.eglMakeCurrent( mGLDisplay, mGLBufferSurface, mGLBufferSurface, mGLContext))
			{
				Logger.error("[RENDER] Failed to eglMakeCurrent for mGLBufferSurface " + GetEGLError());
			}
		}
	}

	/**
	 * Binds the window surface when there is one, else unbinds and binds the pbuffer; with neither
	 * a window surface nor a context and pbuffer it only logs.
	 */
	public void makeCurrent()
	{
		if(mGLSurface != null)
		{
			if (!mEGL.eglMakeCurrent(mGLDisplay, mGLSurface, mGLSurface, mGLContext))
			{
				Logger.error("[RENDER] Failed to eglMakeCurrent " + GetEGLError());
			}
		}
		else if(mGLContext != null && mGLBufferSurface != null)
		{
			Logger.info("[RENDER] unbound any surface");
			mEGL.eglMakeCurrent(mGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_CONTEXT);

			Logger.info("[RENDER] make current buffer surface");
			// surface needed as any surface if not have surface by other way
			if (!mEGL.eglMakeCurrent( mGLDisplay, mGLBufferSurface, mGLBufferSurface, mGLContext))
			{
				Logger.error("[RENDER] Failed to eglMakeCurrent for mGLBufferSurface " + GetEGLError());
			}
		}
		else
		{
			Logger.error("[RENDER] Failed to eglMakeCurrent no context " + GetEGLError());
		}
	}


	/**
	 * From Honeycomb on, saves the context and surfaces current on this thread, binds ours for r
	 * and then restores them; on older versions ours stays current afterwards.
	 */
	public void runWithContext(Runnable r)
	{
		// save for restore
		boolean tryToKeepAlien = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
		EGLContext alienContext        = null;
		EGLSurface alienSurfaceRead    = null;
		EGLSurface alienSurfaceWrite   = null;

		if (tryToKeepAlien)
		{
			alienContext = mEGL.eglGetCurrentContext();
			alienSurfaceRead = mEGL.eglGetCurrentSurface(EGL10.EGL_READ);
			alienSurfaceWrite = mEGL.eglGetCurrentSurface(EGL10.EGL_DRAW);
		}

		makeCurrent();

		r.run();

		if (tryToKeepAlien)
		{
			// eglMakeCurrent takes the draw surface before the read surface, hence write before
			// read.
			mEGL.eglMakeCurrent(mGLDisplay, alienSurfaceWrite, alienSurfaceRead, alienContext);
		}
	}
}
