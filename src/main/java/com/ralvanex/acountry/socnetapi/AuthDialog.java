/*
 * Declares the login dialog contract: callers prefill or read the login, password and
 * save-password box, attach button and cancel handlers, then show, dismiss or cancel it.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.DialogInterface;
import android.view.View;

public interface AuthDialog 
{
	String getLogin();
	String getPassword();
	
	void setOnCancel(View.OnClickListener cb);
	void setOnLogin(View.OnClickListener cb);
	void setOnCancelDialog(DialogInterface.OnCancelListener cb);
	
	void setLogin(String name);
	void setPassword(String pass);
	void setSavePass(boolean save_pass);
	
	boolean isSavePassChecked();
	
	void show();
	void dismiss();
	void cancel();
}
