/*
 * Bridges native game code and Android services. Native code calls the public methods to show and
 * hide a soft-keyboard edit box, open video players and HTML windows, read device identifiers,
 * query network, disk and clock, and drive the advertising manager. The class reports back through
 * its native methods when keyboard, text, head-tracking and video events happen. Keyboard handling
 * shares mSoftKeyboardHideCalled, mShowEditBoxText and mLockText across showKeyboard,
 * hideKeyboard, onGlobalLayout and the edit box listeners. init must run after construction
 * because it creates the reachability manager and head tracking. The advertising id is fetched on
 * a background thread behind synchronized accessors.
 */
package com.ralvanex.acountry;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import com.amazon.headtracking.HeadTrackingEvent;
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
 * The implemented interfaces make one instance the listener for edit box text changes,
 * head-tracking samples, video player callbacks and layout passes, so all of them share the fields
 * below.
 */
public class PlatformUI implements TextWatcher, AmazonHeadTracking.IReceiveHeadTrackingDataListener, IVideoCallbacks, ViewTreeObserver.OnGlobalLayoutListener {

   /**
    * True while showKeyboard or setText change the edit box, so that afterTextChanged does not
    * forward those changes to native code.
    */
   private boolean mLockText = false;
   /**
    * The single editor id: showKeyboard returns it and every native keyboard callback receives it
    * (onGlobalLayout passes the same value 1 as a literal).
    */
   static final long mEditorID = 1;
   private ACountry mActivity;
   /**
    * Zero means no limit. lengthFilter and the truncation in afterTextChanged both read it.
    */
   private int mMaxLen;
   /**
    * Created on the first showKeyboard call and reused afterwards. Hiding sets it to GONE and
    * never removes it from the content view.
    */
   private EditTextBackEvent mEditBox;
   /**
    * At most one player view exists at a time. Non-null means a view is attached to the activity
    * content and must be removed through closeVideoPlayer.
    */
   private VideoPlayerView mVideo;
   /**
    * Stays empty until the background request stores an id. Read and written only through the
    * synchronized accessors below.
    */
   private String mAdvertisingId     = "";
   private boolean       mIsPendingGetAdvertisingId = false;
   private Advertising advertising   = null;
   private Reachability reachabilityManager;
   private GameMain game             = null;
   private AmazonHeadTracking headTracking = null;
   /**
    * Set once a hide has been reported to native code (enter, back key or hideKeyboard) and
    * cleared by showKeyboard. While it is true, getKeyboardStatus reports CLOSED.
    */
   private boolean mSoftKeyboardHideCalled = false;
   /**
    * Last positive keyboard height measured. getKeyboardHeight returns it when the current
    * measurement is zero or negative.
    */
   private int mLastVisibleDecorViewHeight = 0;
   /**
    * Set by the show_text mode bit. onGlobalLayout then keeps the edit box just above the
    * keyboard.
    */
   private boolean mShowEditBoxText         = false;

   /**
    * Each keyboard callback takes the editor id, which is always mEditorID in this class.
    */
   private native void nativeOnSoftKeyboardHide( long editID );
   private native void nativeOnSoftKeyboardShown(long editID );
   private native void nativeOnEditorEnterPressed( long editID );
   private native void nativeOnEditorTextChange( long editID, String text );
   private native void nativeOnHeadTrackingData(float x, float y, float z);
   private native void nativeOnVideoEnded(boolean close);

   /**
    * UNKNOWN means the input method service is missing or not both active and accepting text.
    * onGlobalLayout reports nothing in that case.
    */
   enum PlatformUIKeyboardStatus
   {
      OPENED,
      CLOSED,
      UNKNOWN
   };

   /**
    * Only stores references. init must be called before the methods that use reachability or head
    * tracking.
    */
   public PlatformUI(ACountry context, GameMain game_) {
      mActivity = context;
      game = game_;
      mMaxLen = 0;
   }

   /**
    * Creates the reachability manager first, then starts the advertising id fetch, then sets up
    * head tracking with this object as its listener.
    */
   public void init() {
      reachabilityManager = new Reachability(mActivity);
      // The returned value is discarded. The call only starts the background fetch while no id is
      // stored yet.
      getAdvertisingId();
      headTracking = new AmazonHeadTracking();
      headTracking.init(mActivity);
      headTracking.setReceiveDataListener(this);
   }

