/*
 * Hosts a single game instance in a full-screen activity and passes lifecycle events, activity
 * results, low-memory and focus changes to it and to the Facebook and Google Play services
 * delegates. onCreate sets up everything in order: window flags and immersive mode, the crash
 * handler, the game object, the shared HTTP client, cookies, the delegates and then audio focus.
 * When audio focus is refused, the music is turned down and onResume starts a retry loop on the
 * main handler that runs until focus is granted. Static notification helpers keep every shown text
 * in one shared-preferences string and rebuild a single notification from it. That list is cleared
 * when the activity opens from the notification or when the notification is dismissed.
 */
package com.ralvanex.acountry;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMRegistrar;
import com.ralvanex.acountry.socnetapi.AuthDialog;
import com.ralvanex.acountry.socnetapi.FacebookDelegate;
import com.ralvanex.acountry.socnetapi.GooglePlayServicesDelegate;
import com.ralvanex.acountry.socnetapi.JAuthDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Subclasses provide the application names and the help and support windows.
 */
public abstract class ACountry extends Activity {
	/**
	 * Null before onCreate and again after destroy, forceFinish or a failed init, so most
	 * callbacks check it before forwarding.
	 */
	GameMain game_main = null;
	
	/**
	 * Logs the full stack trace of any uncaught exception, then hands the exception to the handler
	 * that was the default when this object was built, or exits with status 1 if there was none.
	 */
	public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler defaultHandler = null;
		
		public UnhandledExceptionHandler() {
			// The handler is captured before onCreate installs this object as the default, so the
			// chain points to the previous handler and not back to this one.
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			
			Logger.info("UncaughtExceptionHandler:" + defaultHandler);
		}
		
