/*
 * Creates the game's Java parts for one activity and links them to the native engine, keeping the
 * latest instance in a static field. init loads the engine library and builds preferences,
 * directories, sound and the platform UI. It then initializes the engine and hands it
 * notifications, statistics, purchases and social networks, then makes the view and the frame
 * timer. Lifecycle calls, timer ticks, surface events and touches go straight to native methods.
 * The lifecycle methods use parts made by init, so they need a successful init first. destroy
 * tears down whatever init managed to build.
 */
package com.ralvanex.acountry;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ralvanex.acountry.advertising.Statistics;
import com.ralvanex.acountry.iap.InAppPurchase;
import com.ralvanex.acountry.socnetapi.NetworkFactory;

/**
 * Owns the game's Java parts for one activity and is the engine's bridge: it creates the parts,
 * forwards the activity's lifecycle, ticks the engine from the frame timer and passes the
 * surface and touches on. What only the engine decides is a native method.
 */
public class GameMain implements TimerHandler.TimerHandlerDelegate
{
	/**
	 * System.loadLibrary maps this name to the platform's library file name, such as libwest3d.so
	 * on Android.
	 */
	private static final String ENGINE_LIBRARY = "west3d";

	/**
	 * Screen themes: the UI layout the engine draws for small and large screens.
	 */
	static final int THEME_PHONE = 0;
	/**
	 * getTheme picks this theme for a diagonal of TABLET_MIN_INCHES or more, so exactly 6.5 inches
	 * already counts as a tablet.
	 */
	static final int THEME_TABLET = 1;
	static final double TABLET_MIN_INCHES = 6.5;

	/**
	 * This is the most recently created instance. create replaces it without stopping the old one,
	 * and destroy clears it only while it still points at the instance being destroyed.
	 */
	private static GameMain sInstance = null;

	private ACountry mActivity;
	private Preferences mPrefs = null;
	private ApplicationActivityDirectory mAppDir = null;
	private SoundManager mSoundManager = null;
	private PlatformUI mPlatformUI = null;
	private ACountryView mView = null;
	private TimerHandler mTimer = null;
	private LocalNotifications mLocalNotifications = null;
	private Statistics mStatistics = null;
	private InAppPurchase mInAppPurchase = null;
	private NetworkFactory mNetworkFactory = null;

	/**
	 * This starts true, so an instance that was never started counts as stopped, and
	 * forceFinishPrevInstance does not call onStop on it.
	 */
	private boolean mStopped = true;
	private boolean mSkipTerminate = false;

	/**
	 * This is kept as a field so every frame reuses one Runnable, which runWithContext runs while
	 * the GL context is current.
	 */
	private final Runnable mFrame = new Runnable() {
		public void run() {
			nativeOnTimer();
		}
	};

	private GameMain(ACountry activity)
	{
		mActivity = activity;
	}

	/**
	 * Any previous instance stays alive until something destroys it, for example
	 * forceFinishPrevInstance.
	 */
	public static GameMain create(ACountry activity)
	{
		Logger.info("[GameMain] create for activity=0x" + activity);
		sInstance = new GameMain(activity);
		return sInstance;
	}

	public static GameMain instance()
	{
		return sInstance;
	}

	public static boolean haveInstance()
	{
		return sInstance != null;
	}

	/**
	 * Shuts down the GameMain of an earlier activity: that activity finishes and its GameMain is
	 * stopped and destroyed.
	 */
	public static void forceFinishPrevInstance(ACountry activity)
	{
		// sInstance is read once and rechecked after the activity is finished, so an instance that
		// was replaced meanwhile is neither stopped nor destroyed here.
		GameMain prev = sInstance;
		if (prev == null)
			return;

		Logger.info("[GameMain] force finish previous instance of activity=0x" + prev.mActivity);
		// The calling activity itself is never finished, only an older one.
		if (prev.mActivity != null && prev.mActivity != activity)
			prev.mActivity.forceFinish();

		if (sInstance == prev) {
			if (!prev.isStopped())
				prev.onStop();
			prev.destroy();
		}
	}

	/**
	 * Runs r with the game's GL context current, or directly while there is no game view.
	 */
	public static void runWithContext(Runnable r)
	{
		// A local copy keeps the null check and the use on the same instance.
		GameMain game = sInstance;
		if (game != null && game.mView != null)
			game.mView.runWithContext(r);
		else
			r.run();
	}