   @Override
   public void onReceiveHeadTrackingData(HeadTrackingEvent event) {
      // Millimetre coordinates pass to native code unchanged.
      nativeOnHeadTrackingData(event.x_mm, event.y_mm, event.z_mm);
   }

   boolean openHtmlHelpWindow(String params, HashMap<String, String> data) {
      return mActivity.openHtmlHelpWindow(params, data);
   }

   /**
    * Removes the player only when close is true. Native code receives true in both cases, while
    * onVideoClosed passes false.
    */
   public void onVideoEnded(boolean close) {
      if(close) {
         closeVideoPlayer();
         Logger.info("[platform] onVideoEnded close: " + close);
      }
      nativeOnVideoEnded(true);
   }

   public void onVideoClosed() {
      // Reports only when a player was actually removed. Calls with no open player, such as from
      // onPause, send nothing.
      if(closeVideoPlayer()) {
         nativeOnVideoEnded(false);         
      }
   }

   public void setVideoCloseAtEnd(boolean value) {
      if(mVideo != null) {
         Logger.info("[platform] setVideoCloseAtEnd: "+value);
         mVideo.setCloseAtEnd(value);
      }      
   }

   /**
    * Restores music volume before detaching the view. The parent cast relies on the view having
    * been added with addContentView by one of the open methods. Returns false when no player is
    * open.
    */
   public boolean closeVideoPlayer() {
      boolean result = false;
      if(mVideo != null) {
         game.getSoundManager().restoreMusicVolume();         
         ((ViewGroup)mVideo.getParent()).removeView(mVideo);
         mVideo = null;
         result = true;
      }
      return result;
   }

   /**
    * Does nothing when any player is already open, yet still returns true. The new view fills the
    * activity content.
    */
   boolean openVideoPlayerDlg(String fileName) {

      if(mVideo == null) {
         mVideo = new CinemaVideoView(mActivity, fileName, this);
         RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
         mActivity.addContentView(mVideo, lparams);         
      }
      return true;
   }

   /**
    * Uses VideoPlayerView instead of CinemaVideoView. Both share mVideo, so opening one while the
    * other is shown has no effect.
    */
   boolean openPreloaderVideoDlg(String fileName) {

      if(mVideo == null) {
         Logger.info("[platform] openPreloaderVideoDlg: " + fileName);
         mVideo = new VideoPlayerView(mActivity, fileName, this);
         RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
         mActivity.addContentView(mVideo, lparams);         
      }
      return true;
   }

   boolean openHtmlSupportWindow(String data) {
      return mActivity.openHtmlSupportWindow(data);
   }

   boolean openHtmlProviderErrorWindow(String data) {
      return mActivity.openHtmlProviderErrorWindow(data);
   }

   /**
    * Relies on init having created the reachability manager.
    */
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
    * Normalises a device identifier: null and the listed placeholder values become the empty
    * string. Callers therefore never receive null from the identifier getters that use it.
    */
   protected String convertValidUD(String UD) {
      if (UD == null) {
         UD = "";
      } else if (UD.equals("000000000000000") ||  UD.equals("0") || UD.equals("unknown")) {
         UD = "";
      }
      return UD;
   }

   /**
    * Formats the current time in the default time zone and parses the digits, so 21:05 gives "21"
    * and returns 21.
    */
   public int getLocalHour() {
      Date nowLocalTime = new Date();
      // Pattern "H" yields hours 0 to 23.
      SimpleDateFormat sdf = new SimpleDateFormat("H");
      String formattedTime = sdf.format(nowLocalTime);
      Logger.error("debug formattedTime: " + formattedTime);
      return Integer.parseInt(formattedTime);
   }

   /**
    * Pattern "m" has no zero padding, so 21:05 formats as "5" and returns 5, in the range 0 to 59.
    */
   public int getLocalMinute() {
      Date nowLocalTime = new Date();
      SimpleDateFormat sdf = new SimpleDateFormat("m");
      String formattedTime = sdf.format(nowLocalTime);
      Logger.error("debug formattedTime: " + formattedTime);
      return Integer.parseInt(formattedTime);
   }

