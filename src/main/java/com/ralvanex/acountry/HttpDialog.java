package com.ralvanex.acountry;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Web dialogs of the game.
 */
public class HttpDialog
{
	/**
	 * Shows the provider's error page (HTML) in a dialog; params are logged with it. Returns
	 * false when there is nothing to show.
	 */
	public static boolean showProviderError(Activity context, String errorMsg, HashMap<String, String> params)
	{
		if (errorMsg == null || errorMsg.length() == 0)
			return false;

		for (Map.Entry<String, String> p : params.entrySet())
			Logger.info("[HttpDialog] provider error param " + p.getKey() + "=" + p.getValue());

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		WebView view = new WebView(context);
		view.loadData(errorMsg, "text/html", null);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
		return true;
	}
}
