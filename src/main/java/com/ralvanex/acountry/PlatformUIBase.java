/*
 * Connects the native game engine to Android UI and device services. It runs one edit box and the
 * soft keyboard for text entry, and reports keyboard, text and cursor events back through the
 * native methods, using mEditorID as the editor id. It holds at most one full-screen video view in
 * mVideo and tells native code how playback ended. It also reads device identifiers, the
 * advertising id (fetched on a background thread), the install referrer and free disk space, and
 * forwards ad and lifecycle calls to a lazily created Advertising manager. Call init before
 * getNetworkReachability, and call startADSMgr before the lifecycle methods have any effect on
 * ads.
 */
package com.ralvanex.acountry;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AdX.tag.AdXConnect;
import com.adjust.sdk.Adjust;
import com.helpshift.support.Support;
import com.ralvanex.acountry.advertising.Advertising;
import com.ralvanex.acountry.advertising.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.odinmobile.android.ODIN;

/**
 * Receives layout passes through onGlobalLayout to detect the soft keyboard, and text edits of
 * mEditBox through the TextWatcher methods, which it registers on itself in showKeyboard.
 */
public class PlatformUIBase
		implements ViewTreeObserver.OnGlobalLayoutListener,
				TextWatcher,
				IVideoCallbacks {

	protected ACountry mActivity = null;
	protected EditTextBackEvent mEditBox = null;
	/**
	 * Holds either kind of player, CinemaVideoView or plain VideoPlayerView; null means no player
	 * is attached, and both open methods do nothing while it is set.
	 */
	protected VideoPlayerView mVideo = null;
	/**
	 * Stays null until init runs, so getNetworkReachability must not be called before then.
	 */
	protected Reachability reachabilityManager = null;
	protected Advertising advertising = null;
	protected GameMain game = null;
	protected SmileService smileservice = null;
	/**
	 * Stays empty until the background fetch stores an id; after that it is read and written only
	 * through the synchronized accessors below.
	 */
	protected String mAdvertisingId = "";

	/**
	 * The only editor id there is: showKeyboard returns it, and every native keyboard callback
	 * passes it, even when a method receives a different editorID.
	 */
	final static long mEditorID = 1;
	/**
	 * Limit in nativeVisualLength units for the text watchers; 0 or less means no limit.
	 */
	protected int mMaxLen = 0;
	/**
	 * Last positive keyboard height, so getKeyboardHeight still returns the previous height after
	 * the keyboard has gone.
	 */
	protected int mLastVisibleDecorViewHeight = 0;

	/**
	 * Set once a hide has been reported to native code for the current showKeyboard. It forces
	 * getKeyboardStatus to CLOSED and stops hideKeyboard from reporting the hide twice.
	 * showKeyboard clears it.
	 */
	protected boolean mSoftKeyboardHideCalled = false;
	/**
	 * Set by the show_text mode bit; onGlobalLayout then keeps the edit box placed just above the
	 * keyboard.
	 */
	protected boolean mShowEditBoxText = false;
	/**
	 * True while the text is being changed from code, so the watcher and selection callbacks do
	 * not pass that change back to native code.
	 */
	protected boolean mLockText = false;
	protected boolean mIsPendingGetAdvertisingId = false;

	/**
	 * Only stores the references; reachability and the advertising id are set up in init.
	 */
	public PlatformUIBase(ACountry context, GameMain game) {
		this.mActivity = context;
		this.game = game;
		mMaxLen = 0;
	}

	/**
	 * Calling getAdvertisingId here starts the background fetch early, because the id is still
	 * empty at this point.
	 */
	public void init() {
		reachabilityManager = new Reachability(this.mActivity);
		getAdvertisingId();
		smileservice = new SmileService();
	};

	public SmileService getSmileService() {
		return this.smileservice;
	}

	boolean openHtmlHelpWindow(String url, HashMap<String, String> data) {
		return this.mActivity.openHtmlHelpWindow(url, data);
	}

	/**
	 * The native result depends only on fail: done=true, fail=false closes the player and reports
	 * true, while done=false, fail=true leaves the player open and reports false.
	 */
	public void onVideoEnded(boolean done, boolean fail) {

		if (done) {
			closeVideoPlayer();
			Logger.info("[platform] onVideoEnded close: " + done);
		}

		nativeOnVideoEnded(!fail);
	}

    /**
     * Reports an unwatched ending only when a player was actually removed, so repeated calls
     * (onPause, onVideoError) send at most one notification per player.
     */
    public void onVideoClosed() {
        if (closeVideoPlayer()) {
            nativeOnVideoEnded(false);
        }
    }

    @Override
    public void onVideoError() {
        onVideoClosed();
    }

    /**
     * Hands the directory to native code and returns the string it produces.
     */
    @Override
    public String setLoadingText(String directory)
    {
        return this.nativeGetStringsLoad(directory);
    }

	public void setVideoCloseAtEnd(boolean close)
	{
		if (mVideo != null)
		{
			Logger.info("[platform] setVideoCloseAtEnd: " + close);
			mVideo.setCloseAtEnd(close);
		}
	}

	/**
	 * Restores the music volume and detaches the view before dropping the reference; returns true
	 * only when a player existed.
	 */
	public boolean closeVideoPlayer() {
		boolean result = false;
		if (mVideo != null) {
			Logger.info("[platform] closeVideoPlayer");
			game.getSoundManager().restoreMusicVolume();
			((ViewGroup) mVideo.getParent()).removeView(mVideo);
			mVideo = null;
			result = true;
		}
		return result;
	}

	/**
	 * Keeps the player instance, so continuePlayVideo can later resume the same video and show it
	 * again.
	 */
	public void hideVideoPlayerWindow() {
		if (mVideo != null) {
			Logger.info("[platform] hideVideoPlayerWindow");
			mVideo.pauseVideo();
			mVideo.setVisibility(View.INVISIBLE);
		}
	}

	public void continuePlayVideo() {
		if (mVideo != null) {
			Logger.info("[platform] continuePlayVideo");
			mVideo.continuePlay();
			mVideo.setVisibility(View.VISIBLE);
			mVideo.showSpiner();
		}
	}

	/**
	 * Returns true even when the call does nothing because a player of either kind is already
	 * open.
	 */
	boolean openVideoPlayerDlg(String url) {
		if (mVideo == null) {

			Logger.info("[platform] openVideoPlayerDlg " + url);
			mVideo = new CinemaVideoView(mActivity, url, this);

			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);

			mActivity.addContentView(mVideo, lparams);
		}
		return true;
	}

	/**
	 * Same flow as openVideoPlayerDlg, but builds the plain VideoPlayerView.
	 */
	boolean openPreloaderVideoDlg(String url) {
		if (mVideo == null) {
			Logger.info("[platform] openPreloaderVideoDlg: " + url);
			mVideo = new VideoPlayerView(mActivity, url, this);

			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);

			mActivity.addContentView(mVideo, lparams);
		}
		return true;
	}

	boolean isActiveHelpshiftSession()
	{
		return this.mActivity.isActiveHelpshiftSession();
	}

	boolean openHelpShiftSupportWindow(int standalone, String farm_name, String passwd, String language_code) {
		return this.mActivity.openHelpShiftSupportWindow(standalone, farm_name, passwd, language_code);
	}
	
	void loginHelpshiftWithIdentifier( String identifier, String full_name )
	{
		this.mActivity.loginHelpshiftWithIdentifier(identifier, full_name);
	}

	/**
	 * Returns 0 when no conversation is active or when the support library throws.
	 */
	public int getHelpshiftNotificationCount() {
		int count = 0;
		try{
			if (Support.isConversationActive()) {
				count = Support.getNotificationCount();
			}
		}
		catch(Exception ex) {
			Logger.error("[platform] getHelpshiftNotificationCount exception: " +  ex.getMessage());
		}
		return count;
	}

	boolean openHtmlSupportWindow(String url) {
		return this.mActivity.openHtmlSupportWindow(url);
	}

	boolean openHtmlProviderErrorWindow(String data) {
		return this.mActivity.openHtmlProviderErrorWindow(data);
	}

	public int getNetworkReachability() {
		return reachabilityManager.getNetworkReachability();
	}

	public String generateUUID() {
		String uuid = UUID.randomUUID().toString();
		Logger.info("[platform] generateUUID: '" + uuid + "'");
		return uuid;
	}

	public String getODIN1() {
		String odin1 = ODIN.getODIN1(mActivity);
		Logger.verbose("[platform] ODIN1: '" + odin1 + "'");
		return odin1;
	}

	/**
	 * Turns null and the three listed strings into empty, so callers get one form for "no
	 * identifier"; any other value passes through unchanged.
	 */
	protected String convertValidUD(String UD) {
		if (UD == null)
			UD = "";
		else if (UD.equals("000000000000000") || UD.equals("0")
				|| UD.equals("unknown"))
			UD = "";
		return UD;
	}

	/**
	 * Pattern "H" yields 0 to 23.
	 */
	public int getLocalHour() {
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("H");
		String formattedTime = sdf.format(now);
		Logger.error("debug formattedTime: " + formattedTime);
		return Integer.parseInt(formattedTime);
	}

	/**
	 * Pattern "m" gives 0 to 59 with no padding, read from the same default time zone.
	 */
	public int getLocalMinute() {
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("m");
		String formattedTime = sdf.format(now);
		Logger.error("debug formattedTime: " + formattedTime);
		return Integer.parseInt(formattedTime);
	}

	public String getAndroidIMEI() {
		String androidIMEI = "";
		// 0 is PackageManager.PERMISSION_GRANTED; without that permission the device id is never
		// queried and the result is empty.
		if (mActivity.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
			try {
				TelephonyManager mngr = (TelephonyManager) mActivity
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (mngr != null) {
					androidIMEI = mngr.getDeviceId();
					if (androidIMEI != null) {
						Logger.verbose("[platform] androidIMEI: '" + androidIMEI + "'");
					}
				}
			} catch (Exception ex) {
				Logger.error("[platform] androidIMEI error: " + ex);
			}
		}
		return convertValidUD(androidIMEI);
	}

	/**
	 * Any exception leaves the id empty, and convertValidUD also turns a null into empty.
	 */
	public String getAndroidID() {
		String androidId = "";
		try {
			androidId = Settings.System.getString(
					mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			Logger.verbose("[platform] androidID: '" + androidId + "'");
		} catch (Exception ex) {
			Logger.error("[platform] androidID error: " + ex);
		}
		return convertValidUD(androidId);
	}

	public String getAndroidSerial() {
		String strSerial = "";
		try {
			// On API levels below Gingerbread the field is not read and the result is empty. For a
			// static field, the receiver passed to Field.get is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Class<?> c = Class.forName("android.os.Build");
				Field field = c.getDeclaredField("SERIAL");
				if (field != null) {
					if (field.isAccessible() == false)
						field.setAccessible(true);
					strSerial = field.get(Build.class).toString();
					Logger.verbose("[platform] androidSerial: '" + strSerial + "'");
				}
			}
		} catch (Exception ex) {
			Logger.error("[platform] androidSerial error: " + ex);
		}
		return convertValidUD(strSerial);
	}

	/**
	 * Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". Unlike the other
	 * identifiers, the result does not go through convertValidUD.
	 */
	public String getMacAddressForWifi() {
		String macAddr = "";
		try {
			WifiManager wifiMan = (WifiManager) mActivity
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			if (wifiMan == null)
				macAddr = "";
			else {
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				if (wifiInf == null)
					macAddr = "";
				else {
					macAddr = wifiInf.getMacAddress();
					if (macAddr == null)
						macAddr = "";
					else
						macAddr = macAddr.replaceAll(":", "");
				}
			}
		} catch (Exception ex) {
			Logger.error("[platform] getMacAddressForWifi error: " + ex);
		}
		return macAddr;
	}

	/**
	 * Synchronized because the fetch thread and the caller's thread both touch this flag.
	 */
	private synchronized void set_isPending_GetAdvertisingId(boolean pIsPendingGetAdvertisingId) { mIsPendingGetAdvertisingId = pIsPendingGetAdvertisingId; }
	private synchronized boolean get_isPending_GetAdvertisingId() { return mIsPendingGetAdvertisingId; }

	/**
	 * Runs the blocking id lookup off the calling thread. On failure the stored id stays as it was
	 * (empty on first use), so a later getAdvertisingId starts another request.
	 */
	private void requestAdvertisingId() {
		if (get_isPending_GetAdvertisingId() == false) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					set_isPending_GetAdvertisingId(true);
					try {
						AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(mActivity);
						setAdvertisingId_value(adInfo.getId());
					} catch (Exception e) {
						Logger.error("[platform] can't retrieve android advertising_id: " + e.getMessage());
					}
					Logger.info("[platform] android advertising_id: "
							+ getAdvertisingId_value());
					set_isPending_GetAdvertisingId(false);
				}
			});
			thread.start();
		}
	}

	private synchronized void setAdvertisingId_value(String pAdvertisingId) { mAdvertisingId = pAdvertisingId; }
	private synchronized String getAdvertisingId_value() { return mAdvertisingId; }
	private synchronized boolean isEmpty_AdvertisingId_value() {
		return mAdvertisingId.length() == 0;
	};

	/**
	 * Never blocks. While the id is unknown it returns empty and starts a fetch, so callers must
	 * ask again later to get the value once the thread has stored it.
	 */
	public String getAdvertisingId() {
		String s = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Logger.error(String
					.format("[platform] android.os.Build.VERSION.SDK_INT(%s) < GINGERBREAD(%s), advertising id not available.",
							android.os.Build.VERSION.SDK_INT,
							Build.VERSION_CODES.GINGERBREAD));
		} else {
			if (isEmpty_AdvertisingId_value()) {
				Logger.info("[platform] request advertising_id...");
				requestAdvertisingId();
			} else
				s = getAdvertisingId_value();
		}
		return s;
	}

	/**
	 * The installer package name, cut to 32 characters. It can be null when the package manager
	 * reports no installer, and it is empty after an exception.
	 */
	public String getAppStoreName() {
		String r = "";
		try {
			r = mActivity.getPackageManager().getInstallerPackageName(
					mActivity.getPackageName());
			final int maxLen = 32;
            if (r != null && (r.length() > maxLen))
				r = r.substring(0,maxLen);
		} catch (Exception e) {
			Logger.error("[platform] getAppStoreName exception: " + e.toString());
			r = "";
		}
		return r;
	}

	/**
	 * Returns false only for a null url; a url that fails to parse is logged but still gives true.
	 */
	public boolean handleOpenUrl(String url) {
		if (url == null)
			return false;
		try {
			Uri u = Uri.parse(url);

			String adxid = u.getQueryParameter("ADXID");
			// A non-empty ADXID query parameter is sent as a DeepLinkLaunch event; Adjust receives
			// every parsed url either way.
			if (adxid != null && adxid.length() > 0) {
				AdXConnect
						.getAdXConnectEventInstance(
								mActivity.getApplicationContext(),
								"DeepLinkLaunch", adxid, "");
				Logger.info("[platform] ADX DeepLinkLaunch adxid: " + adxid);
			}

			Adjust.appWillOpenUrl(u);

		} catch (Exception ex) {
			Logger.error("[PlatformUI] handleOpenUrl exception: "
					+ ex.toString());
		}
		return true;
	}

	/**
	 * Returns true even when starting the activity throws (for example, when no app handles the
	 * url); that error is only logged.
	 */
	public boolean openUrl(String url) {
		if (url == null)
			return false;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mActivity.startActivity(i);
			Logger.info("[platform] openUrl: " + url);
		} catch (Exception ex) {
			Logger.error("[PlatformUI] openUrl exception: " + ex.toString());
		}
		return true;
	}

	/**
	 * Joins the stored referral parameters as key=value pairs separated by ";", so {a=1, b=2}
	 * gives "a=1;b=2" in the map's iteration order. After reading them it clears the stored
	 * parameters.
	 */
	public String getInstallReferrer() {
		String result = "";
		Logger.info("[platform] getInstallReferrer");
		Map<String, String> m = InstallReceiver.retrieveReferralParams(mActivity);
		if (m == null || m.isEmpty()) {
			Logger.error("[platform] installReferrer is empty");
		} else {
			for (Map.Entry<String, String> entry : m.entrySet()) {
				final String k = entry.getKey();
				final String v = entry.getValue();
				if (result.length() != 0)
					result += (";" + k + "=" + v);
				else
					result = k + "=" + v;
			}
			InstallReceiver.clearReferralParams(mActivity);
			Logger.info("[platform] refferer cleared");
		}

		Logger.info("[platform] getInstallReferrer result [" + result + "]");
		return result;
	}

	public void blockDeviceSleep(boolean block) {
	}

	/**
	 * Creates the manager only once; start runs on every call with the given id.
	 */
	public void startADSMgr(long editorID) {
		if (advertising == null)
		{
			advertising = new Advertising(mActivity, game);
		}
		advertising.start(editorID);
	}

	/**
	 * Returns false when no manager has been started or when the action throws.
	 */
	public boolean doADSAction(String provider, String action,
			HashMap<String, String> data) {
		boolean result = false;
		if (advertising != null) {
			try{
				result = advertising.doAction(provider, action, data);
			}
			catch(Exception ex){
				Logger.error("[platform] doADSAction exception: " + ex.toString() );
			}
		}
		return result;
	}

	public void onStart() {
		if (advertising != null) {
			// Passes the fixed mEditorID, not the id that was given to startADSMgr.
			advertising.onStart(mEditorID);
		}
	}

	public void onStop() {
		if (advertising != null) {
			advertising.onStop();
		}
	}

	/**
	 * If the keyboard is seen as open, toggling soft input closes it before the activity pauses.
	 * Afterwards ads are paused and any video is closed, which reports it to native code as not
	 * watched.
	 */
	public void onPause() {
		PlatformUIKeyboardStatus v_keyboard_status = getKeyboardStatus();
		if (v_keyboard_status == PlatformUIKeyboardStatus.OPENED) {
			InputMethodManager imm = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		}
		if (advertising != null) {
			advertising.onPause();
		}

		onVideoClosed();
	}

	public void onResume() {
		if (advertising != null) {
			advertising.onResume();
		}
	}

	/**
	 * Clearing the reference means a later startADSMgr builds a new manager.
	 */
	public void destroy() {
		if (advertising != null) {
			advertising.onDestroy();
			advertising = null;
		}
	}

	/**
	 * Runs on every layout pass, so native code can get repeated shown or hide calls. UNKNOWN,
	 * meaning no active input connection, reports nothing.
	 */
	@Override
	public void onGlobalLayout() {
		PlatformUIKeyboardStatus v_keyboard_status = getKeyboardStatus();
		if (v_keyboard_status != PlatformUIKeyboardStatus.UNKNOWN) {
			if (v_keyboard_status == PlatformUIKeyboardStatus.OPENED) {
				Logger.info("[PLATFORM UI] keyboard shown, height="
						+ this.getKeyboardHeight());
				nativeOnSoftKeyboardShown(mEditorID);
				if (mShowEditBoxText && mEditBox != null) {
					Logger.info("[PLATFORM UI]  shown edit box");
					View contentView = game.getCountryView();
					int screenHeight = contentView.getRootView().getHeight();
					// Puts the box one box height above the keyboard: a 1920 px screen with an 800
					// px keyboard gives y = 1920 - 800 - 192 = 928.
					mEditBox.setY(screenHeight - this.getKeyboardHeight()
							- screenHeight / 10);
				}
			} else if (v_keyboard_status == PlatformUIKeyboardStatus.CLOSED) {
				nativeOnSoftKeyboardHide(mEditorID);
				Logger.info("[PLATFORM UI] keyboard closed ");

			}
		}
	}

	/**
	 * Rejects the whole inserted chunk if any character is not a digit: returning "" drops it, and
	 * null keeps the input as typed. Pasting "12a" inserts nothing.
	 */
	public class TextFilterNumeric implements InputFilter {
		public CharSequence filter(CharSequence src, int start, int end,
				Spanned dst, int dstart, int dend) {
			for (int i = start; i < end; i++) {

				if (!Character.isDigit(src.charAt(i))) {
					return "";
				}
			}
			return null;
		}
	}

	

	/**
	 * Same all-or-nothing rule as the numeric filter, but letters are also allowed.
	 */
	public class TextFilterAlfaNumeric implements InputFilter {
		public CharSequence filter(CharSequence src, int start, int end,
				Spanned dst, int dstart, int dend) {
			for (int i = start; i < end; i++) {

				if (!Character.isLetterOrDigit(src.charAt(i))) {
					return "";
				}
			}
			return null;
		}
	}

	/**
	 * Locks the text during setup so stale edits are not forwarded. It builds the edit box once,
	 * at screen width and a tenth of the screen height, with a white background whose corner
	 * radius is a fifth of the box height. The box starts at y = screenHeight, below the visible
	 * area, unless show_text moves it up.
	 */
	public long showKeyboard(String hint, int keyboard_input_mode) {
		Logger.info("[PLATFORM UI] showKeyboard hint: '" + hint + "' mode:"
				+ keyboard_input_mode);

		mLockText = true;

		mShowEditBoxText = false;

		View contentView = game.getCountryView();
		int screenWidth = contentView.getRootView().getWidth();
		int screenHeight = contentView.getRootView().getHeight();

		if (mEditBox == null) {
			mEditBox = new EditTextBackEvent(mActivity);
			int editBoxHeight = screenHeight / 10;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight / 10);
			lp.setMargins(0, 0, 0, 0);
			mActivity.addContentView(mEditBox, lp);
			GradientDrawable gd = new GradientDrawable();
			gd.setCornerRadius(editBoxHeight / 5);
			gd.setColor(0xFFFFFFFF); // Changes this drawable to use a
										// single color instead of a
										// gradient
			mEditBox.setBackgroundDrawable(gd);
			mEditBox.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		}
		mEditBox.setY(screenHeight);
		mEditBox.setSingleLine(true);
		mEditBox.setTextColor(android.graphics.Color.BLACK);

		mActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Only the first matching bit applies, checked in this order: mail, alfa_numeric, numeric,
		// then any. The mode 0x00A (alfa_numeric plus password) gets the alphanumeric filter, and
		// the password check below then changes its input type.
		if ((milk_keyboard_input_masks.milk_keyboard_input_mail.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_mail
				.value()) {
			Logger.info("[PLATFORM UI] showKeyboard mode: mail");
			mEditBox.setFilters(new InputFilter[] {
					new LoginFilter.UsernameFilterGeneric(),
					lengthFilter() });
			mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		else if ((milk_keyboard_input_masks.milk_keyboard_input_alfa_numeric
				.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_alfa_numeric
				.value()) {
			Logger.info("[PLATFORM UI] showKeyboard mode: alfa_numeric");
			mEditBox.setFilters(new InputFilter[] {
					new TextFilterAlfaNumeric(),
					lengthFilter() });
			mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);
		} else if ((milk_keyboard_input_masks.milk_keyboard_input_numeric
				.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_numeric
				.value()) {
			Logger.info("[PLATFORM UI] showKeyboard mode: numeric");
			mEditBox.setFilters(new InputFilter[] { new TextFilterNumeric(),
					lengthFilter() });
			mEditBox.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		else {
			Logger.info("[PLATFORM UI] showKeyboard mode: any");
			// The empty filter array also removes the length filter, so in this mode only
			// afterTextChanged enforces mMaxLen.
			mEditBox.setFilters(new InputFilter[0]);
			mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		// Checked separately from the mode bits and set last, so it replaces even the numeric
		// input type with a text password type.
		if ((milk_keyboard_input_masks.milk_keyboard_input_password.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_password
				.value()) {
			Logger.info("[PLATFORM UI] showKeyboard mode: password");
			mEditBox.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		if ((milk_keyboard_input_masks.milk_keyboard_input_show_text.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_show_text
				.value()) {
			mShowEditBoxText = true;
			Logger.info("[PLATFORM UI] showKeyboard mode: show input text");
			mEditBox.setY(screenHeight - this.getKeyboardHeight()
					- screenHeight / 10);
		}

		// setup listeners
		mEditBox.removeTextChangedListener(this);
		// Together with the removal just above, this leaves exactly one registration of this
		// watcher, however many times showKeyboard is called.
		mEditBox.addTextChangedListener(this);
		mEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done and Search both report enter, then the hide, and then hide the box.
				// Returning false lets the default IME handling continue.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {
					Logger.info("[PLATFORM UI] nativeOnSoftKeyboardHide call");
					nativeOnEditorEnterPressed(mEditorID);
					mSoftKeyboardHideCalled = true;
					nativeOnSoftKeyboardHide(mEditorID);
					if (mEditBox != null)
						mEditBox.setVisibility(View.GONE);
				}
				return false;
			}
		});
		// Back closes the keyboard without an enter event; setting the flag keeps hideKeyboard and
		// getKeyboardStatus from reporting the hide again.
		mEditBox.setOnEditTextImeBackListener(new EditTextImeBackListener() {
			@Override
			public void onImeBack(EditTextBackEvent ctrl, String text) {
				Logger.info("[PLATFORM UI] onImeBack, calling nativeOnSoftKeyboardHide");
				mSoftKeyboardHideCalled = true;
				nativeOnSoftKeyboardHide(mEditorID);
				if (mEditBox != null)
					mEditBox.setVisibility(View.GONE);
			}
		});
		mEditBox.setOnEditTextSelectionChangedListener(new EditTextSelectionChangedListener() {
			@Override
			public void onSelectionChanged(EditTextBackEvent editText,
					Editable s, int start, int end) {
				// Skips cursor updates while text is locked or over the limit; afterTextChanged
				// will report the truncated text instead.
				if (mLockText || ((mMaxLen > 0) && (nativeVisualLength(s
						.toString()) > mMaxLen))) {
					// do nothing
				} else {
					try {
						// The cursor position is the visual length of the text before the
						// selection start, the same unit that onTextChanged uses.
						CharSequence before_selection = s.subSequence(0, start);
						int cursor_pos = nativeVisualLength(before_selection
								.toString());
						nativeOnEditorTextChange(mEditorID, s.toString(),
								cursor_pos);
					} catch (Exception ex) {
						Logger.fatal("[PLATFORM UI] onSelectionChanged exception: "
								+ ex.getMessage());
					}
				}
			}
		});

		// Clears the previous call's hint, so a null or empty hint leaves the box without one.
		mEditBox.setHint(null);
		if (hint != null) {
			if (hint.length() != 0)
				mEditBox.setHint(hint);
		}

		mEditBox.setFocusableInTouchMode(true);
		mEditBox.requestFocus();
		mEditBox.setVisibility(View.VISIBLE);

		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mEditBox, InputMethodManager.SHOW_FORCED);
		}

		// Unlocked only after the listeners and filters are in place, and the hide flag is reset
		// so this session can report its own hide.
		mLockText = false;
		mSoftKeyboardHideCalled = false;

		return mEditorID;
	}

	/**
	 * Ignores editorID. It hides the keyboard through the focused view's window, or through the
	 * game view when nothing has focus. Native code hears of the hide at most once per
	 * showKeyboard, and the box is hidden even when no input manager is available.
	 */
	public void hideKeyboard(long editorID) {
		if (mEditBox != null) {
			Logger.info("[PLATFORM UI] hideKeyboard enter...");
			InputMethodManager imm = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				Logger.info("[PLATFORM UI] hideKeyboard imm: " + imm.toString());
				View activeView = mActivity.getWindow().getCurrentFocus();
				if (activeView == null)
					activeView = game.getCountryView();
				if (activeView != null) {
					Logger.info("[PLATFORM UI] hideKeyboard activeView: "
							+ activeView.toString());
					imm.hideSoftInputFromWindow(
							activeView.getApplicationWindowToken(),
							0);

					mActivity
							.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

					if (!mSoftKeyboardHideCalled) {
						mSoftKeyboardHideCalled = true;
						nativeOnSoftKeyboardHide(mEditorID);
					}
				}

			}
			mEditBox.setVisibility(View.GONE);
		}
	}

	/**
	 * OPENED needs an active input connection, a keyboard taller than 15% of the root view and no
	 * hide reported yet; on a 1920 px screen the limit is 288 px. Because getKeyboardHeight keeps
	 * the last positive height, mSoftKeyboardHideCalled is what switches the status to CLOSED
	 * after a hide.
	 */
	private PlatformUIKeyboardStatus getKeyboardStatus() {
		PlatformUIKeyboardStatus result = PlatformUIKeyboardStatus.UNKNOWN;
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (imm.isActive() && imm.isAcceptingText()) {
				int keypadHeight = getKeyboardHeight();
				View contentView = game.getCountryView();
				int screenHeight = contentView.getRootView().getHeight();
				if ((keypadHeight > screenHeight * 0.15)
						&& (mSoftKeyboardHideCalled == false)) // 0.15 ratio
																// is perhaps
																// enough to
																// determine
																// keypad height
				{
					result = PlatformUIKeyboardStatus.OPENED;
				} else {
					result = PlatformUIKeyboardStatus.CLOSED;
				}
			}
		}
		return result;

	}

	/**
	 * The keyboard height is the root height minus the bottom of the visible frame: 1920 - 1120 =
	 * 800. A result of 0 or less returns the cached value, which starts at 0.
	 */
	public int getKeyboardHeight() {
		Rect r = new Rect();
		View contentView = game.getCountryView();
		contentView.getWindowVisibleDisplayFrame(r);
		int screenHeight = contentView.getRootView().getHeight();
		int keypadHeight = screenHeight - r.bottom;
		if (keypadHeight > 0)
			mLastVisibleDecorViewHeight = keypadHeight;
		return mLastVisibleDecorViewHeight;
	}

	/**
	 * lengthFilter reads this only inside showKeyboard, so a new limit reaches the character
	 * filter at the next show, while the text watchers use it at once.
	 */
	public void setMaxLen(int maxLen) { mMaxLen = maxLen; }

	/** The edit box's length filter for mMaxLen; 0, the initial value, sets no limit. */
	private InputFilter lengthFilter() {
		return new InputFilter.LengthFilter(mMaxLen > 0 ? mMaxLen : Integer.MAX_VALUE);
	}

	/**
	 * Decodes UTF-8 under the lock so the new text is not sent back to native code. It moves the
	 * cursor to the end and releases the lock on both the success and exception paths.
	 */
	public void setTextByByteArray(byte[] textByteArray) {
		if (mEditBox != null) {
			try {
				String text = new String(textByteArray, "UTF-8");
				mLockText = true;
				mEditBox.setText(text);
				mEditBox.setSelection(mEditBox.getText().length());
				mLockText = false;
			} catch (Exception ex) {
				mLockText = false;
				Logger.fatal("[PLATFORM UI] [setTextByByteArray] exception!: "
						+ ex.getMessage());
			}
		}
	}

	/**
	 * Same as setTextByByteArray, but for text that is already a String.
	 */
	public void setText(String text) {
		if (mEditBox != null) {
			mLockText = true;
			mEditBox.setText(text);
			mEditBox.setSelection(mEditBox.getText().length());
			mLockText = false;
		}
	}

	/**
	 * Stored as 1 for true and 0 for false; returns whatever the shared-preferences helper
	 * returns.
	 */
	public boolean setSilentPushMode(boolean value) {
		return mActivity
				.getSharedPrefs()
				.setInt(Globals.APPLICATION_SETTINGS_KEY,
						Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY,
						value ? 1 : 0);
	}

	/**
	 * Available blocks times block size, as longs, so 1000 blocks of 4096 bytes give 4096000.
	 * Returns 0 on any exception.
	 */
	public long getFreeDiskSpaceInBytes(boolean in_cache) {
		long result = 0;
		try {
			StatFs stat;
			if (in_cache == true)
				stat = new StatFs(game.getAppActiveDir().getCacheDirectory());
			else
				stat = new StatFs(game.getAppActiveDir().getDocumentDirectory());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			result = availableBlocks * blockSize;
		} catch (Exception ex) {
			Logger.fatal("[PLATFORM UI] getFreeDiskSpaceInBytes exception!: "
					+ ex.getMessage());
		}
		return result;
	}

	/**
	 * Each watcher callback calls makeCurrent on the game view before doing anything else.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		game.getCountryView().makeCurrent();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		game.getCountryView().makeCurrent();
		if (!mLockText) {
			try {
				// Skips text over the limit. The cursor is the visual length up to the end of the
				// inserted run: typing "X" into "abc" at position 1 gives "aXbc", start 1, count
				// 1, so the prefix is "aX".
				if ((mMaxLen <= 0) || (nativeVisualLength(s.toString()) <= mMaxLen)) {
					CharSequence before_selection = s.subSequence(0, start + count);
					int cursor_pos = nativeVisualLength(before_selection
							.toString());
					nativeOnEditorTextChange(mEditorID, s.toString(), cursor_pos);
				}
			} catch (Exception ex) {
				Logger.fatal("[PLATFORM UI] onTextChanged exception!: "
						+ ex.getMessage());
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		game.getCountryView().makeCurrent();
		if (!mLockText) {
			try {
				// Replacing the Editable fires the watchers again with the shorter text, which is
				// now within the limit, so onTextChanged reports it on that second pass.
				if ((mMaxLen > 0) && (nativeVisualLength(s.toString()) > mMaxLen)) {
					String limited_text = nativeVisualTruncation(s.toString(),
							mMaxLen);
					s.replace(0, s.length(), limited_text);
				}
			} catch (Exception ex) {
				Logger.fatal("[PLATFORM UI] afterTextChanged exception!: "
						+ ex.getMessage());
			}
		}
	}

	/**
	 * Always false here, so head-tracking data never reaches nativeOnHeadTrackingData from this
	 * class.
	 */
	public boolean isHeadTreackingAvailable() {
		return false;
	}

	public double getInches(int widthPixels, int heightPixels, double xdpi,
			double ydpi) {
		return game.getInches(widthPixels, heightPixels, xdpi, ydpi);
	}

	public double getScale(int width, int height, double inches, int theme) {
		return game.getScale(width, height, inches, theme);
	}

	public int getTheme(int width, int height, double inches) {
		return game.getTheme(width, height, inches);
	}

	public void ShowParadigmError(String e) {
		game.ShowParadigmError(e);
	}

	/**
	 * A single OK button that cancels the dialog; nothing is returned to the caller.
	 */
	public void showAlertMessage(String caption, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(message)
				.setTitle(caption)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * UNKNOWN means no input connection was active, so nothing can be said about the keyboard.
	 */
	static enum PlatformUIKeyboardStatus {
		OPENED, CLOSED, UNKNOWN
	}

	// JNI functions
	protected native void nativeOnSoftKeyboardShown(long editorID);

	protected native void nativeOnSoftKeyboardHide(long editorID);

	protected native void nativeOnEditorEnterPressed(long editorID);

	protected native void nativeOnEditorTextChange(long editorID,
			String content, int cursorPos);

	protected native void nativeOnError();

	protected native void nativeOnVideoEnded(boolean userWatch);

	protected native String nativeGetStringsLoad(String directory);

	protected native void nativeOnHeadTrackingData(float yaw, float pitch,
			float roll);

	/**
	 * The length measure used everywhere in place of String.length(): for mMaxLen checks and for
	 * cursor positions sent to native code.
	 */
	protected native int nativeVisualLength(String s);

	/**
	 * Cuts text down to at most length units as measured by nativeVisualLength; afterTextChanged
	 * swaps its result in for over-long text.
	 */
	protected native String nativeVisualTruncation(String s, int length);

	/**
	 * Support modes for a virtual keyboard
	 */

	public enum milk_keyboard_input_masks {

		/**
		 * Bit flags that callers combine with OR. Each is tested as (value & mode) == value, so
		 * undefined (0) would match any mode, but showKeyboard never tests it.
		 */
		milk_keyboard_input_undefined(0x000), milk_keyboard_input_mail(0x001), // mail
		// authentication
		// keyboard
		// mode
		milk_keyboard_input_alfa_numeric(0x002), // alfa numeric
		milk_keyboard_input_numeric(0x004), // numeric keyboard input mode
		milk_keyboard_input_password(0x008), // converts to stars
		milk_keyboard_input_show_text(0x010); // show input text in edit box

		/** Native value */
		private int value;

		/**
		 * The bit that showKeyboard tests against the mode argument.
		 */
		public int value() {
			return value;
		}

		milk_keyboard_input_masks(int value) {
			this.value = value;
		}
	};

}
