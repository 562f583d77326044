/*
 * Implements AuthDialog as a full-screen translucent dialog whose layout and widget ids are looked
 * up by name at runtime in the application's resources. The constructor resolves each id and sets
 * the layout; after that, each accessor finds its widget by id on demand, and the AuthDialog
 * methods read or set that widget.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralvanex.acountry.ACountry;

public class JAuthDialog extends Dialog implements AuthDialog
{
	private int layout_id;
	private int button_cancel_id;
	private int button_connect_id;
	private int edit_login_id;
	private int edit_password_id;
	private int check_save_id;
	
	/**
	 * The context must be an ACountry, because its getApplicationName supplies the package for
	 * getIdentifier. A name that is not found gives id 0, and the matching accessor below then
	 * returns null. requestWindowFeature comes before setContentView, as Android requires for
	 * window features.
	 */
	public JAuthDialog(Activity context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  

		Resources res = context.getResources();
		String activityPackageName = ((ACountry)context).getApplicationName();
		layout_id = res.getIdentifier("auth_dialog_layout", "layout", activityPackageName);
		button_cancel_id = res.getIdentifier("dialog_connection_cancel_btn", "id", activityPackageName);
		button_connect_id = res.getIdentifier("dialog_connection_connect_btn", "id", activityPackageName);
		edit_login_id = res.getIdentifier("dialog_connection_username_edit", "id", activityPackageName);
		edit_password_id = res.getIdentifier("dialog_connection_password_edit", "id", activityPackageName);
		check_save_id = res.getIdentifier("dialog_connection_save_check", "id", activityPackageName);
		setContentView(layout_id);
	}

	public String getLogin()
	{
		return getLoginEditText().getText().toString();
	}

	private Button getCancelButton()
	{
		return (Button)findViewById(button_cancel_id);
	}

	private Button getConnectButton()
	{
		return (Button)findViewById(button_connect_id);
	}

	private EditText getLoginEditText()
	{
		return (EditText)findViewById(edit_login_id);
	}

	private EditText getPasswordEditText()
	{
		return (EditText)findViewById(edit_password_id);
	}

	private CheckBox getSavePrefsCheckBox()
	{
		return (CheckBox)findViewById(check_save_id);
	}

	public void setOnCancel(View.OnClickListener cb)
	{
		getCancelButton().setOnClickListener(cb);
	}

	public void setOnLogin(View.OnClickListener cb)
	{
		getConnectButton().setOnClickListener(cb);
	}

	/**
	 * Fires when the dialog itself is cancelled, e.g. by the back key since the dialog is
	 * cancelable, unlike setOnCancel, which handles only the cancel button.
	 */
	public void setOnCancelDialog(DialogInterface.OnCancelListener cb)
	{
		setOnCancelListener(cb);
	}

	public void setLogin(String name)
	{
		getLoginEditText().setText(name);
	}

	public String getPassword()
	{
		return getPasswordEditText().getText().toString();
	}

	public void setPassword(String pass)
	{
		getPasswordEditText().setText(pass);
	}

	public boolean isSavePassChecked()
	{
		return getSavePrefsCheckBox().isChecked();
	}

	public void setSavePass(boolean save_pass)
	{
		getSavePrefsCheckBox().setChecked(save_pass);
	}
}
