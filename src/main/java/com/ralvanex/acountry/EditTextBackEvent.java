package com.ralvanex.acountry;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Edit box that reports the back key, which the keyboard would otherwise swallow, to its listener.
 */
public class EditTextBackEvent extends EditText
{
	private EditTextImeBackListener mOnImeBack;

	public EditTextBackEvent(Context context)
	{
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			if (mOnImeBack != null)
				mOnImeBack.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener)
	{
		mOnImeBack = listener;
	}
}