   /**
    * Without the READ_PHONE_STATE permission the result is empty. A null device id or an exception
    * also ends as empty through convertValidUD.
    */
   public String getAndroidIMEI() {
      String imei = "";
      if (mActivity.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
         try {
            TelephonyManager telephonyManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
               imei = telephonyManager.getDeviceId();
               if(imei != null) {
                  Logger.verbose("[platform] androidIMEI: '" + imei + "'");
               }
            }
         } catch(Exception e) {
            Logger.error("[platform] androidIMEI error: " + e);
         }
      }
      return convertValidUD(imei);
   }


   /**
    * Any exception is logged and leaves the empty string, which convertValidUD returns.
    */
   public String getAndroidID() {
      String androidId = "";

           try {
              androidId = Settings.System.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
              Logger.verbose("[platform] androidID: '" + androidId + "'");
           } catch(Exception e) {
              Logger.error("[platform] androidID error: " + e);
           }

      return convertValidUD(androidId);
   }

   /**
    * Reads the static Build.SERIAL field by reflection, only on GINGERBREAD or later. On older
    * systems the result is empty.
    */
   public String getAndroidSerial() {
      String dev_id = "";

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
         try {
            Class<?> c = Class.forName("android.os.Build");
            Field serial = c.getDeclaredField("SERIAL");
            if(serial!=null) {
               if(!serial.isAccessible()) {
                  serial.setAccessible(true);
               }
               // A null field value throws inside the try block and is logged, leaving dev_id
               // empty.
               dev_id = serial.get(android.os.Build.class).toString();
               Logger.verbose("[platform] androidSerial: '" + dev_id + "'");
            }
         }
         catch (Exception e) {
            Logger.error("[platform] androidSerial error: " + e);
         }
      }

      return convertValidUD(dev_id);
   }

   /**
    * Removes colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A missing service, connection
    * info or address gives an empty string. The result does not pass through convertValidUD.
    */
   public String getMacAddressForWifi() {
      String mac = "";
      try {
         WifiManager wifiMan = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
         if (wifiMan == null) {
            mac = "";
         } else {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            if (wifiInf == null) {
               mac = "";
            } else {
               mac = wifiInf.getMacAddress() ;
               if (mac == null) {
                  mac = "";
               } else {
                  mac = mac.replaceAll(":", "");
               }
            }
         }
      } catch (Exception e) {
         Logger.error("[platform] getMacAddressForWifi error: " + e);
      }
      return mac;
   }

   /**
    * Synchronized on this, the same lock that guards mAdvertisingId, because the fetch thread and
    * callers of getAdvertisingId both use it.
    */
   private synchronized void set_isPending_GetAdvertisingId(boolean pIsPendingGetAdvertisingId) {
      mIsPendingGetAdvertisingId = pIsPendingGetAdvertisingId;
   }

   private synchronized boolean get_isPending_GetAdvertisingId() {
      return mIsPendingGetAdvertisingId;
   }

   /**
    * Starts a fetch thread only when no request is marked pending.
    */
   private void requestAdvertisingId() {
      if( !get_isPending_GetAdvertisingId() ) {
         Thread th = new Thread(new Runnable() {
            public void run() {
               // The flag is raised inside the new thread, so it marks the request pending only
               // once the thread runs.
               set_isPending_GetAdvertisingId(true);
               try {
                  // This is a blocking lookup, which is why it runs off the calling thread. On an
                  // exception the stored id stays empty, so a later getAdvertisingId starts
                  // another request.
                  AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                  setAdvertisingId_value(adInfo.getId());
               }
               catch( Exception e ) {
                  Logger.error( "[platform] can't retrieve android advertising_id: " + e.getMessage() );
               }
               Logger.info( "[platform] android advertising_id: " + getAdvertisingId_value() );
               // Cleared after both success and failure, so later calls can retry.
               set_isPending_GetAdvertisingId(false);
            }
         });
         th.start();
      }
   }

   private synchronized void setAdvertisingId_value(String pAdvertisingId) {
      mAdvertisingId = pAdvertisingId;
   }

   private synchronized String getAdvertisingId_value() {
      return mAdvertisingId;
   }

   private synchronized boolean isEmpty_AdvertisingId_value() {
      return (mAdvertisingId.length() == 0);
   }

   /**
    * Non-blocking. The first call returns empty and starts the fetch; once the thread has stored a
    * non-empty id, later calls return it. Before GINGERBREAD the result is always empty.
    */
   public String getAdvertisingId() {
	   String result = "";
	   if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
	     Logger.error(String.format( "[platform] android.os.Build.VERSION.SDK_INT(%s) < GINGERBREAD(%s), advertising id not available.",
                          android.os.Build.VERSION.SDK_INT
                        , android.os.Build.VERSION_CODES.GINGERBREAD ));
	   } else if(isEmpty_AdvertisingId_value()) {
         Logger.info( "[platform] request advertising_id..." );
         requestAdvertisingId();
      }
      else {
         result = getAdvertisingId_value();
      }
      return result;
   }

   /**
    * Limits the installer package name to 32 characters; a 40-character name keeps its first 32. A
    * null name from the package manager is returned as null, not empty.
    */
   public String getAppStoreName() {
      String installerPackageName = "";
      try {
         installerPackageName = mActivity.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
         if( installerPackageName != null ) {
            final int maxLen = 32;
            if( installerPackageName.length() > maxLen ) {
               installerPackageName = installerPackageName.substring(0, maxLen);
            }
         }
      }
      catch( Exception e ) {
         Logger.error( "[platform] getAppStoreName exception: " + e.toString() );
      }
      return installerPackageName;
   }

   /**
    * Returns false only for null. Any other URL returns true, even when parsing or the SDK calls
    * throw. A non-empty ADXID query parameter logs an AdX deep-link event, and the parsed URI is
    * passed to Adjust.
    */
   public boolean handleOpenUrl(String strUrl) {
      boolean result = false;
      if( strUrl == null ) {
         result = false;
      }
      else {
         try {
            Uri data = Uri.parse(strUrl);
            String adxid = data.getQueryParameter("ADXID");
            if(adxid != null && adxid.length() > 0) {
               AdXConnect.getAdXConnectEventInstance(mActivity.getApplicationContext(), "DeepLinkLaunch", adxid, "");
               Logger.info("[platform] ADX DeepLinkLaunch adxid: " + adxid);
            }
            Adjust.appWillOpenUrl(data);
         }
         catch( Exception ex ) {
            Logger.error( "[PlatformUI] handleOpenUrl exception: " + ex.toString() );
         }
         result = true;
      }
      return result;
   }

   /**
    * Returns true for any non-null URL, even when starting the viewer activity throws and only a
    * log entry is written.
    */
   public boolean openUrl(String strUrl) {
      boolean result = false;
      if( strUrl == null ) {
         result = false;
      }
      else {
         try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( strUrl ) );
            mActivity.startActivity(i);
            Logger.info( "[platform] openUrl: " + strUrl );
         }
         catch( Exception ex ) {
            Logger.error( "[PlatformUI] openUrl exception: " + ex.toString() );
         }
         result = true;
      }
      return result;
   }

   /**
    * Joins the stored referral pairs as key=value separated by semicolons, so {a=1, b=2} can give
    * "a=1;b=2", in the map's iteration order.
    */
   public String getInstallReferrer() {
      String result = "";      
      Logger.info("[platform] getInstallReferrer");

      Map<String, String> installReferrer = InstallReceiver.retrieveReferralParams(mActivity);
      if (installReferrer != null && !installReferrer.isEmpty()) {
         for (Map.Entry<String, String> entry : installReferrer.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (result.length() != 0) {
               result += (";" + key + "=" + value);
            } else {
               result += (key + "=" + value);
            }
         }
         // The stored parameters are cleared after reading, so a second call returns an empty
         // string.
         InstallReceiver.clearReferralParams(mActivity);
         Logger.info("[platform] refferer cleared");
      } else {
         Logger.error("[platform] installReferrer is empty");
      }
      Logger.info("[platform] getInstallReferrer result [" + result + "]");
      return result;
   }

   public void blockDeviceSleep(boolean lockCamera) {
   }

   /**
    * Creates the manager on the first call only. start(sv) runs on every call.
    */
   public void startADSMgr(long sv) {
      if(advertising == null) {
         advertising = new Advertising(mActivity, game);
      }
      advertising.start(sv);
   }

   /**
    * Returns false when startADSMgr has not run yet, or when the action throws.
    */
   public boolean doADSAction(String pid, String action, HashMap<String, String> pars) {
      boolean result = false;
      if(advertising != null) {
         try {
            result = advertising.doAction(pid, action, pars);
         } catch(Exception e) {
            Logger.error("[platform] doADSAction exception: " + e.toString());
         }
      }
      return result;
   }

   /**
    * Lifecycle forwarding reaches the manager only after startADSMgr has created it.
    */
   public void onStart() {
      if(advertising != null) {
         advertising.onStart(1);
      }
   }

   public void onStop() {
      if(advertising != null) {
         advertising.onStop();
      }
   }

   /**
    * Closes an open keyboard before pausing, then pauses head tracking and advertising.
    */
   public void onPause() {

      PlatformUIKeyboardStatus v_keyboard_status = getKeyboardStatus();
      if(v_keyboard_status == PlatformUIKeyboardStatus.OPENED) {
         InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
         if(imm != null) {
            imm.toggleSoftInput(1, 0);
         }
      }

      if(headTracking != null) {
         headTracking.onPause();
      }

      if(advertising != null) {
         advertising.onPause();
      }

      // Removes any open player and, if one was removed, reports it to native code with false.
      onVideoClosed();
   }

   public void onResume() {
      if(headTracking != null) {
         headTracking.onResume();
      }
      if(advertising != null) {
         advertising.onResume();
      }
   }

   /**
    * Drops the manager, so a later startADSMgr builds a new one.
    */
   public void destroy() {
      if(advertising != null) {
         advertising.onDestroy();
         advertising = null;
      }
   }

   /**
    * Runs on every layout pass and reports the current state each time, so native code can receive
    * repeated shown or hidden calls for an unchanged keyboard.
    */
   public void onGlobalLayout() {
      PlatformUIKeyboardStatus v_keyboard_status = getKeyboardStatus();
      if(v_keyboard_status != PlatformUIKeyboardStatus.UNKNOWN) {         
         if(v_keyboard_status == PlatformUIKeyboardStatus.OPENED) {
            Logger.info("[PLATFORM UI] keyboard shown, height=" + getKeyboardHeight());
            nativeOnSoftKeyboardShown(1);
            if(mShowEditBoxText && mEditBox != null) {
               Logger.info("[PLATFORM UI]  shown edit box");
               final View contentView = game.getCountryView(); 
               final int screenHeight = contentView.getRootView().getHeight();
               // Places the edit box one box height above the keyboard. On a 1920 px root with an
               // 800 px keyboard, y = 1920 - 800 - 192 = 928.
               mEditBox.setY(screenHeight - getKeyboardHeight() - (screenHeight/10));
            }
         }
         else if(v_keyboard_status == PlatformUIKeyboardStatus.CLOSED) {
            nativeOnSoftKeyboardHide(1);
            Logger.info("[PLATFORM UI] keyboard closed ");
         }
      }
   }

   /**
    * Bit flags that callers OR together into keyboard_input_mode; 24, for example, means password
    * plus show_text.
    */
   public enum milk_keyboard_input_masks
   {
      milk_keyboard_input_undefined(0),
      milk_keyboard_input_mail(1),
      milk_keyboard_input_alfa_numeric(2),
      milk_keyboard_input_numeric(4),
      milk_keyboard_input_password(8),
      milk_keyboard_input_show_text(16);
      private int value;
      public int value() {
         return value;
      }
      milk_keyboard_input_masks(int value) {
         this.value = value;
      }
   }

   /**
    * Configures the shared edit box for the requested mode, shows the soft keyboard for it and
    * returns mEditorID. mLockText is held for the whole setup so that no text event raised here
    * reaches native code.
    */
   public long showKeyboard(String hint, int keyboard_input_mode) {
      Logger.info("[PLATFORM UI] showKeyboard" + (" hint: '"+hint+"' mode:"+keyboard_input_mode));

      mLockText = true;
      mShowEditBoxText = false;

      // get screen dimensions
      final View contentView = game.getCountryView(); 
      final int screenWidth = contentView.getRootView().getWidth();
      final int screenHeight = contentView.getRootView().getHeight();

      // On the first call, builds a full-width box one tenth of the root height with rounded white
      // corners. On a 1080x1920 root that is 1080x192 with a corner radius of 192/5 = 38.
      if (mEditBox == null) {
         mEditBox = new EditTextBackEvent(mActivity);
         final int editBoxHeight = screenHeight/10;
         final int editBoxWidth = screenWidth;
         RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(editBoxWidth, editBoxHeight);
         lp.setMargins(0, 0, 0, 0);

         mActivity.addContentView(mEditBox, lp);

         GradientDrawable gd = new GradientDrawable();
         gd.setCornerRadius(editBoxHeight/5);
         gd.setColor(Color.WHITE);
         mEditBox.setBackgroundDrawable(gd);

         // Stops the input method from taking over the whole screen in landscape, so the game view
         // stays visible.
         mEditBox.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
      }
      // Starts at the root's bottom edge, out of sight, unless the show_text bit moves it below.
      mEditBox.setY(screenHeight);
      mEditBox.setSingleLine(true);
      mEditBox.setTextColor(Color.BLACK);

		// resize the window for the keyboard and show it
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

      // Mail is tested first, then alfa_numeric, then numeric, so only the first matching bit
      // picks the filters. Mode 6 therefore uses the alphanumeric filter, and modes 0, 8 or 16
      // alone fall to "any".
      if ((milk_keyboard_input_masks.milk_keyboard_input_mail.value() & keyboard_input_mode ) == milk_keyboard_input_masks.milk_keyboard_input_mail.value())
      {
         Logger.info("[PLATFORM UI] showKeyboard mode: mail");
         // The length filter takes mMaxLen as it is now.
         mEditBox.setFilters(new InputFilter[] { new LoginFilter.UsernameFilterGeneric(), lengthFilter() });
         mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);
      }
      else
         if ((milk_keyboard_input_masks.milk_keyboard_input_alfa_numeric.value() & keyboard_input_mode ) == milk_keyboard_input_masks.milk_keyboard_input_alfa_numeric.value())
         {
            Logger.info( "[PLATFORM UI] showKeyboard mode: alfa_numeric" );

            // Returning "" drops the whole inserted chunk when any character is not a letter or
            // digit; null keeps the chunk as typed. Pasting "ab-1" inserts nothing.
            class TextFilterAlfaNumeric implements InputFilter
            {
               public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                  for (int i = start; i < end; i++) {
                     if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                     }
                  }
                  return null;
               }
            };

            mEditBox.setFilters(new InputFilter[] { new TextFilterAlfaNumeric(), lengthFilter() });
            mEditBox.setInputType( InputType.TYPE_CLASS_TEXT );
         }
         else
            if ((milk_keyboard_input_masks.milk_keyboard_input_numeric.value() & keyboard_input_mode ) == milk_keyboard_input_masks.milk_keyboard_input_numeric.value())
            {
               Logger.info( "[PLATFORM UI] showKeyboard mode: numeric" );

               // Same rule for digits only: typing "12" passes, while pasting "1a" inserts
               // nothing.
               class TextFilterNumeric implements InputFilter
               {
                  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                     for (int i = start; i < end; i++) {
                        if (!Character.isDigit(source.charAt(i))) {
                           return "";
                        }
                     }
                     return null;
                  }
               };

               mEditBox.setFilters(new InputFilter[] { new TextFilterNumeric(), lengthFilter() });
               mEditBox.setInputType( InputType.TYPE_CLASS_NUMBER );
            }
            else
            {
               Logger.info( "[PLATFORM UI] showKeyboard mode: any" );
               mEditBox.setFilters(new InputFilter[] { lengthFilter() });
               mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);
            }

      // password
      if ((milk_keyboard_input_masks.milk_keyboard_input_password.value() & keyboard_input_mode ) == milk_keyboard_input_masks.milk_keyboard_input_password.value())
      {
         Logger.info( "[PLATFORM UI] showKeyboard mode: password" );
         mEditBox.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
      }

      // show the edit box above the keyboard
      if ((milk_keyboard_input_masks.milk_keyboard_input_show_text.value() & keyboard_input_mode ) == milk_keyboard_input_masks.milk_keyboard_input_show_text.value())
      {
         mShowEditBoxText = true;
         Logger.info( "[PLATFORM UI] showKeyboard mode: show input text" );
         mEditBox.setY(screenHeight - getKeyboardHeight() - (screenHeight/10));
      }

      // Removing before adding keeps a single registration of this watcher across repeated
      // showKeyboard calls.
      mEditBox.removeTextChangedListener(this);
      mEditBox.addTextChangedListener(this);

      // search or done action closes the keyboard
      mEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
         public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
         {
            // Reports enter, then the hide, and sets the flag so that hideKeyboard does not report
            // the hide again and getKeyboardStatus reads CLOSED. Returning false leaves the
            // default action handling in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE)
            {
               Logger.info( "[PLATFORM UI] nativeOnSoftKeyboardHide call" );
               nativeOnEditorEnterPressed( mEditorID );
               mSoftKeyboardHideCalled = true;
               nativeOnSoftKeyboardHide( mEditorID );

               if(mEditBox != null)
               {
                  mEditBox.setVisibility(View.GONE);
               }
            }
            return false;
         }
      });

      // The back key reports only the hide, with no enter event, and hides the box the same way.
      mEditBox.setOnEditTextImeBackListener(new EditTextImeBackListener()
      {
         @Override
         public void onImeBack(EditTextBackEvent ctrl, String text)
         {
            Logger.info( "[PLATFORM UI] onImeBack, calling nativeOnSoftKeyboardHide" );
            mSoftKeyboardHideCalled = true;
            nativeOnSoftKeyboardHide( mEditorID );
            
            if(mEditBox != null)
            {
               mEditBox.setVisibility(View.GONE);
            }
         }
      });

      // hint
      mEditBox.setHint(null);
      
      if( hint != null ) {
         if( hint.length() != 0 ) {
            mEditBox.setHint(hint);
         }
      }
      
      // The box must be focused and visible before showSoftInput, since the input method attaches
      // to the focused view.
      mEditBox.setFocusableInTouchMode(true);
      mEditBox.requestFocus();
      mEditBox.setVisibility(View.VISIBLE);

      InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
         imm.showSoftInput(mEditBox, InputMethodManager.SHOW_FORCED);

      // Releasing the lock lets user typing reach native code. Clearing the flag lets
      // getKeyboardStatus report OPENED again.
      mLockText = false;
      mSoftKeyboardHideCalled = false;
      return mEditorID;
   }

   /**
    * The editorID argument is not read. Does nothing before the first showKeyboard. The native
    * hide is reported only when a focused view exists and no hide was already reported.
    */
   public void hideKeyboard(long editorID) {

      if(mEditBox != null)
      {
         Logger.info( "[PLATFORM UI] hideKeyboard enter..." );

         InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
         
         if (imm != null)
         {
            Logger.info( "[PLATFORM UI] hideKeyboard imm: " + imm.toString() );
            View activeView = mActivity.getWindow().getCurrentFocus();

            if (activeView != null)
            {
               Logger.info( "[PLATFORM UI] hideKeyboard activeView: " + activeView.toString() );
               imm.hideSoftInputFromWindow(activeView.getApplicationWindowToken(), 0);
               
               // replace the soft input mode set in showKeyboard
               mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
               if(!mSoftKeyboardHideCalled) {
                  mSoftKeyboardHideCalled = true;
                  nativeOnSoftKeyboardHide( mEditorID );
               }
            }
         }

         mEditBox.setVisibility(View.GONE);
      }
   }

   /**
    * Treats the keyboard as open when its measured height exceeds 15% of the root height and no
    * hide has been reported. On a 1920 px root the threshold is 288, so an 800 px keyboard reads
    * OPENED.
    */
   private PlatformUIKeyboardStatus getKeyboardStatus()
   {
      PlatformUIKeyboardStatus result = PlatformUIKeyboardStatus.UNKNOWN;

      InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

      if (imm != null)
      {
         if (imm.isActive() && imm.isAcceptingText())
         {
            int keypadHeight = getKeyboardHeight();
            final View contentView = game.getCountryView(); 
            final int screenHeight = contentView.getRootView().getHeight();

            // getKeyboardHeight keeps returning the last positive height after the visible frame
            // grows back, so in that case it is the hide flag or an inactive input method that
            // yields CLOSED.
            if (keypadHeight > screenHeight * 0.15 && !mSoftKeyboardHideCalled)
               result = PlatformUIKeyboardStatus.OPENED;
            else
               result = PlatformUIKeyboardStatus.CLOSED;
         }
      }

      return result;
   }

   /**
    * Keyboard height is the root height minus the bottom of the visible frame. A 1920 px root with
    * a frame bottom of 1120 gives 800, which is stored and returned.
    */
   public int getKeyboardHeight()
   {
      Rect r = new Rect();

      final View contentView = game.getCountryView(); 
      contentView.getWindowVisibleDisplayFrame(r);
      int screenHeight = contentView.getRootView().getHeight();
      int keypadHeight = screenHeight - r.bottom;

      // A bottom at or below the root height gives zero or less, so the previous positive height
      // is returned; it is 0 before any keyboard was seen.
      if (keypadHeight > 0)
         mLastVisibleDecorViewHeight = keypadHeight;

    return mLastVisibleDecorViewHeight;
   }

   /**
    * Filters pick up the new value at the next showKeyboard. The truncation in afterTextChanged
    * uses it at once.
    */
   public void setMaxLen( int maxLen ) {
      mMaxLen = maxLen;
   }

   /** The edit box's length filter for mMaxLen; 0, the initial value, sets no limit. */
   private InputFilter lengthFilter() {
      return new InputFilter.LengthFilter(mMaxLen > 0 ? mMaxLen : Integer.MAX_VALUE);
   }

   /**
    * Holds the lock so the replaced text is not echoed back to native code, and puts the cursor at
    * the end. Does nothing before the first showKeyboard.
    */
   public void setText( String text ) {
      if(mEditBox != null)
      {
         mLockText = true;
         mEditBox.setText( text );
         mEditBox.setSelection( mEditBox.getText().length() );
         mLockText = false;
      }
   }

   /**
    * Stores 1 or 0 under the application settings keys and returns what setInt reports.
    */
   public boolean setSilentPushMode(boolean silent_push_mode) {
      return mActivity.getSharedPrefs().setInt(Globals.APPLICATION_SETTINGS_KEY,
              Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY, silent_push_mode ? 1 : 0);
   }

   /**
    * Get free disk space
    * @param internal when true return space in the cache directory, otherwise in the document directory
    * @return free disk space
    */
   @SuppressWarnings("deprecation")
   public long getFreeDiskSpaceInBytes(boolean internal) {
     // Free space is available blocks times block size, both long, so 1000 blocks of 4096 bytes
     // gives 4096000. Any exception leaves 0.
     long result = 0;
     try {
        StatFs stat;
        if( internal ) {
           stat = new StatFs(game.getAppActiveDir().getCacheDirectory());
        }
        else {
           stat = new StatFs(game.getAppActiveDir().getDocumentDirectory());
        }
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        result = availableBlocks * blockSize;
     }
     catch(Exception e) {
        Logger.fatal("[PLATFORM UI] getFreeDiskSpaceInBytes exception!: " + e.getMessage());
     }
     return result;
   }

   @Override
   public void afterTextChanged(Editable s) {
      // Runs for every change, including locked ones, before deciding whether to forward text.
      game.getCountryView().makeCurrent();

      if( !mLockText )
      {
         String text = s.toString();

         // Truncates again at the current limit, so with mMaxLen 5 the text "abcdefg" is sent as
         // "abcde".
         if (mMaxLen > 0 && text.length() > mMaxLen) {
            text = text.substring(0, mMaxLen);
         }
         nativeOnEditorTextChange( mEditorID, text );
      }
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // Same call as in afterTextChanged, made before each change.
      game.getCountryView().makeCurrent();
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   /**
    * False before init has created head tracking.
    */
   public boolean isHeadTreackingAvailable() {
      return (headTracking != null) ? headTracking.isAvailable() : false;
   }

   /**
    * The screen metric queries below return GameMain's results unchanged.
    */
   public double getInches(int widthPixels, int heightPixels, double xdpi, double ydpi) {
      return game.getInches(widthPixels, heightPixels, xdpi, ydpi);
   }

   public double getScale(int width, int height, double screenInches, int theme) {
      return game.getScale(width, height, screenInches, theme);
   }

   public int getTheme(int width, int height, double screenInches) {
      return game.getTheme(width, height, screenInches);
   }

   public void ShowParadigmError(String e) {
      game.ShowParadigmError(e);
   }
   
   public void showAlertMessage(String caption, String text) {
      // A single OK button cancels the dialog. Nothing is reported back to the caller.
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setMessage(text)
             .setTitle(caption)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                        }
                     });               
      AlertDialog dialog = builder.create();
      dialog.show();
   }
}
