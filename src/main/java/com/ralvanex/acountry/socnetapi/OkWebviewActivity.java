/*
 * Hosts the HttpDialog that the adapter sets as the SDK's login web view, opening the address from
 * the "URL" extra. Each dialog outcome sets a result and finishes the activity: completion returns
 * 1 with the final URL when present, cancel returns -1, and both error kinds return
 * RESULT_CANCELED.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvanex.acountry.HttpDialog;
import com.ralvanex.acountry.Logger;

public class OkWebviewActivity extends Activity {

	private HttpDialog mDlg;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("URL");
		mDlg = new HttpDialog(this, url, new HttpDialog.HttpDialogListener() {

			public void onComplete(Bundle values) {
				Logger.info("[OK] login complete: " + values.toString());
				
				String url = values.getString("URL");
				
				Intent resulting_intent = new Intent();
				
				if(url!=null)
					resulting_intent.putExtra("URL", url);
				
				// Result 1 differs from RESULT_OK, which is -1. Here -1 is what cancel sends.
				setResult(1, resulting_intent);
				finish();
			}

			public void onError(String error) {
				Logger.error("[OK] login dialog error: " + error);				
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
			}

			public void onCancel() {
				Logger.error("[OK] login is canceled ");
				setResult(-1, new Intent());
				finish();
			}

			public void onSocNetworkError(final String error) {
				Logger.error("[OK] login dialog error: " + error);			
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
			}
		}, 4, false);

		mDlg.show();		
	}
		
	@Override
	public void onDestroy() 
	{
		Logger.debug("[OkWebviewActivity] called onDestroy");		
		// Dismisses the dialog's progress indicator when the activity is destroyed.
		if (mDlg != null)
			mDlg.DismissProgressDlg();
		super.onDestroy();
	}	
}
