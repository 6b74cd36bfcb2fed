/*
 * Exercises what happens on the current tab's page: long-press menus on links, addresses and
 * images, downloads, folder URLs, per-site tool overrides, certificate errors, the loading wake
 * lock and full-screen views. The WebView shadow neither hit-tests nor calls its clients. So the
 * tests set the hit-test result, or invoke WebViewClient and WebChromeClient callbacks directly,
 * and then settle so background tasks and posted messages run before anything is asserted.
 */
package com.syvofen.nakedbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import unnamed.BlockingFrameLayout;
import unnamed.BrowserTab;

public class PageTest extends StartedBrowser {
	private BrowserTab tab() {
		return NakedBrowserActivity.currentTab;
	}

	private WebViewClient client() {
		return shadowOf(tab().webView).getWebViewClient();
	}

	/**
	 * Sets the hit-test result that the page's context menu listener reads, picks the item and
	 * settles so any new tab finishes opening.
	 */
	private void pressOn(final int type, final String extra, final int itemId) {
		shadowOf(tab().webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		pick(tab().webView, itemId);
		settle();
	}

	private String clipboard() {
		// Reads the first item of the primary clip, which fails if nothing has been copied.
		return ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void longPressMenusActOnTheTarget() {
		final BrowserTab page = tab();
		// Item 1 on a link must add a tab while the current tab stays the same.
		pressOn(7, "http://link.example/", 1);
		assertEquals(2, NakedBrowserActivity.tabs.size());
		assertSame(page, tab());
		pressOn(7, "http://link.example/", 3);
		assertEquals("http://link.example/", clipboard());
		// For the address, item 224 must copy it with a mailto: prefix and item 223 must copy it
		// bare.
		pressOn(4, "me@mail.example", 224);
		assertEquals("mailto:me@mail.example", clipboard());
		pressOn(4, "me@mail.example", 223);
		assertEquals("me@mail.example", clipboard());
		pressOn(8, "http://img.example/a.png", 100);
		final HashMap<String, Object> reply = new HashMap<String, Object>();
		reply.put("webview", page.webView);
		// After item 100 on an image, the test posts to the handler a message with what 100 and
		// arg1 102. The message carries a map holding the page's webview, and the URL in its data
		// bundle. Once settled, a third tab must load that URL.
		final android.os.Message href = NakedBrowserActivity.handler.obtainMessage(100, 102, 0, reply);
		href.getData().putString("url", "http://image-link.example/");
		href.sendToTarget();
		settle();
		assertEquals(3, NakedBrowserActivity.tabs.size());
		assertEquals("http://image-link.example/", loadedUrl());
		// A hit of type 0 with no extra must build an empty menu but still set pendingRefresh on
		// the tab.
		shadowOf(tab().webView).setHitTestResult(ShadowWebView.createHitTestResult(0, null));
		assertEquals(0, contextMenu(tab().webView, null).size());
		assertTrue(tab().pendingRefresh);
	}

	@Test
	public void downloadsGoToTheSystemDownloaderOrAnotherApp() {
		final DownloadManager downloads = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// With default settings the download must produce exactly one DownloadManager request.
		activity.onDownloadStart("http://files.example/a.zip", "agent", null, "application/zip", 10);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		// After tools item 413, the link download through item 4 must not add a request. Instead
		// it must start an ACTION_VIEW intent for the file's URL.
		pick(NakedBrowserActivity.getToolsButton(), 413);
		pressOn(7, "http://files.example/b.zip", 4);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		final Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://files.example/b.zip", view.getDataString());
	}

	@Test
	public void aFolderUrlGoesToAFileManagerWithItsLocation() {
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		final String folder = Uri.fromFile(activity.getFilesDir()).toString();
		typeUrl(folder);
		final Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, open.getAction());
		assertEquals(folder, open.getDataString());
		assertEquals("file/*", open.getType());
	}

	@Test
	public void toolsRunJavaScriptAndShowImagesUntilTheTabLeavesTheSite() {
		// JavaScript is turned off and image blocking on before the page loads, so the new page
		// starts with both restrictions.
		NakedBrowserActivity.prefs.edit().putBoolean("JavaScript", false).putBoolean("blockimages", true).commit();
		typeUrl("http://site.example/");
		assertFalse(tab().webView.getSettings().getJavaScriptEnabled());
		// Tools item 420 must lift both restrictions for this tab.
		pick(NakedBrowserActivity.getToolsButton(), 420);
		assertTrue(tab().webView.getSettings().getJavaScriptEnabled());
		assertFalse(tab().webView.getSettings().getBlockNetworkImage());
		// Later page starts on the same host keep the override. Only the start on another host
		// restores the stored settings.
		client().onPageStarted(tab().webView, "http://site.example/", null);
		client().onPageStarted(tab().webView, "http://site.example/next", null);
		assertTrue(tab().webView.getSettings().getJavaScriptEnabled());
		client().onPageStarted(tab().webView, "http://elsewhere.example/", null);
		assertFalse(tab().webView.getSettings().getJavaScriptEnabled());
		assertTrue(tab().webView.getSettings().getBlockNetworkImage());
	}

	@Test
	public void certificateErrorsAskAndAcceptedHostsAreNotSecure() {
		typeUrl("https://good.example/");
		// A secure https page must colour the address field 0xFFFFFF99.
		assertEquals(0xFFFFFF99, ((ColorDrawable)NakedBrowserActivity.urlEdit.getBackground()).getColor());
		typeUrl("https://bad.example/");
		final boolean[] proceeded = new boolean[1];
		// The handler records proceed, so the test can tell whether accepting the dialog let the
		// load continue.
		client().onReceivedSslError(tab().webView, new SslErrorHandler() {
			@Override
			public void proceed() {
				proceeded[0] = true;
			}
		}, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate)null, "https://bad.example/"));
		// Accepting the dialog must proceed, add the host to exemptHosts and turn the field plain
		// white, 0xFFFFFFFF.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(proceeded[0]);
		assertTrue(NakedBrowserActivity.exemptHosts.contains("bad.example"));
		assertEquals(0xFFFFFFFF, ((ColorDrawable)NakedBrowserActivity.urlEdit.getBackground()).getColor());
	}

	@Test
	public void anAcceptedCertificateErrorOfABackgroundTabIsNotSecure() {
		// The link opens in a background tab at index 1. onPageStarted runs before the error so
		// that tab already has its URL when the error arrives.
		pressOn(7, "https://untrusted.example/", 1);
		final BrowserTab background = NakedBrowserActivity.tabs.get(1);
		final WebViewClient client = shadowOf(background.webView).getWebViewClient();
		client.onPageStarted(background.webView, "https://untrusted.example/", null);
		client.onReceivedSslError(background.webView, new SslErrorHandler() {
			@Override
			public void proceed() {}
		}, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate)null, "https://untrusted.example/"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Switching to the tab after the error was accepted in the background must show the field
		// as not secure.
		background.button.performClick();
		assertEquals(0xFFFFFFFF, ((ColorDrawable)NakedBrowserActivity.urlEdit.getBackground()).getColor());
	}

	@Test
	public void aWakeLockIsHeldWhileLoadingAndStaleLoadingStops() {
		// The wake lock must be held between a page start and its finish.
		client().onPageStarted(tab().webView, "http://slow.example/", null);
		assertTrue(NakedBrowserActivity.getWakeLock().isHeld());
		client().onPageFinished(tab().webView, "http://slow.example/");
		assertFalse(NakedBrowserActivity.getWakeLock().isHeld());
		client().onPageStarted(tab().webView, "http://slower.example/", null);
		// A start with no finish must be given up within 121 seconds. That releases the lock and
		// sets progress to 100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertFalse(NakedBrowserActivity.getWakeLock().isHeld());
		assertEquals(100, tab().progress);
	}

	@Test
	public void fullScreenViewCoversThePageUntilHidden() {
		final WebChromeClient chrome = shadowOf(tab().webView).getWebChromeClient();
		final boolean[] hidden = new boolean[1];
		// The callback records onCustomViewHidden, so the test can confirm that hiding the view
		// tells the page.
		chrome.onShowCustomView(new View(activity), new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		});
		// Showing a custom view must put a BlockingFrameLayout on top of contentFrame and make
		// contentLayout invisible until onHideCustomView.
		assertTrue(NakedBrowserActivity.contentFrame.getChildAt(NakedBrowserActivity.contentFrame.getChildCount() - 1) instanceof BlockingFrameLayout);
		assertEquals(View.INVISIBLE, NakedBrowserActivity.contentLayout.getVisibility());
		chrome.onHideCustomView();
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, NakedBrowserActivity.contentLayout.getVisibility());
	}
}
