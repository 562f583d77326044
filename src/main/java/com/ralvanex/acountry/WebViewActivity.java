/*
 * Shows an HTML page passed in the "data" intent extra inside a WebView with JavaScript enabled.
 * The screen is locked to sensor landscape, and its up button navigates to the parent activity.
 * Layout and view ids are resolved by name at runtime through getID, so "help_dialog_layout" and
 * "help_dlg_web_view" must exist in the app's resources.
 */
package com.ralvanex.acountry;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewActivity extends ActionBarActivity {

 	public static final String DATA_ID = "data";
 	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sensor landscape constant exists only from API 9, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	// lock screen orientation
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }	
        setContentView(getID("help_dialog_layout", "layout"));
        Intent _intent = getIntent();
        if ( _intent != null ) {
        	String data = _intent.getStringExtra(DATA_ID);
        	if ( data != null) {
        		//load complete page
        		 WebView wv = (WebView) findViewById(getID("help_dlg_web_view", "id"));
        		 WebSettings webSettings = wv.getSettings();
        		 webSettings.setJavaScriptEnabled(true);
        		 // The string is the page markup itself, not an address. A missing extra leaves
        		 // the view empty.
        		 wv.loadData(data, "text/html", null);
        		 Logger.info("[WebViewActivity] set activity data: " + data);
        	} else {
        		 Logger.error("[WebViewActivity] help ulr is null");
        	}
        }
        // getSupportActionBar can return null when the theme has no action bar. The resulting
        // exception is logged, and the screen works without an up button.
        try {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        	Logger.error("[WebViewActivity] can't get or update action bar: " + e.getMessage());
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
	 * Utilities
	 */
	private int getID (String name, String resourceType)
	{
		// getIdentifier returns 0 when no resource of that name and type exists.
		return getResources().getIdentifier(name, resourceType, getApplicationContext().getPackageName());
	}
    
}
