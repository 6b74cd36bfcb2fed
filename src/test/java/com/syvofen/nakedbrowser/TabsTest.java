/*
 * Covers the tab bar: opening, switching, closing and restoring tabs, pinned shortcuts, pop-up
 * windows, suspension of unused tabs and restarts. open types a URL, finishes its load by hand and
 * sets a title, so later checks can match tabs by title and history. Item ids are picked from the
 * context or popup menus of the new-tab button, the tools button and the tab buttons. Restart
 * tests stop the activity and clear the initialized flag so the next activity restores from
 * storage.
 */
package com.syvofen.nakedbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BrowserTab;

public class TabsTest extends StartedBrowser {
	private BrowserTab tab(final int i) {
		return NakedBrowserActivity.tabs.get(i);
	}

	private void open(final String url) {
		typeUrl(url);
		final BrowserTab tab = NakedBrowserActivity.currentTab;
		shadowOf(tab.webView).getWebViewClient().onPageFinished(tab.webView, url);
		tab.setTitle("Title of " + url);
	}

	private void newTabButton() {
		activity.findViewById(R.id.btNewTab).performClick();
		settle();
	}

	@Test
	public void newTabButtonOpensTheStartPageAndFocusesTheField() {
		newTabButton();
		assertEquals(2, NakedBrowserActivity.tabs.size());
		assertSame(tab(1), NakedBrowserActivity.currentTab);
		assertEquals(NakedBrowserActivity.homeUrl, loadedUrl());
		assertEquals(2, NakedBrowserActivity.tabBar.getChildCount());
		assertTrue(NakedBrowserActivity.urlEdit.hasFocus());
	}

	@Test
	public void tabButtonsSwitchCloseAndOpenTheTabMenu() {
		open("http://a.example/");
		newTabButton();
		// A click on another tab's button switches to it and shows its URL. A second click on the
		// current tab's button must close that tab.
		tab(0).button.performClick();
		assertSame(tab(0), NakedBrowserActivity.currentTab);
		assertEquals("http://a.example/", NakedBrowserActivity.urlEdit.getText().toString());
		tab(0).button.performClick();
		assertEquals(1, NakedBrowserActivity.tabs.size());
		assertSame(tab(0), NakedBrowserActivity.currentTab);
		newTabButton();
		// A long click must return true and show a popup whose item 409 closes the tab.
		assertTrue(tab(1).button.performLongClick());
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(409, 0);
		assertEquals(1, NakedBrowserActivity.tabs.size());
	}

	@Test
	public void undoCloseBringsTheTabBackWithItsHistory() {
		open("http://a.example/");
		open("http://b.example/");
		final BrowserTab closed = NakedBrowserActivity.currentTab;
		newTabButton();
		// The first click makes the tab current and the second closes it.
		closed.button.performClick();
		closed.button.performClick();
		assertFalse(NakedBrowserActivity.tabs.contains(closed));
		// Item 407 must bring back the closed tab with its URL, title and tabHistory, newest
		// first.
		pick(activity.findViewById(R.id.btNewTab), 407);
		final BrowserTab back = NakedBrowserActivity.currentTab;
		assertEquals("http://b.example/", back.url);
		assertEquals("Title of http://b.example/", back.title);
		assertEquals(Arrays.asList("http://b.example/", "http://a.example/"), back.tabHistory);
		// Item 412 opens a list dialog, and choosing entry 1 must load the older page a.example.
		pick(activity.findViewById(R.id.btNewTab), 412);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("http://a.example/", loadedUrl());
	}

	@Test
	public void bookmarkIsAShortcutThatOpensThePage() {
		open("http://a.example/");
		final ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
		// Pin support is switched on in the shadow so item 408 can pin a shortcut. Delivering that
		// shortcut's intent must then open the page in a second tab.
		shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
		pick(activity.findViewById(R.id.btNewTab), 408);
		activity.onNewIntent(shortcuts.getPinnedShortcuts().get(0).getIntent());
		settle();
		assertEquals(2, NakedBrowserActivity.tabs.size());
		assertEquals("http://a.example/", loadedUrl());
	}

	private boolean requestWindow(final BrowserTab opener) {
		// Builds the transport and handler message that onCreateWindow expects, and returns the
		// chrome client's answer on whether a window was created.
		final WebView.WebViewTransport transport = opener.webView.new WebViewTransport();
		final boolean opened = shadowOf(opener.webView).getWebChromeClient().onCreateWindow(opener.webView, false, false, Message.obtain(NakedBrowserActivity.handler, 0, transport));
		settle();
		return opened;
	}

