/*
 * Reacts to screen-on, screen-off and user-present broadcasts by logging them. On screen-on or
 * user-present it also asks the attached GameMain to reinitialise its sound.
 */
package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *
 * @class ScreenBroadcastReceiver
 * @brief обработка интетов от системы, связанных с громкостью музыки
 *
 */
class ScreenBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Stays null until setGameMain is called, and until then broadcasts are only logged.
	 */
	GameMain game_main = null;

	void setGameMain ( GameMain _game_main ) {
		game_main = _game_main;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("[NOTIFICATIONS] ScreenBroadcastReceiver Receive");
		// A null intent is logged as an error and nothing else happens.
		if ( null == intent ) {
			Logger.error("[NOTIFICATIONS] ScreenBroadcastReceiver intent==null");
		} else if ( Intent.ACTION_SCREEN_ON.equals( intent.getAction() ) ) {
			Logger.info("[NOTIFICATIONS] ACTION_SCREEN_ON");
			if ( game_main != null ) {
				game_main.reinitSound();
			}
		} else if ( Intent.ACTION_SCREEN_OFF.equals( intent.getAction() ) ) {
			Logger.info("[NOTIFICATIONS] ACTION_SCREEN_OFF");
			if ( game_main != null && game_main.getSoundManager() != null ) {
			}
		} else if ( Intent.ACTION_USER_PRESENT.equals( intent.getAction() ) ) {
			Logger.info("[NOTIFICATIONS] ACTION_USER_PRESENT");
			if ( game_main != null ) {
				Logger.info("[NOTIFICATIONS] ACTION_USER_PRESENT reinitSound");
				game_main.reinitSound();
			}

		}
	}	
}
