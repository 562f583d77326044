/*
 * Launcher activity: names the app from GameConfig and its string resource, shows help and support
 * text in WebViewActivity, and gives the game first say over the Back key.
 */
package com.ralvanex.west3d;

import android.content.Intent;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.WebViewActivity;

import java.util.HashMap;

/**
 * The game's launcher activity.
 */
public class West3D extends ACountry
{
	@Override
	public String getApplicationName()
	{
		return GameConfig.getPackageName();
	}

	@Override
	public String getLocalizeApplicationName()
	{
		return getString(R.string.app_name);
	}

	@Override
	public boolean openHtmlHelpWindow(final String errorMsg, HashMap<String, String> params)
	{
		// params are not used; both windows show only the message.
		return openHtmlWindow(errorMsg);
	}

	@Override
	public boolean openHtmlSupportWindow(String errorMsg)
	{
		return openHtmlWindow(errorMsg);
	}

	private boolean openHtmlWindow(String html)
	{
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra(WebViewActivity.DATA_ID, html);
		startActivity(intent);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// The system's default Back runs only when the game's handler returns false.
		if (!onBackButtonPressed())
			super.onBackPressed();
	}
}
