package com.ralvanex.acountry;

/**
 * Told when the back key closes the soft keyboard of an EditTextBackEvent.
 */
public interface EditTextImeBackListener
{
	void onImeBack(EditTextBackEvent ctrl, String text);
}
