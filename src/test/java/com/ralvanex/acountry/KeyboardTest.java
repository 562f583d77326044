/*
 * Checks the text box that PlatformUI shows over the game as a soft keyboard: its hint, input type
 * and filters for each mode bit, the text, enter and hide calls it sends the engine, and where it
 * sits on screen. showKeyboard launches the game, caps the length at 8 and returns the box, which
 * is the view added last to the activity's content. It also sets ui, so every test calls it first.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.ralvanex.engine.Engine;

import java.util.Arrays;

import org.junit.Test;

public class KeyboardTest extends GameTest
{
	private PlatformUI ui;

	private EditTextBackEvent showKeyboard(String hint, int mode)
	{
		launch();
		ui = GameMain.instance().getPlatformUI();
		// The limit set here becomes the LengthFilter the box carries.
		ui.setMaxLen(8);
		assertEquals(PlatformUI.mEditorID, ui.showKeyboard(hint, mode));
		return (EditTextBackEvent)lastContentView();
	}

	@Test
	public void typingReportsTextThenDoneReportsEnterAndASingleHide()
	{
		EditTextBackEvent box = showKeyboard("Your name", 0);
		assertEquals("Your name", box.getHint().toString());
		assertEquals(View.VISIBLE, box.getVisibility());
		InputMethodManager imm = (InputMethodManager)controller.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		box.setText("Bob");
		// setText from PlatformUI changes the box without sending editorText; from the Bob entry
		// on, the engine sees only the text, one enter and a single hide, even though both Done
		// and hideKeyboard ran.
		ui.setText("Alice");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ui.hideKeyboard(PlatformUI.mEditorID);

		assertEquals(Arrays.asList("editorText 1 'Bob'", "editorEnter 1", "keyboardHide 1"),
				Engine.calls.subList(Engine.calls.indexOf("editorText 1 'Bob'"), Engine.calls.size()));
		assertEquals("Alice", box.getText().toString());
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void aBoxShownAgainWithNoLimitReportsEachEditOnce()
	{
		EditTextBackEvent box = showKeyboard("", 1);
		// Showing the box a second time, now without a length limit, still reports the one edit
		// only once.
		ui.setMaxLen(0);
		ui.showKeyboard("", 1);
		box.setText("bob@example.com");
		assertEquals(Arrays.asList("editorText 1 'bob@example.com'"), engineCallsOf("editorText"));
	}

	@Test
	public void backKeyInTheBoxReportsHide()
	{
		EditTextBackEvent box = showKeyboard("", 0);
		// Back pressed inside the box sends keyboardHide and hides the box.
		box.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("keyboardHide"), engineCalls("keyboardHide"));
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void mailTakesPrecedenceOverNumericAndPasswordAddsToIt()
	{
		// With mail, numeric and password bits all set, the mail filter comes first and the length
		// filter second, the input type is text rather than number, and the password bit adds its
		// variation.
		EditTextBackEvent box = showKeyboard(null, 1 | 4 | 8);
		InputFilter[] filters = box.getFilters();
		assertTrue(filters[0] instanceof LoginFilter.UsernameFilterGeneric);
		assertEquals(8, ((InputFilter.LengthFilter)filters[1]).getMax());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, box.getInputType());
		assertEquals(null, box.getHint());
	}

	@Test
	public void numericAndAlfaNumericFiltersDropWholeChunks()
	{
		EditTextBackEvent box = showKeyboard("", 4);
		assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
		// The filters reject a whole chunk if any character in it doesn't fit, so 12a4 leaves
		// nothing, while a digit string longer than 8 is cut to its first 8 characters.
		box.setText("12a4");
		assertEquals("", box.getText().toString());
		box.setText("1234567890");
		assertEquals("12345678", box.getText().toString());

		ui.showKeyboard("", 2);
		// Mode 2 rejects the whole of "ab c" because of the space.
		box.setText("ab c");
		assertEquals("", box.getText().toString());
		box.setText("abc9");
		assertEquals("abc9", box.getText().toString());
	}

	@Test
	public void showTextModeLiftsTheBoxIntoView()
	{
		// Mode 16 lifts the box above the bottom of the root view; mode 0 puts it back at the root
		// view's full height.
		EditTextBackEvent box = showKeyboard("", 16);
		int screenHeight = GameMain.instance().getCountryView().getRootView().getHeight();
		assertTrue(box.getY() < screenHeight);
		ui.showKeyboard("", 0);
		assertEquals(screenHeight, box.getY(), 0.1);
	}

	@Test
	public void globalLayoutReportsTheKeyboardShownAndClosedFromItsHeight()
	{
		EditTextBackEvent box = showKeyboard("", 16);
		int rootHeight = GameMain.instance().getCountryView().getRootView().getHeight();
		// With the keyboard taking more than 15% of the root height, the box sits above the
		// keyboard with a gap of a tenth of the root height, and keyboardShown is sent.
		ui.onGlobalLayout();
		assertEquals(rootHeight - ui.getKeyboardHeight() - rootHeight / 10, box.getY(), 0.1);
		assertTrue(ui.getKeyboardHeight() > rootHeight * 0.15);

		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The next layout pass after Done reports a hide again, so the list ends with two
		// keyboardHide calls.
		ui.onGlobalLayout();
		assertEquals(Arrays.asList("keyboardShown", "keyboardHide", "keyboardHide"), engineCalls("keyboardShown", "keyboardHide"));
	}
}
