/*
 * Implements the authentication dialog interface without a Java view: show starts the activity's
 * timer and hands display to a native method. Login, password and the save-password flag live here
 * for the setters and getters to exchange. OnLoginPressed and OnCancelPressed forward to the
 * listeners set through setOnLogin and setOnCancel.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.ralvanex.acountry.ACountry;

public class NativeAuthDialog implements AuthDialog {

	private ACountry 	activity = null;
	
	private String 		Login;
	private String 		Pass;
	private boolean		IsSavePassChecked;
	
	private View.OnClickListener OnCancel 	= null;
	private View.OnClickListener OnLogin 	= null;
	
	public NativeAuthDialog (Activity context) {
		// The context must be an ACountry instance; any other Activity makes this cast throw
		// ClassCastException.
		activity = (ACountry)context;
		IsSavePassChecked = true;
	}
	
	@Override
	public void setOnCancel(View.OnClickListener cb) {
		OnCancel = cb;
	}

	@Override
	public void setOnLogin(View.OnClickListener cb) {
		OnLogin = cb;
	}

	@Override
	public void setOnCancelDialog(DialogInterface.OnCancelListener cb) {
		
	}

	@Override
	public void cancel() {
		
	}

	@Override
	public void dismiss() {
		
	}

	@Override
	public void show() {
		activity.startTimer();
		nativeShowAuthDialog ();
	}

	private native void nativeShowAuthDialog(); 
	
	@Override
	public String getLogin() {
		return Login;
	}

	@Override
	public void setLogin(String name) {
		Login = name;
	}

	@Override
	public String getPassword() {
		return Pass;
	}

	@Override
	public void setPassword(String pass) {
		Pass = pass;
	}

	@Override
	public boolean isSavePassChecked() {
		return IsSavePassChecked;
	}

	@Override
	public void setSavePass(boolean save_pass) {
		IsSavePassChecked = save_pass;
	}
	
	/**
	 * setOnLogin must have been called first; the listener receives null instead of a View.
	 */
	public void OnLoginPressed() {
		OnLogin.onClick(null);
	}
	
	public void OnCancelPressed() {
		OnCancel.onClick(null);
	}
}