	/**
	 * This returns false at the first step that fails and leaves the later parts null. The library
	 * must load before any native call, and PlatformUI and SoundManager must exist before
	 * nativeInit, which receives them.
	 */
	public boolean init()
	{
		Logger.info("[GameMain] init");

		try {
			System.loadLibrary(ENGINE_LIBRARY);
			// destroy reads this flag to decide whether nativeDeinit can be called at all.
			ACountry.mNativeLibIsLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			Logger.fatal("[GameMain] unable to load the engine library: " + e.getMessage());
			return false;
		}

		mPrefs = new Preferences(mActivity);
		if (!mPrefs.init()) {
			Logger.error("[GameMain] preferences are not available");
			return false;
		}

		mAppDir = new ApplicationActivityDirectory(mPrefs, mActivity);
		mAppDir.dump();

		mSoundManager = new SoundManager(mActivity.getAssets(), (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE));
		mSoundManager.setKeyguardManager((KeyguardManager)mActivity.getSystemService(Context.KEYGUARD_SERVICE));
		mSoundManager.setPowerManager((PowerManager)mActivity.getSystemService(Context.POWER_SERVICE));

		mPlatformUI = new PlatformUI(mActivity, this);

		// The engine receives the platform UI, the sound manager and the document, cache and APK
		// paths from the directory helper.
		if (!nativeInit(mActivity, mPlatformUI, mSoundManager, mAppDir.getDocumentDirectory(), mAppDir.getCacheDirectory(), mAppDir.getApkDirectory())) {
			Logger.error("[GameMain] the engine refused to init");
			return false;
		}

		// PlatformUI finishes its setup only after the engine has accepted it.
		mPlatformUI.init();

		// Each part is created and then handed to the engine right away, so the engine holds all
		// four before the view exists.
		mLocalNotifications = new LocalNotifications(mActivity);
		nativeSetLocalNotifications(mLocalNotifications);
		mStatistics = new Statistics(mActivity, this);
		nativeSetStatistics(mStatistics);
		mInAppPurchase = new InAppPurchase(mActivity, mPrefs, 0);
		nativeSetInAppPurchase(mInAppPurchase);
		mNetworkFactory = new NetworkFactory(mActivity);
		nativeSetNetworkFactory(mNetworkFactory);

		mView = new ACountryView(mActivity, this);
		mActivity.setContentView(mView);
		// PlatformUI is told about each layout change of the game view.
		mView.getViewTreeObserver().addOnGlobalLayoutListener(mPlatformUI);
		mView.init();
		mActivity.onViewCreated();

		// The timer is created last, so no tick can reach onTimerFire before the view exists.
		// onResume and onPause skip it while it is null.
		mTimer = new TimerHandler(this);

		Logger.info("[GameMain] init done");
		return true;
	}

	/**
	 * Every step checks for null, so an instance whose init stopped partway can still be
	 * destroyed. The timer goes first so no frame runs during teardown, and the engine is
	 * deinitialized after the Java parts are released.
	 */
	public void destroy()
	{
		Logger.info("[GameMain] destroy");

		if (mTimer != null) {
			mTimer.reset();
			mTimer = null;
		}
		if (mInAppPurchase != null)
			mInAppPurchase.destroy();
		if (mPlatformUI != null)
			mPlatformUI.destroy();
		if (mView != null)
			mView.release();
		if (mSoundManager != null)
			mSoundManager.Shutdown();
		// Calling a native method without its library throws UnsatisfiedLinkError, hence the flag
		// set by init.
		if (ACountry.mNativeLibIsLoaded)
			nativeDeinit();

		if (sInstance == this)
			sInstance = null;
	}

	//-------------------------------------------------------------------------
	// activity lifecycle
	//-------------------------------------------------------------------------

	public void onStart()
	{
		mStopped = false;
		mPlatformUI.onStart();
		mInAppPurchase.start();
		// The engine learns of the start after the UI and purchases have started.
		nativeOnStart();
	}

	public void onResume()
	{
		mPlatformUI.onResume();
		mNetworkFactory.onResume();
		reinitSound();
		nativeOnResume();
		// The timer starts only after the engine has resumed, so the first tick sees a resumed
		// engine.
		if (mTimer != null)
			mTimer.start();
	}

