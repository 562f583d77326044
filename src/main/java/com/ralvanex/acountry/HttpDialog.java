/*
 * Shows web pages in dialogs. The login dialog loads a URL in a WebView and watches for a page at
 * the redirect_uri named in that URL's query. When that page comes, parseUrl collects its
 * parameters, finish closes the dialog and sets mDone, and the listener hears one outcome. mDone
 * stops later page callbacks from reporting again. showProviderError is separate and shows a
 * provider's HTML error in a plain dialog.
 */
package com.ralvanex.acountry;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Web dialogs of the game. The login dialog shows a social network's authorization page and
 * reports the parameters of the redirect that ends it (the redirect_uri of the page's URL): the
 * query and fragment parameters, and the whole URL as "URL".
 */
public class HttpDialog extends Dialog
{
	public interface HttpDialogListener
	{
		void onComplete(Bundle values);
		void onError(String error);
		void onCancel();
		void onSocNetworkError(String error);
	}

	private final String mUrl;
	private final String mRedirectUri;
	private final HttpDialogListener mListener;
	private final int mNetwork;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private boolean mDone = false;

	/**
	 * network is the social network's type (NetworkTypes); useDevServer is logged with it.
	 */
	public HttpDialog(Activity context, String url, HttpDialogListener listener, int network, boolean useDevServer)
	{
		super(context);
		mUrl = url;
		// This is null when the URL has no redirect_uri, and then no page ends the dialog.
		mRedirectUri = Uri.parse(url).getQueryParameter("redirect_uri");
		mListener = listener;
		mNetwork = network;
		Logger.info("[HttpDialog] network " + network + (useDevServer ? " (dev)" : "") + " url: " + url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		// A cancel, such as the back key, closes the spinner and dialog before the listener hears
		// onCancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				finish();
				mListener.onCancel();
			}
		});

		mWebView = new WebView(getContext());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new LoginWebViewClient());
		mWebView.loadUrl(mUrl);
		setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void DismissProgressDlg()
	{
		if (mSpinner != null && mSpinner.isShowing())
			mSpinner.dismiss();
	}

	/**
	 * mDone is set before dismissing, so page callbacks arriving afterwards do nothing.
	 */
	private void finish()
	{
		mDone = true;
		DismissProgressDlg();
		if (isShowing())
			dismiss();
	}

	/**
	 * The query and fragment parameters of a URL, e.g. "...#access_token=T&user_id=42".
	 */
	static Bundle parseUrl(String url)
	{
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url);
		for (String part : new String[] {uri.getEncodedQuery(), uri.getEncodedFragment()}) {
			if (part == null)
				continue;
			for (String pair : part.split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs without '=' or with an empty name. Fragment pairs come after
				// query pairs, so a repeated name keeps the fragment's value.
				if (eq > 0)
					values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
			}
		}
		// This goes in last, so it overwrites any parameter that was itself named URL.
		values.putString("URL", url);
		return values;
	}

	private class LoginWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Pages other than the redirect load normally.
			if (mDone || mRedirectUri == null || !url.startsWith(mRedirectUri))
				return false;

			Bundle values = parseUrl(url);
			finish();
			String error = values.getString("error");
			if (error == null) {
				mListener.onComplete(values);
			} else if (error.equals("access_denied")) {
				mListener.onCancel();
			} else {
				String description = values.getString("error_description");
				// The readable error_description is preferred, falling back to the error code.
				mListener.onSocNetworkError(description != null ? description : error);
			}
			// Returning true keeps the WebView from loading the redirect page itself.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// This reuses the redirect check, so a load that starts at the redirect URL without
			// passing through shouldOverrideUrlLoading still ends the dialog. Other pages show the
			// spinner once.
			if (!shouldOverrideUrlLoading(view, url) && !mDone && !mSpinner.isShowing())
				mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			DismissProgressDlg();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// After the dialog has finished, errors from pages still loading are ignored.
			if (mDone)
				return;
			Logger.error("[HttpDialog] network " + mNetwork + " page error " + errorCode + ": " + description);
			finish();
			mListener.onError(description);
		}
	}

	/**
	 * Shows the provider's error page (HTML) in a dialog; params are logged with it. Returns
	 * false when there is nothing to show.
	 */
	public static boolean showProviderError(Activity context, String errorMsg, HashMap<String, String> params)
	{
		// params must not be null, since its entries are logged below.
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
