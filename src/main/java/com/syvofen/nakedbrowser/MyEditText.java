package com.syvofen.nakedbrowser;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * URL field of the browser. Its state is static, so every instance shares one activity reference
 * and one focus and arrow-key state.
 */
public final class MyEditText extends EditText implements View.OnCreateContextMenuListener, View.OnFocusChangeListener {

	private static final int secureColor = Color.rgb(255,255,153);
	
	private static NakedBrowserActivity browser;
	static boolean arrowKeyPressed;
	private static boolean focused;
	
	public MyEditText(final Context context, final AttributeSet attrs) {		
		super(context, attrs);
		// The context must be a NakedBrowserActivity or this cast throws. The most recently built
		// field sets the activity for all instances.
		browser = (NakedBrowserActivity)context;
		setOnCreateContextMenuListener(this);
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) menu.setHeaderTitle("");
		boolean foundCopy = false;
		boolean foundPaste = false;
		boolean foundShare = false;
		String t;
		// Scan the system's items first so ours do not duplicate them. Titles are compared in
		// lower case, and any title starting with "share" counts.
		for (int i=0, count=menu.size(); i<count; i++) {
			t = menu.getItem(i).getTitle().toString().toLowerCase();
			if (t.equals("copy all")) foundCopy = true;
			else if (t.equals("paste")) foundPaste = true;
			else if (t.startsWith("share")) foundShare = true;
		}
		// "Copy all" is offered only when there is text to copy.
		if (!foundCopy && getText().length()>0) menu.add(0,303,0,"Copy all").setOnMenuItemClickListener(browser);
		if (!foundPaste) menu.add(0,307,0,"Clear & paste").setOnMenuItemClickListener(browser);
		// Always added, even when a system paste item already exists.
		menu.add(0,306,0,"CLEAR, PASTE & GO").setOnMenuItemClickListener(browser);
		menu.add(0,304,0,"Download").setOnMenuItemClickListener(browser);
		if (!foundShare) menu.add(0,305,0,"Share").setOnMenuItemClickListener(browser);
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Recorded even when arrow navigation suppresses the enter and exit handling below.
		focused = hasFocus;
		// Focus changes made while an arrow key is flagged do not enter or leave URL editing.
		if (!arrowKeyPressed) {
			if (hasFocus) {
				NakedBrowserActivity.enterUrlEdit();
				setBackgroundColor(Color.WHITE);
				// Suggestions are refreshed on focus only when the field already holds text.
				if (getText().length() > 0) browser.updateSuggestions();
			}
			else {
				NakedBrowserActivity.exitUrlEdit();
				NakedBrowserActivity.hideSuggestions();
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
		boolean result = true;
		switch (keyCode) {
			// Enter submits the URL and is consumed, so the editor never receives it.
			case KeyEvent.KEYCODE_ENTER: {
				browser.submitUrl();
				break;
			}
			case KeyEvent.KEYCODE_DPAD_UP:		//fall through
			case KeyEvent.KEYCODE_DPAD_LEFT:	//fall through
			case KeyEvent.KEYCODE_DPAD_DOWN:	//fall through
			// The flag is set, then the key falls through so the editor still moves the cursor.
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				arrowKeyPressed = true;
				//fall through
			}
			default: {
				// KEYCODE_ESCAPE exists from API 11. Escape cancels editing instead of reaching
				// the editor.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && keyCode == KeyEvent.KEYCODE_ESCAPE) browser.cancelUrlEdit();
				else result = super.onKeyDown(keyCode, evt);
			}
		}
		return result;
	}
	
	@Override
	public boolean onKeyPreIme(final int keyCode, final KeyEvent evt) {
		final boolean result;
		// Back is caught before the IME sees it. It leaves URL editing and returns focus to the
		// page instead of only closing the keyboard. The event is consumed.
		if (evt.getKeyCode()==KeyEvent.KEYCODE_BACK) {
			NakedBrowserActivity.hideSuggestions();
			NakedBrowserActivity.currentTab.webView.focusView(View.FOCUS_DOWN);
			NakedBrowserActivity.exitUrlEdit();
			browser.showPageControls();
			result = true;
		}
		else {
			result = super.onKeyPreIme(keyCode, evt);
		}
		return result;
	}
	
	/**
	 * Colours both this field and the current tab's button, and only that tab.
	 */
	public void setSecure(final boolean isSecure) {
		if (isSecure) {
			setBackgroundColor(secureColor);
			NakedBrowserActivity.currentTab.button.setBackgroundColor(secureColor);
		}
		else {
			setBackgroundColor(Color.WHITE);
			NakedBrowserActivity.currentTab.button.setBackgroundColor(Color.WHITE);
		}
	}
	
	protected void setTextIfNotInEdit(final String url) {
		// Page loads must not overwrite what the user is typing or navigating with arrows.
		if (!focused && !arrowKeyPressed) setText(url);
	}
}
