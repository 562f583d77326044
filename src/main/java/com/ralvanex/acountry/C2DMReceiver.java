/*
 * Receives C2DM messages for the Globals.NOTIFY_ACCOUNT sender and turns each one that has both
 * "title" and "message" extras into a notification through ACountry.generateNotification. That
 * call gets an empty extras map and two true flags. Registration, unregistration and errors are
 * only logged.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;
import java.util.HashMap;

public class C2DMReceiver extends C2DMBaseReceiver
{    
    public C2DMReceiver() { super(Globals.NOTIFY_ACCOUNT); }
    
    @Override
    public void onError(Context context, String errorId) {
        Logger.error("[C2DM] Messaging registration error: " + errorId);
    }

    public static void generateNotification(Context context, String title, String msg)
    {
    	ACountry.generateNotification( context, title, msg, new HashMap<String, String>(), true, true );
    }
    
    protected void onMessage(Context context, Intent intent)
    {
    	String title = intent.getStringExtra("title");    	
    	String message = intent.getStringExtra("message");
    	// A message missing either extra is dropped with a debug log instead of showing a partial
    	// notification.
    	if( title == null || message == null )
    	{
        	Logger.debug("[C2DM] onMessage: data is null");
    	}
    	else
    	{
        	Logger.debug("[C2DM] onMessage: " + title + " " + message);
        	generateNotification(context, title, message);
    	}
    }


    @Override
    public void onRegistered(Context context, String registrationId) throws IOException
    {
    	// The registration id is only logged here and is not stored or sent anywhere.
    	Logger.debug("(onRegistered) registrationId: " + registrationId);
    }

    @Override
    public void onUnregistered(Context context)
    {
    	Logger.debug("(unregistered)");
    }
    
}
