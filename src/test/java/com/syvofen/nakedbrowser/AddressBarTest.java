/*
 * Robolectric tests of the address bar in a browser already started by the base class: turning
 * text into a URL or a search, the keyboard and menu actions, typed suggestions and history
 * matches. Each test sets the field's text, triggers an action and checks the URL loaded or the
 * list shown. The suggestion tests need a server listening on the local host, whose port comes
 * from the suggest.port property.
 */
package com.syvofen.nakedbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.net.Socket;

import org.junit.Test;

import unnamed.BrowserTab;

public class AddressBarTest extends StartedBrowser {
	/**
	 * The first search engine's prefix; the tests expect spaces in the query to become plus signs.
	 */
	private static final String SEARCH = "https://duckduckgo.com/?q=";

	@Test
	public void textIsAUrlOrASearch() {
		final String[][] engines = NakedBrowserActivity.getSearchEngines(activity);
		assertEquals("http://example.com", NakedBrowserActivity.toUrl("example.com", engines));
		assertEquals("https://example.com/a b", NakedBrowserActivity.toUrl("https://example.com/a b", engines));
		assertEquals("http://localhost:8080/", NakedBrowserActivity.toUrl("localhost:8080/", engines));
		assertEquals("about:blank", NakedBrowserActivity.toUrl("about:blank", engines));
		assertEquals(SEARCH + "cats", NakedBrowserActivity.toUrl("cats", engines));
		assertEquals(SEARCH + "big+cats", NakedBrowserActivity.toUrl("big cats", engines));
		assertEquals("", NakedBrowserActivity.toUrl("", engines));
	}

	@Test
	public void goSearchesTextAndEscapeCancels() {
		NakedBrowserActivity.urlEdit.requestFocus();
		NakedBrowserActivity.urlEdit.setText("big cats");
		NakedBrowserActivity.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(SEARCH + "big+cats", loadedUrl());
		// Submitting an empty field loads the home page.
		typeUrl("");
		assertEquals(NakedBrowserActivity.homeUrl, loadedUrl());
		NakedBrowserActivity.urlEdit.requestFocus();
		NakedBrowserActivity.urlEdit.setText("half typed");
		// Escape discards the typed text and puts the tab's URL back in the field.
		NakedBrowserActivity.urlEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
		assertEquals(NakedBrowserActivity.currentTab.url, NakedBrowserActivity.urlEdit.getText().toString());
	}

	private void press(final int keyCode) {
		// Both key-down and key-up are sent, and then settle runs any work they posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	@Test
	public void afterAnArrowKeyTheFieldStillFollowsTabs() {
		activity.findViewById(R.id.btNewTab).performClick();
		settle();
		NakedBrowserActivity.urlEdit.setText("http://b.example/");
		// After arrow-key and Enter input, switching back to the first tab must still put that
		// tab's URL, the home page, into the field.
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_ENTER);
		NakedBrowserActivity.tabs.get(0).button.performClick();
		assertEquals(NakedBrowserActivity.homeUrl, NakedBrowserActivity.urlEdit.getText().toString());
	}

	@Test
	public void searchButtonUsesTheFirstEngineAndItsMenuAnother() {
		NakedBrowserActivity.urlEdit.setText("owls");
		NakedBrowserActivity.getSearchButton().performClick();
		assertEquals(SEARCH + "owls", loadedUrl());
		NakedBrowserActivity.urlEdit.setText("owls");
		// The menu picks an engine other than the button's first one, as the assertion on the
		// loaded URL shows.
		pick(NakedBrowserActivity.getSearchButton(), 501);
		assertEquals("https://en.wikipedia.org/w/index.php?search=owls", loadedUrl());
	}