	public void onPause()
	{
		// The timer stops first, so no frame runs while the parts pause.
		if (mTimer != null)
			mTimer.stop();
		mPlatformUI.onPause();
		mSoundManager.pauseMusic();
		mSoundManager.pauseSampleLoop();
		nativeOnPause();
	}

	/**
	 * skipTerminate, set while another activity of the game (a login screen) is on top, is handed
	 * to the engine once and then cleared.
	 */
	public void onStop()
	{
		mStopped = true;
		mPlatformUI.onStop();
		mInAppPurchase.stop();
		// The flag is passed and then cleared, so it applies to this one stop only.
		nativeOnStop(mSkipTerminate);
		mSkipTerminate = false;
	}

	public boolean isStopped()
	{
		return mStopped;
	}

	public void onLowMemory()
	{
		nativeOnLowMemory();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		nativeOnWindowFocusChanged(hasFocus);
	}

	public boolean onBackButtonPressed()
	{
		return nativeOnBackPressed();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.info("[GameMain] onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
		mInAppPurchase.onActivityResult(requestCode, resultCode, data);
		mNetworkFactory.onActivityResult(requestCode, resultCode, data);
	}

	public boolean handleUrl(String url)
	{
		return nativeHandleUrl(url);
	}

	public void setGCMRegistrationId(String regId)
	{
		Logger.info("[GameMain] GCM registration id: " + regId);
		nativeSetGCMRegistrationId(regId);
	}

	public void setSkipTerminate(boolean value)
	{
		mSkipTerminate = value;
	}

	/**
	 * The game keeps the screen on while it runs.
	 */
	/**
	 * This install's id for the game's server: made once and kept in the preferences.
	 */
	public String getUID()
	{
		// An empty stored value means no id yet. The first call generates one and saves it, and
		// later calls return the saved one.
		String uid = mPrefs.getString(Globals.APPLICATION_SETTINGS_KEY, "UID", "");
		if (uid.length() == 0) {
			uid = mPlatformUI.generateUUID();
			mPrefs.setString(Globals.APPLICATION_SETTINGS_KEY, "UID", uid);
		}
		return uid;
	}

	public boolean isDisableSleepMode()
	{
		return true;
	}

	/**
	 * Music sleeps while the screen is locked and comes back once it is not.
	 */
	public void reinitSound()
	{
		// Sleep mode follows the lock screen: a locked screen keeps the music asleep.
		if (mSoundManager != null)
			mSoundManager.setSleepMode(mSoundManager.checkLockedScreen());
	}

	//-------------------------------------------------------------------------
	// parts
	//-------------------------------------------------------------------------

	public PlatformUI getPlatformUI()
	{
		return mPlatformUI;
	}

	public ACountryView getCountryView()
	{
		return mView;
	}

	public Preferences getSharedPrefs()
	{
		return mPrefs;
	}

	public SoundManager getSoundManager()
	{
		return mSoundManager;
	}

	public ApplicationActivityDirectory getAppActiveDir()
	{
		return mAppDir;
	}

	//-------------------------------------------------------------------------
	// frame timer
	//-------------------------------------------------------------------------

	public void onTimerFire()
	{
		// A frame runs only once the view reports ready. The engine ticks with the GL context
		// current, then the buffers are swapped to show the frame.
		if (mView != null && mView.isReady()) {
			mView.runWithContext(mFrame);
			mView.swap();
		}
	}

	public void onUpdateMemoryFire()
	{
		Runtime runtime = Runtime.getRuntime();
		// Used heap is total minus free, for example 64 MB total with 16 MB free gives 48 MB, and
		// it is sent with the heap limit.
		nativeOnUpdateMemory(runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory());
	}

	//-------------------------------------------------------------------------
	// surface and touches
	//-------------------------------------------------------------------------

	public void surfaceCreated(SurfaceHolder holder)
	{
		nativeOnSurfaceCreated();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		nativeOnSurfaceDestroyed();
	}

	public void onGLResize(int width, int height)
	{
		nativeOnGLResize(width, height);
	}

	public void onGLDeinit()
	{
		nativeOnGLDeinit();
	}

	/**
	 * Hands the engine the theme and scale for this surface size on this device's screen.
	 */
	public void setParadigmAndScale(int width, int height)
	{
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		// For example, 800x480 at 240 dpi gives a 3.89 inch diagonal, which selects the phone
		// theme with a scale of 1.5.
		double inches = getInches(width, height, dm.xdpi, dm.ydpi);
		int theme = getTheme(width, height, inches);
		double scale = getScale(width, height, inches, theme);
		Logger.info("[GameMain] paradigm: inches=" + inches + " theme=" + theme + " scale=" + scale);
		nativeSetParadigmAndScale(theme, scale);
	}

	/**
	 * The diagonal in inches, e.g. 1280x800 at 160 dpi is 9.43.
	 */
	public double getInches(int widthPixels, int heightPixels, double xdpi, double ydpi)
	{
		// A non-positive dpi gives 0 inches, which getTheme treats as a phone.
		if (xdpi <= 0 || ydpi <= 0)
			return 0;
		double x = widthPixels / xdpi;
		double y = heightPixels / ydpi;
		return Math.sqrt(x * x + y * y);
	}

	public int getTheme(int width, int height, double screenInches)
	{
		return (screenInches >= TABLET_MIN_INCHES) ? THEME_TABLET : THEME_PHONE;
	}

	/**
	 * The scale of the theme's base screen (480x320 phone, 1024x768 tablet) that fits the surface,
	 * sides taken long to long, e.g. 1280x800 on the tablet theme gives 1.04.
	 */
	public double getScale(int width, int height, double screenInches, int theme)
	{
		double baseLong = (theme == THEME_TABLET) ? 1024 : 480;
		double baseShort = (theme == THEME_TABLET) ? 768 : 320;
		// The smaller of the two ratios keeps the base screen inside both sides. For example,
		// 800x480 on the phone theme gives min(800/480, 480/320) = min(1.67, 1.5) = 1.5.
		return Math.min(Math.max(width, height) / baseLong, Math.min(width, height) / baseShort);
	}

	public void ShowParadigmError(String e)
	{
		Logger.fatal("[GameMain] paradigm error: " + e);
		if (mPlatformUI != null)
			mPlatformUI.showAlertMessage("Error", e);
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// The arrays are indexed by pointer index. ids carries each pointer's id, which stays the
		// same across events while its index may change.
		int count = event.getPointerCount();
		int[] ids = new int[count];
		float[] xs = new float[count];
		float[] ys = new float[count];
		for (int i = 0; i < count; i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
		// The masked action with the action index tells the engine which pointer went down or up.
		return nativeOnTouch(event.getActionMasked(), event.getActionIndex(), ids, xs, ys);
	}

	//-------------------------------------------------------------------------
	// the engine's answers
	//-------------------------------------------------------------------------

	public native boolean needOpenGLES2();
	public native boolean need3DSurface();
	public native boolean isAdvertisingServiceAvailable(String name);
	public native boolean isExistsAdvestingKeys(String name, String key);
	public native String getAdvestingKeys(String name, String key);

	/**
	 * The engine side of init, the lifecycle, the timer, the surface and touches; each is called
	 * only from the matching method above.
	 */
	private native boolean nativeInit(ACountry activity, PlatformUI platformUI, SoundManager soundManager, String documentDir, String cacheDir, String apkPath);
	private native void nativeSetLocalNotifications(LocalNotifications localNotifications);
	private native void nativeSetStatistics(Statistics statistics);
	private native void nativeSetInAppPurchase(InAppPurchase inAppPurchase);
	private native void nativeSetNetworkFactory(NetworkFactory networkFactory);
	private native void nativeDeinit();
	private native void nativeOnStart();
	private native void nativeOnResume();
	private native void nativeOnPause();
	private native void nativeOnStop(boolean skipTerminate);
	private native void nativeOnLowMemory();
	private native void nativeOnWindowFocusChanged(boolean hasFocus);
	private native boolean nativeOnBackPressed();
	private native boolean nativeHandleUrl(String url);
	private native void nativeSetGCMRegistrationId(String regId);
	private native void nativeOnTimer();
	private native void nativeOnUpdateMemory(long usedBytes, long maxBytes);
	private native void nativeOnSurfaceCreated();
	private native void nativeOnSurfaceDestroyed();
	private native void nativeOnGLResize(int width, int height);
	private native void nativeOnGLDeinit();
	private native void nativeSetParadigmAndScale(int theme, double scale);
	private native boolean nativeOnTouch(int action, int actionIndex, int[] ids, float[] xs, float[] ys);
}