	@Test
	public void pagesOpenFocusAndCloseWindowsSoonAfterATap() {
		final BrowserTab opener = NakedBrowserActivity.currentTab;
		// Without a recent touch the window must be refused and hasBlockedContent set. After a
		// touch down it must be accepted, and the new tab becomes current and is linked to its
		// opener.
		assertFalse(requestWindow(opener));
		assertTrue(NakedBrowserActivity.hasBlockedContent);
		final long now = SystemClock.uptimeMillis();
		opener.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(requestWindow(opener));
		final BrowserTab window = NakedBrowserActivity.currentTab;
		assertSame(opener, window.getOpenerTab());
		// The opener is made current again so onRequestFocus must switch back to the window.
		// Closing the window must then return to the opener and leave one tab.
		opener.activate(false);
		shadowOf(window.webView).getWebChromeClient().onRequestFocus(window.webView);
		settle();
		assertSame(window, NakedBrowserActivity.currentTab);
		shadowOf(window.webView).getWebChromeClient().onCloseWindow(window.webView);
		settle();
		assertSame(opener, NakedBrowserActivity.currentTab);
		assertEquals(1, NakedBrowserActivity.tabs.size());
	}

	@Test
	public void allowingBlockedContentLetsTheNextWindowThrough() {
		assertFalse(requestWindow(NakedBrowserActivity.currentTab));
		// Tools item 418 must clear the blocked flag and let the next window through without a
		// touch.
		pick(NakedBrowserActivity.getToolsButton(), 418);
		assertFalse(NakedBrowserActivity.hasBlockedContent);
		assertTrue(requestWindow(NakedBrowserActivity.currentTab));
		assertEquals(2, NakedBrowserActivity.tabs.size());
	}

	@Test
	public void leastRecentlyUsedTabsAreSuspendedPastTheThreshold() {
		// With a threshold of "2" and three loaded tabs, the least recently used tab must lose its
		// webView. Switching to it restores the webView with its URL and suspends tab 1, which is
		// now the oldest.
		NakedBrowserActivity.prefs.edit().putString("numTabCacheThreshold", "2").commit();
		open("http://a.example/");
		newTabButton();
		open("http://b.example/");
		newTabButton();
		open("http://c.example/");
		assertNull(tab(0).webView);
		assertNotNull(tab(1).webView);
		tab(0).button.performClick();
		assertNotNull(tab(0).webView);
		assertEquals("http://a.example/", tab(0).url);
		assertNull(tab(1).webView);
	}

	@Test
	public void openTabsAreRestoredOnTheNextStart() {
		open("http://a.example/");
		newTabButton();
		open("http://b.example/");
		tab(0).button.performClick();
		settle();
		// After a restart the current tab must still be the one chosen last, and titles must be
		// kept.
		controller.pause().stop();
		NakedBrowserActivity.setInitialized(false);
		Robolectric.buildActivity(NakedBrowserActivity.class).setup();
		settle();
		assertEquals(2, NakedBrowserActivity.tabs.size());
		assertEquals("http://a.example/", NakedBrowserActivity.currentTab.url);
		assertEquals("Title of http://b.example/", tab(1).title);
	}

	@Test
	public void aLinkThatStartsTheBrowserIsShownOverRestoredTabs() {
		open("http://a.example/");
		controller.pause().stop();
		NakedBrowserActivity.setInitialized(false);
		// A VIEW intent on a cold start must add a tab for its link next to the restored tab and
		// load it there.
		Robolectric.buildActivity(NakedBrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://cold.example/start"))).setup();
		settle();
		assertEquals(2, NakedBrowserActivity.tabs.size());
		assertEquals("https://cold.example/start", loadedUrl());
	}

	@Test
	public void timersRunInABrowserReopenedInTheSameProcess() {
		open("http://a.example/");
		// Destroying and then reopening in the same process must leave the static timer flag true.
		controller.pause().stop().destroy();
		Robolectric.buildActivity(NakedBrowserActivity.class).setup();
		settle();
		// MyWebView keeps true here after resumeTimers, false after pauseTimers.
		assertTrue((Boolean)ReflectionHelpers.getStaticField(MyWebView.class, "timersRunning"));
	}
}