	@Test
	public void urlFieldMenuCopiesPastesAndShares() {
		final ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		NakedBrowserActivity.urlEdit.setText("http://copied.example/");
		pick(NakedBrowserActivity.urlEdit, 303);
		assertEquals("http://copied.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		pick(NakedBrowserActivity.urlEdit, 305);
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://copied.example/", ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		clipboard.setPrimaryClip(ClipData.newPlainText("t", "pasted.example"));
		NakedBrowserActivity.urlEdit.setText("old");
		pick(NakedBrowserActivity.urlEdit, 307);
		assertEquals("pasted.example", NakedBrowserActivity.urlEdit.getText().toString());
		pick(NakedBrowserActivity.urlEdit, 306);
		assertEquals("http://pasted.example", loadedUrl());
	}

	@Test
	public void suggestionsComeWhileTypingAndATapTakesOne() throws Exception {
		// Typing before the server accepts connections would leave the list empty.
		waitForSuggestionServer();
		type("wea");
		final View list = NakedBrowserActivity.getSuggestionList();
		// The server's answer for "wea" is expected to give three suggestion buttons.
		assertEquals(3, ((android.view.ViewGroup)list).getChildCount());
		final Button first = (Button)((android.view.ViewGroup)list).getChildAt(0);
		assertEquals("weather", first.getText().toString());
		pick(first, 601);
		assertEquals("https://en.wikipedia.org/w/index.php?search=weather", loadedUrl());
		type("wea");
		final Button second = (Button)((android.view.ViewGroup)NakedBrowserActivity.getSuggestionList()).getChildAt(1);
		final long now = SystemClock.uptimeMillis();
		// The up event comes 50 ms after the down event, well under the long-press timeout, so
		// SuggestionTouchListener treats it as a tap and submits that button's text.
		second.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		second.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(SEARCH + "weather+forecast", loadedUrl());
	}

	@Test
	public void aLongQueryWithoutSuggestionsIsNotAskedAgain() throws Exception {
		waitForSuggestionServer();
		// A ten-character query that yields no suggestions is remembered: text that still begins
		// with eight q's queues no request, while text with only seven does.
		type("qqqqqqqqqq");
		assertEquals(0, NakedBrowserActivity.getSuggestionList().getChildCount());
		NakedBrowserActivity.urlEdit.setText("qqqqqqqqxyz");
		assertFalse(executor.hasQueuedTasks());
		NakedBrowserActivity.urlEdit.setText("qqqqqqqxyz");
		assertTrue(executor.hasQueuedTasks());
	}

	@Test
	public void historyMatchesShowAndTheirMenuRemovesThem() {
		final BrowserTab tab = NakedBrowserActivity.currentTab;
		for (final String url : new String[] { "http://example.com/one", "http://example.com/two", "http://other.org/" }) {
			tab.webView.loadUrl(url);
			// Calling the client directly records each visit as a finished load would.
			shadowOf(tab.webView).getWebViewClient().onPageFinished(tab.webView, url);
		}
		type("o");
		final ListView list = (ListView)activity.findViewById(R.id.lvHistoryAndSuggestions);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Every one of the three URLs contains "o".
		assertEquals(3, list.getAdapter().getCount());
		// The third match is the page visited first, which fits the newest-first order.
		list.performItemClick(null, 2, 2);
		assertEquals("http://example.com/one", loadedUrl());
		type("exam");
		assertEquals(2, list.getAdapter().getCount());
		// Item 1 on one example.com match leaves no "exam" matches, so both example.com pages are
		// gone.
		assertTrue(contextMenu(list, new AdapterView.AdapterContextMenuInfo(null, 0, 0)).performIdentifierAction(1, 0));
		assertEquals(0, list.getAdapter().getCount());
		type("o");
		// Only other.org is left, and item 0 then removes it.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(contextMenu(list, new AdapterView.AdapterContextMenuInfo(null, 0, 0)).performIdentifierAction(0, 0));
		assertEquals(0, list.getAdapter().getCount());
	}

	private void type(final String text) {
		NakedBrowserActivity.urlEdit.requestFocus();
		NakedBrowserActivity.urlEdit.setText(text);
		settle();
	}

	private static void waitForSuggestionServer() throws Exception {
		for (int i = 0; ; i++) {
			// Retries every 200 ms and rethrows the last error after 102 failed tries, roughly 20
			// seconds.
			try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("suggest.port", "8765")))) {
				return;
			} catch (final java.io.IOException e) {
				if (i > 100) throw e;
				Thread.sleep(200);
			}
		}
	}
}