		public void uncaughtException(Thread t, Throwable e) {
			Logger.fatal("ASSERTION (EXCEPTION!!!) JavaUnhandledExceptionHandler, thread: " + t);
			
			String stacktrace;
			// Renders the stack trace into a string so it can be logged as one message.
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			stacktrace = result.toString();
			printWriter.close();
			
			Logger.fatal(stacktrace);
			
			// Chaining lets the platform's normal crash handling still run after the trace is
			// logged.
			if (defaultHandler != null)
				defaultHandler.uncaughtException(t, e);
			else
				System.exit(1);
		}
	}  
	
	/**
	 * Static and replaced by every constructor call, so it belongs to the most recently
	 * constructed activity.
	 */
	public static FacebookDelegate facebookDelegate;
	
	/**
	 * Created at most once per process and reused by later activities, so the captured default
	 * handler is never this handler itself.
	 */
	private static UnhandledExceptionHandler exceptHandler = null;
	
	public static boolean mNativeLibIsLoaded = false;
	
	
	/**
	 * Joins the stored notification texts into one preference string, so a text that contains this
	 * sequence is shown as several lines.
	 */
	private static String SPLIT_SEPARATOR = ":::";
	/**
	 * Preference key that holds the joined texts. It is removed on clear, so the next read falls
	 * back to an empty string.
	 */
	private static String PREFS_TAG = "notifications";
	/**
	 * Boolean extra put on notification intents; an incoming intent that carries it clears the
	 * stored list.
	 */
	private static String INTENT_NOTIFICATION = "INTENT_NOTIFICATION";
	
	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

	/**
	 * Registered on the application context by generateNotification and fired by the
	 * notification's delete intent. It clears the stored list and unregisters itself, so it
	 * handles one dismissal per registration.
	 */
	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info("[NOTIFICATIONS] BroadcastReceiver clear");
			clearNotifications(context);
			context.getApplicationContext().unregisterReceiver(this);
		}
	};
	
	/**
	 * Static receiver for screen on/off and user-present broadcasts. It is given the current game
	 * in onResume and registered there, then unregistered in onPause.
	 */
	private static ScreenBroadcastReceiver screenreceiver = new ScreenBroadcastReceiver();

	public ACountry() {
		facebookDelegate = new FacebookDelegate(this);
	}

	public abstract String getApplicationName();
	public abstract String getLocalizeApplicationName();
	

	/**
	 * Shows the provider error dialog with an empty parameter map.
	 */
	public boolean openHtmlProviderErrorWindow(String errorMsg) {
		HashMap<String, String> p = new HashMap<String, String>();
		return HttpDialog.showProviderError(this, errorMsg, p);
	}
	
	
	public abstract boolean openHtmlHelpWindow(final String errorMsg, HashMap<String, String> params);
	
	
	public abstract boolean openHtmlSupportWindow(String errorMsg);
	
	
	public GooglePlayServicesDelegate getGooglePlayServices() {
		return gpsDelegate;
	}
	
	
	public void showGPSErrorMessage() {
	}
	
	/**
	 * Logs memory figures on every 100th call only. Native sizes are divided as doubles and then
	 * truncated, so 5,767,168 bytes gives 5.5 and logs 5. Java heap sizes use integer division
	 * straight to whole megabytes.
	 */
	private void memoryProbe() {
		probeCounter++;
		if (probeCounter == 100) {
			probeCounter = 0;
			
			Runtime runtime = Runtime.getRuntime();
			
			long nativeAllocated = (long)(Debug.getNativeHeapAllocatedSize() / 1024.0 / 1024.0);
			long nativeAvailable = (long)(Debug.getNativeHeapSize() / 1024.0 / 1024.0);
			long nativeFree = (long)(Debug.getNativeHeapFreeSize() / 1024.0 / 1024.0);
			
			long jvmMax = runtime.maxMemory() / 1024 / 1024;
			long jvmTotal = runtime.totalMemory() / 1024 / 1024;
			long jvmFree = runtime.freeMemory() / 1024 / 1024;
			
			Logger.info("[memory] native alocated:" + nativeAllocated + " free:" + nativeFree + " available:" + nativeAvailable);
			Logger.info("[memory]        java max:" + jvmMax + " free:" + jvmFree + " total:" + jvmTotal);
		}
	}
	
	
	/**
	 * Starts Amazon messaging registration when it is available, then GCM registration. Returns
	 * false only when a GCM step throws.
	 */
	public boolean InitializePushNotifications() {
		boolean ret = true; 
		
		if (AmazonMessaging.isAvailable())
			new AmazonMessaging(this).register();

		Logger.info("[GCM] initialize notifications for sender_id:" + GameConfig.getGCMSenderId());
		try {
			// These checks throw when the device or the manifest cannot use GCM. The catch below
			// turns that into a false result.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			String regId = GCMRegistrar.getRegistrationId(this);
			
			if (!GCMRegistrar.isRegistered(this)) {
				Logger.info("[GCM] query new reg_id...");
				// Registration is asynchronous, so the new ID is not returned here.
				GCMRegistrar.register(this, GameConfig.getGCMSenderId());
			} else {
				Logger.info("[GCM] already registered, reg_id: "+regId);
				if (game_main != null) {
					// An already-known ID is passed straight to the game.
					game_main.setGCMRegistrationId(regId);
				}
			}
		} catch (Exception ex) {
			Logger.error("[ACTIVITY] InitializePushNotifications error: "+ex.getMessage());
			ret = false;
		}
		
		return ret;
	}
	
	
	public void deinitPushNotifications() {
		// Lets the GCM helper release what it registered for this context.
		GCMRegistrar.onDestroy(this);
	}
	
	
    /**
     * Receives notification taps while this activity is already running, because the notification
     * intent uses single-top.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	try {
    		// getExtras() is null for intents without extras. The resulting exception is caught
    		// and only logged.
    		if (intent.getExtras().containsKey(INTENT_NOTIFICATION)) {
    			clearNotifications(this);
    		}
    	}
    	catch (Exception ex) {
    		Logger.info("[NOTIFICATIONS] onNewIntent clear notifications exeption: " + ex.getMessage()); 
    	}
    	
        Logger.info("[NOTIFICATIONS] onNewIntent"); 
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() and handleUrl calls see this one.
        setIntent(intent);
    }
	

	/**
	 * Forwards the start to the game and then handles any deep-link URL, but only when a game
	 * exists.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		Logger.info("[ACTIVITY] onStart instance=0x"+this);
		
		if(game_main != null)	{
			game_main.onStart();

			handleUrl();
			
			if (facebookDelegate != null) {
				facebookDelegate.onStart();
			}
		}
		
		Logger.info("[ACTIVITY] done onStart instance=0x"+this);
	}
	
	@Override
	public void onRestart() {
		Logger.info("[ACTIVITY] onRestart instance=0x"+this);
		
		super.onRestart();
	}

	
	public boolean isTablet(Context context) {
		// A device counts as a tablet when its screen size bucket is large or xlarge.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
	
	
	public void startSplash() {
	}
	
	
	public ACountryView getCountryView() {
		return (game_main != null) ? game_main.getCountryView() : null;
	}
	
	public Preferences getSharedPrefs() {
		return (game_main != null) ? game_main.getSharedPrefs() : null;
	}
	
	public boolean onBackButtonPressed() {
		return (game_main != null) ? game_main.onBackButtonPressed() : false;
	}
	
	
	public boolean checkCreate() {
		return true;
	}
	
	
	/**
	 * Counts calls to memoryProbe and wraps to 0 at 100.
	 */
	private long probeCounter = 0;
	Bundle mLastSavedInstanceState = null;
	
	private boolean timerIsEnable = false;
	
	Handler mHandler;
	
	private GooglePlayServicesDelegate gpsDelegate = null;
	
	AudioManager audioManager;
	AFListener afListenerMusic;
	
	/**
	 * Set to true once audio focus has been granted. This stops the retry loop and tells onDestroy
	 * to abandon focus.
	 */
	boolean notNeedToRequestAudioFocus = false;
	
	public AuthDialog createAuthDialog() {
		            return new JAuthDialog(this);
	}
	
	/**
	 * Returns false below KitKat. Otherwise it reads the framework boolean resource by name, where
	 * an identifier of 0 means the resource does not exist. Any exception also gives false.
	 */
	public boolean areTranslucentBarsAvailable() {
		boolean retVal = false;
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			Logger.info("[ACTIVITY] areTranslucentBarsAvailable: no, not supported OS");
			return false;
		}
		
		try {
			int resId = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
			if (resId == 0) {
				Logger.info("[ACTIVITY] areTranslucentBarsAvailable: no, not found resource");
				return false;
			}

			retVal = getResources().getBoolean(resId);
			
			Logger.info("[ACTIVITY] areTranslucentBarsAvailable: " + (retVal ? "yes" : "no"));
		} catch (Exception e) {
			Logger.error("[ACTIVITY] areTranslucentBarsAvailable exception: " + e.toString());
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Built during construction, so it posts to the thread that creates the activity.
	 */
	Handler mHideHandler = new Handler();
	/**
	 * Reapplies immersive mode; it is posted with a delay after focus changes and after the bars
	 * reappear.
	 */
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideSystemUi();
		}
	};
	
	/**
	 * Immersive flags are applied only where translucent bars are available.
	 */
	private void hideSystemUi() {
		if(areTranslucentBarsAvailable()) {
			enableEmmersive();
		}
	}
	
	private void registerListenerNavigationBarReappears() {
		if(areTranslucentBarsAvailable()) {
			createListenerNavigationBarReappears();
		}
	}
	
	/**
	 * Hides the status and navigation bars with the non-sticky immersive flag. A user swipe brings
	 * the bars back and clears the flags, which the listener below reacts to.
	 */
	@TargetApi(19)
	public void enableEmmersive() {
		try {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					// for hide action bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);
		} catch (Exception e) {
			Logger.error("[ACTIVITY] enableEmmersive exception: " + e.toString());
		}
	}
	
	@TargetApi(19)
	public void createListenerNavigationBarReappears() {
		try {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// A visibility of 0 means no hiding flags remain, so the bars are hidden again
					// 2000 ms later.
					if(visibility == 0) {
						mHideHandler.postDelayed(mHideRunnable, 2000);
					}
				}
			});
		} catch (Exception e) {
			Logger.error("[ACTIVITY] createListenerNavigationBarReappears exception: " + e.toString());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.info("[ACTIVITY] onCreate activity instance=0x"+this);

		// A game that already exists means onCreate ran twice on this instance, so the activity
		// finishes without doing any setup.
		if (game_main != null) {
			Logger.info("[ACTIVITY] onCreate activity skip, invalid case: have game main");
			
			finish();
			
			return;
		}

		// request no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Logger.info("[ACTIVITY] request window features");
		
		// Fullscreen and translucent-navigation window flags are set before immersive mode is
		// applied.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		hideSystemUi();
		registerListenerNavigationBarReappears();

		// The handler is installed again on every creation, so it stays the default even if
		// something else replaced it.
		if (exceptHandler == null)
			exceptHandler = new UnhandledExceptionHandler();
		
		Thread.setDefaultUncaughtExceptionHandler(exceptHandler);

		// Only one game instance may exist per process, so the previous activity's instance is
		// force-finished before a new one is created.
		if (GameMain.haveInstance()) {
			Logger.info("[ACTIVITY] onCreate activity skip, invalid case: failed create game main");

			GameMain.forceFinishPrevInstance(this);
		}
		
		game_main = GameMain.create(this);
		
		if (game_main.isDisableSleepMode())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
		initDefaultHttpClient();
		
		// The cookie sync manager must be created before its getInstance is used.
		CookieSyncManager.createInstance(this);
		
		gpsDelegate = new GooglePlayServicesDelegate(this, game_main);
		// The two client flags are combined as a bitmask.
		gpsDelegate.setup(GooglePlayServicesDelegate.CLIENT_GAMES | GooglePlayServicesDelegate.CLIENT_PLUS);
		
		if (facebookDelegate != null)
			facebookDelegate.onCreate(savedInstanceState);
		
		// If init fails, the game is destroyed and the activity finishes. The handler, the audio
		// manager and the focus listener then stay null.
		if(!game_main.init()) {
			game_main.destroy();
			game_main = null;
			
			Logger.info("[ACTIVITY] onCreate activity skip, invalid case: failed init game main");
			finish();
		} else {
	
			try {
			    // A normal launch intent may have no extras; the exception this causes is caught
			    // below.
			    if (getIntent().getExtras().containsKey(INTENT_NOTIFICATION)) {
					clearNotifications(this);
				}
			}
			catch (Exception ex) {
				Logger.info("[NOTIFICATIONS] onCreate clear notifications exeption: " + ex.getMessage());
			}
			
			mHandler = new Handler();
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			afListenerMusic = new AFListener(game_main);
			int result = 0;
			try {
				// If focus is granted, the flag stops onResume from starting the retry loop. If it
				// fails, the music is turned down and onResume keeps retrying.
				result = audioManager.requestAudioFocus(afListenerMusic, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)  {
					if(game_main != null && game_main.getSoundManager() != null)  {
						game_main.getSoundManager().reduceMusicVolume();
					}
					else {
						Logger.error("[ACTIVITY] null reference[1] for requestAudioFocus");
					}
				} else {
					notNeedToRequestAudioFocus = true;
				}
				Logger.info("[ACTIVITY] requestAudioFocus[1] - " + result);
			} catch (Exception e) {
				Logger.info("[ACTIVITY] requestAudioFocus error: " + e.toString());
			}
					
			Logger.info("[ACTIVITY] onCreate done activity instance=0x"+this);
		}
	}
	
	
	/**
	 * Retries audio focus on the main handler every 500 ms until it is granted. Once granted with
	 * the music turned down, it restores the volume, plays the "menu" sample if it loads (it is
	 * not played when loadSample returns -1), and sets the flag. If focus is granted but the
	 * volume was never reduced, the flag stays false and the loop stops until the next onResume
	 * posts it again.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Locks on the listener, which onResume also uses, so checking and setting the flag
			// happen under the same lock.
			synchronized (afListenerMusic) {
				try {
					Logger.info("[ACTIVITY] try to restore audiofocus: audioManager="+audioManager+"  afListenerMusic=" + afListenerMusic + " game_main="+game_main);
					if (!notNeedToRequestAudioFocus && game_main != null && game_main.getSoundManager() != null) {
						int result = 0;
						try {
							result = audioManager.requestAudioFocus(afListenerMusic, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
						} catch (Exception e) {
							Logger.info("[ACTIVITY] requestAudioFocus error");
						}
						Logger.info("[ACTIVITY] requestAudioFocus[2] result: - " + result);
						if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							if (game_main.getSoundManager().isMusicVolumeReduced()) {
								game_main.getSoundManager().restoreMusicVolume();
								int sampleMenu = game_main.getSoundManager().loadSample("menu");
								if (sampleMenu != -1) {
									game_main.getSoundManager().playSample(sampleMenu);
								}
								notNeedToRequestAudioFocus = true;
								Logger.info("[ACTIVITY] music and audiofocus restored by timer");
							}
						} else {  
							// Any result other than granted, including 0 after an exception,
							// schedules another attempt 500 ms later.
							mHandler.postDelayed(mRunnable, 500);
						}
					}
				} catch (Exception e) {
					Logger.error("[ACTIVITY] requestAudioFocus or restoreMusicVolume exception: " + e.getMessage());
				}
			}
		}
	};
	
	@Override
	public void onResume() {
		Logger.info("[ACTIVITY] onResume activity instance=0x"+this);
		
		super.onResume();
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// The receiver is static, so it is re-pointed at this activity's game before each
		// registration.
		screenreceiver.setGameMain(game_main);
		registerReceiver(screenreceiver, filter);
		Logger.info("[NOTIFICATIONS] ScreenBroadcast Receiver registered");
		
		if (facebookDelegate != null)
			facebookDelegate.onResume();
			
		if(game_main != null)
			game_main.onResume();
		
		
		synchronized(afListenerMusic) {
			if(!notNeedToRequestAudioFocus) {
				// A delay of 0 runs the retry on the main looper after onResume returns.
				mHandler.postDelayed(mRunnable, 0);
			}
		}
		
		Logger.info("[ACTIVITY] onResume done activity instance=0x"+this);
	}
	
	@Override
	public void onPause() {
		Logger.info("[ACTIVITY] onPause activity instance=0x"+this);
		
		super.onPause();
		
		// Stops the audio focus retry loop while the activity is paused.
		mHandler.removeCallbacks(mRunnable);

		try {
			if (screenreceiver != null) {
				// Unregistering a receiver that is not registered throws; the exception is caught
				// and logged.
				unregisterReceiver(screenreceiver);
			}
		} catch (Exception e) {
			Logger.info("[ACTIVITY] onPause: screenreceiver not registered");
			e.printStackTrace();
		}
		// need to terminate UI/network/loc and stop timer if need here
		if (facebookDelegate != null)
			facebookDelegate.onPause();
		
		if(game_main != null)
			game_main.onPause();
		
		if (getIntent() != null)
			getIntent().putExtra("used", true);
		
		Logger.info("[ACTIVITY] onPause done activity instance=0x"+this);
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Logger.info("[ACTIVITY] onWindowFocusChanged activity has focus - "+hasFocus);
		if(game_main != null)
			game_main.onWindowFocusChanged(hasFocus);

		// Every focus change schedules immersive mode to be reapplied 2000 ms later.
		mHideHandler.postDelayed(mHideRunnable, 2000);
	}
	
	
	@Override
	public void onLowMemory() {
		Logger.info("[ACTIVITY] onLowMemory recieve memory warning activity=0x"+this);
		
		super.onLowMemory();
		
		if (game_main != null)
			game_main.onLowMemory();
	}
	
	
	/**
	 * Removes the stored text list; putting null removes the key. Multi-process mode lets this
	 * process see writes made by other processes, such as a push service.
	 */
	private static void clearNotifications(Context context) {
		Logger.info("[NOTIFICATIONS] clear");
		SharedPreferences prefs = context.getSharedPreferences(GameConfig.getPackageName(), Context.MODE_MULTI_PROCESS);
	   	try {
	   		SharedPreferences.Editor ed = prefs.edit();
	   		if(ed != null) {
		   		ed.putString(PREFS_TAG, null);
		   		ed.commit();
	   		}		
	   	} catch(Exception ex){
	   		Logger.error("[NOTIFICATIONS] notifications not cleared: " + ex.getMessage());
	   	}
	}
	
	
	/**
	 * Static, so it can be called from services or receivers without an activity. custom_data must
	 * not be null, and any "notification_type" value in it must parse as an int.
	 */
	public static void generateNotification(Context context,
											final String title,
											final String text,
											final HashMap<String, String> custom_data,
											final boolean is_remote,
											final boolean sound_on) {
		long when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(context, GameConfig.getAppClass());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		SharedPreferences prefs = context.getSharedPreferences(GameConfig.getPackageName(), Context.MODE_MULTI_PROCESS);
		// With nothing stored, "" + ":::" + "A" gives ":::A", which splits into ["", "A"] and
		// counts 1 line. A second text "B" gives ":::A:::B", which counts 2 lines shown in the
		// order B, A.
		String notificationsStr = prefs.getString(PREFS_TAG, "");
		notificationsStr += SPLIT_SEPARATOR + text;
		String[] notifications = notificationsStr.split(SPLIT_SEPARATOR);

		int notifType = 0;
		
		if (!custom_data.isEmpty()) {
			if (is_remote) {
				// Custom data goes under a different extra key for remote and for local
				// notifications.
				notificationIntent.putExtra(Globals.REMOTE_NOTIFY_CUSTOM_DATA, custom_data);
			}
			else {
				notificationIntent.putExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA, custom_data);
			}

			if (custom_data.containsKey("notification_type"))
			{
				notifType = Integer.parseInt(custom_data.get("notification_type"));
				Logger.info("[NOTIFICATIONS] notif_type " +custom_data.get("notification_type") + " integer "+ notifType);
			}
		}
		
		notificationIntent.putExtra(INTENT_NOTIFICATION, true);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras with the latest ones.
		PendingIntent p = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		if (sound_on) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		
		int counter = 0;

		// The loop walks backwards so the newest text comes first and empty pieces are skipped.
		for (int i = notifications.length - 1; i >= 0; --i) {
			if (!notifications[i].isEmpty()) {
				++counter;
				inboxStyle.addLine(notifications[i]);
			}
		}

		// With only one text, the expanded view shows that text in full instead of an inbox list.
		if (counter == 1) {
			bigTextStyle.bigText(text);
		}

		Intent delteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
		// Dismissing the notification sends this broadcast to the receiver registered just below.
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, delteIntent, 0);

		context.getApplicationContext().registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
		Logger.info("[NOTIFICATIONS] BroadcastReceiver register");

		builder.setSmallIcon(GameConfig.getSmallNotificationIcon(), 0)
			.setContentTitle(title)
			.setTicker(text)
			.setContentText(text)
			.setWhen(when)
			.setContentIntent(p)
			.setDeleteIntent(deletePendingIntent)
			.setAutoCancel(true);

		if (counter > 1) {
			builder
				.setNumber(counter)
				.setStyle(inboxStyle);
		}
		else {
			builder.setStyle(bigTextStyle);
		}
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// A large icon is set only below API 15.
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), GameConfig.getNotificationIcon()));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// 0 = normal content layout
			RemoteViews content = GameConfig.getRemoteViews(0, notifType, title, text);
			if (content != null) {
				builder.setContent(content);
			}
		}
		
		Notification notification = builder.build();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// 1 = expanded content layout
			RemoteViews bigContent = GameConfig.getRemoteViews(1, notifType, title, text);
			if (bigContent != null) {
				notification.bigContentView = bigContent;
			}
		}

		int notificatonID = 0;
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed ID 0 means each call replaces the previous notification instead of adding a
		// new one, and the inbox lines carry the history.
		nm.notify(notificatonID, notification);

		try {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// The joined string, now including the new text, is saved only after the
				// notification is posted.
				ed.putString(PREFS_TAG, notificationsStr);
				ed.commit();
		   	}
		}
		catch (Exception ex) {
			Logger.error("[NOTIFICATIONS] notifications not saved: " + ex.getMessage());
		}
	}
	
	
	public void onViewCreated() {
		Logger.info("[ACTIVITY] view is created, instance=0x"+this);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info("[ACTIVITY] onActivityResult");
		Logger.info("[ACTIVITY] requestCode: " + requestCode);
		Logger.info("[ACTIVITY] resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the game, Google Play services and Facebook in that order. An exception
		// from one skips the ones after it and is only logged.
		try {
			if(game_main != null)
				game_main.onActivityResult(requestCode, resultCode, data);
			
			if (gpsDelegate != null)
				gpsDelegate.onActivityResult(requestCode, resultCode, data);
				
			if (facebookDelegate != null)
				facebookDelegate.onActivityResult(this, requestCode, resultCode, data);
		}
		catch(Exception ex) {
			Logger.error("[ACTIVITY] onActivityResult exception :" + ex.getMessage());
		}
		
		Logger.info("[ACTIVITY] onActivityResult done");
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.info("[ACTIVITY] onSaveInstanceState: " + outState.toString());
		super.onSaveInstanceState(outState);
		
		// The Facebook delegate gets to add its own state after the framework has saved.
		if (facebookDelegate != null)
			facebookDelegate.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onStop() {
		Logger.info("[ACTIVITY] OnStop activity instance=0x"+this);
		
		super.onStop();

		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		String packageName = "";

		try {
			// The first entry of getRunningTasks(1) is the front task. Its package is read only
			// when that task is this one.
			if (getTaskId() == am.getRunningTasks(1).get(0).id) {
				packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
			}
			Logger.info("[ACTIVITY] top activity package name: "+packageName);
		}
		catch (Exception ex) {
			Logger.error("[ACTIVITY] getRunningTasks exception: "+ex.getMessage());
		}
		
		// The game is stopped when the top package is unknown or is this app.
		if(game_main != null && (packageName.isEmpty() || packageName.equals(getPackageName()))) {
			game_main.onStop();
		}
		
		// A second call to onStop happens whenever the game still does not report itself as
		// stopped.
		if(game_main != null && !game_main.isStopped() ) {
			game_main.onStop();
		}
		
		// Facebook stops only after the game reports that it has stopped.
		if (game_main != null && game_main.isStopped() && facebookDelegate != null) {
			facebookDelegate.onStop();
		}
		
		Logger.info("[ACTIVITY] OnStop done activity instance=0x"+this);
	}
	
	
	@Override
	public void onDestroy() {
		Logger.info("[ACTIVITY] onDestroy activity instance=0x"+this);
		
		super.onDestroy();
		// Stops the game if onStop did not.
		if (game_main != null && !game_main.isStopped() ) {
			game_main.onStop();
		}
		
		if (facebookDelegate != null)
			facebookDelegate.onDestroy();
		
		if (gpsDelegate != null)
			gpsDelegate.onDestroy();
		try{
			// Focus is abandoned only if it was granted earlier, which the flag records.
			if (notNeedToRequestAudioFocus && afListenerMusic != null) {
				audioManager.abandonAudioFocus(afListenerMusic);
				Logger.info("[ACTIVITY] abandonAudioFocus ");
			}
		} catch(Exception e){
			Logger.info("[ACTIVITY] onPause: abandonAudioFocus error");
		}
		afListenerMusic = null;
		// The game is destroyed and push notifications are deinitialised only if a game still
		// exists.
		if (game_main != null) {
			game_main.destroy();
			game_main = null;
			
			deinitPushNotifications();
		}
	
		Logger.info("[ACTIVITY] onDestroy done activity instance=0x"+this);
	}
	
	/**
	 * Stops and destroys the game if one exists, deinitialises push, and then finishes whether or
	 * not a game was present.
	 */
	public void forceFinish() {
		Logger.info("[ACTIVITY] forceFinish instance=0x"+this);
		
		if (game_main != null) {
			if (!game_main.isStopped())
				game_main.onStop();

			game_main.destroy();
			game_main = null;
			
			deinitPushNotifications();
		}
		finish();
		
		Logger.info("[ACTIVITY] done forceFinish instance=0x"+this);
	}
	
	
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	
	/**
	 * Measures external storage when it is mounted and internal data storage otherwise. The result
	 * is available blocks times block size in bytes, for example 1000 blocks × 4096 bytes =
	 * 4,096,000.
	 */
	public Long getStorageFreeSpace() {
		File path;
		if (isSdPresent()) {
			path = Environment.getExternalStorageDirectory();
		} else {
			path = Environment.getDataDirectory();
		}

		StatFs stat = new StatFs(path.getPath());

		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	
	public void cancelTimer() {
		// These methods only set the flag; nothing shown here reads it.
		timerIsEnable = false;
	}
	
	
	public void startTimer() {
		timerIsEnable = true;
	}
	
	
	public void OnFatalError(String msg) {
		Logger.error("[ACTIVITY] fatal error: "+msg);
	}
	
	
	public void OnMessage(String msg) {
		Logger.info("[ACTIVITY] message: "+msg);
	}
	
	/**
	 * Static and replaced by every initDefaultHttpClient call, so all callers share the client
	 * from the latest onCreate.
	 */
	private static ClientConnectionManager httpCm;
	private static DefaultHttpClient httpClient;
	
	protected void initDefaultHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme on port 80 is registered with this connection manager.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// The thread-safe manager lets the one shared client be used from several threads.
		httpCm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		httpClient = new DefaultHttpClient(httpCm, httpParams);
	}
	
	public static synchronized DefaultHttpClient getDefaultHttpClient() {
		return httpClient;
	}
	
	/**
	 * Sizes the buffer from available() and fills it with one read. Returns null if the asset
	 * cannot be opened or read.
	 */
	public byte[] getAssetFileBuffer(String filename) {
		byte[] buffer = null;
		
		try {
			InputStream stream = getAssets().open(filename);
			int size = stream.available();
			buffer = new byte[size];
			stream.read(buffer);
			stream.close();
		}
		catch (IOException e) {
			Logger.error("[ASSETS] unable to read: '"+filename+"' "+e.getMessage());
		}
		
		return buffer;
	}
	
	/**
	 * Handles the intent's data URI only when the intent is not marked "used". The game is asked
	 * first, and the platform UI gets the URL only if the game does not handle it. Returns whether
	 * either one handled it.
	 */
	public boolean handleUrl() {
		boolean handled = false;
		
		try {
			if (getIntent() != null && !getIntent().hasExtra("used")) {
				Uri targetUri = getIntent().getData();
				
				if (targetUri != null) {
					String url = targetUri.toString();
					
					if (url != null) {
						Logger.info("[ACTIVITY] url: " + url);
						// getPlatformUI() is reached only when game_main.handleUrl returns false.
						handled = game_main.handleUrl(url) ? true : game_main.getPlatformUI().handleOpenUrl(url);
					}
				}
			}
		}
		catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
		
		return handled;
	}
	
	public void setSkipTerminate(boolean value) {
		game_main.setSkipTerminate(value);
	}
}
