/*
 * Connects one tab's web view to the browser: loading progress and page titles go straight to the
 * BrowserTab given at construction, while window opening, closing and focus requests go as
 * messages through NakedBrowserActivity.handler. A window request passes only within
 * WINDOW_GRACE_MILLIS of the web view's last tap, or when the activity's allowBlockedContent flag
 * is set, and that flag is cleared by any request that passes. Full-screen content is wrapped in a
 * BlockingFrameLayout placed on the shared content frame, and at most one such view is kept, with
 * its callback, until onHideCustomView removes it.
 */
package com.syvofen.nakedbrowser;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

import unnamed.BlockingFrameLayout;
import unnamed.BrowserTab;

/**
 * One tab's progress, title, windows and full-screen view. A page may open a window only soon
 * after the user tapped it, unless the user allowed blocked content.
 */
public final class ChromeClient extends WebChromeClient {
	/** How long after a tap a page may still open a window. */
	static final long WINDOW_GRACE_MILLIS = 1500L;

	public ChromeClient(final NakedBrowserActivity browserActivity, final BrowserTab browserTab) {
		activity = browserActivity;
		tab = browserTab;
	}

	@Override
	public void onProgressChanged(final WebView view, final int newProgress) {
		tab.setProgress(newProgress);
	}

	@Override
	public void onReceivedTitle(final WebView view, final String title) {
		tab.setTitle(title);
	}

	@Override
	public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
		// A request is blocked when the last tap is more than 1500 ms old and no allowance is
		// pending; a tap at 10000 ms and a request at 12000 ms gives 2000 > 1500, so it is
		// blocked. Returning false tells the WebView no window was made.
		if (System.currentTimeMillis() - ((MyWebView)view).lastTapTime > WINDOW_GRACE_MILLIS && !NakedBrowserActivity.allowBlockedContent) {
			NakedBrowserActivity.hasBlockedContent = true;
			activity.showMessage("Blocked a window the page tried to open.");
			return false;
		}
		// The allowance is used up by this one request, so the next late request is blocked again.
		NakedBrowserActivity.allowBlockedContent = false;
		// The handler gets the result message and the opener tab together, in this order, as
		// message 120.
		final ArrayList<Object> request = new ArrayList<Object>();
		request.add(resultMsg);
		request.add(tab);
		NakedBrowserActivity.handler.obtainMessage(120, request).sendToTarget();
		return true;
	}

	@Override
	public void onCloseWindow(final WebView window) {
		NakedBrowserActivity.handler.obtainMessage(119, tab).sendToTarget();
	}

	@Override
	public void onRequestFocus(final WebView view) {
		NakedBrowserActivity.handler.obtainMessage(121, tab).sendToTarget();
	}

	@Override
	public void onShowCustomView(final View view, final CustomViewCallback callback) {
		// An earlier full-screen view is removed and its callback told first, so the frame never
		// holds two.
		onHideCustomView();
		customView = new BlockingFrameLayout(activity, activity);
		customView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		NakedBrowserActivity.contentFrame.addView(customView);
		customViewCallback = callback;
	}

	@Override
	public void onHideCustomView() {
		// Nothing is shown, so there is nothing to remove and no callback to call; this also makes
		// the call from onShowCustomView harmless.
		if (customView == null) return;
		NakedBrowserActivity.contentFrame.removeView(customView);
		customView = null;
		NakedBrowserActivity.contentLayout.setVisibility(View.VISIBLE);
		// The callback is told only after the view has left the frame and the page layout is
		// visible again.
		customViewCallback.onCustomViewHidden();
	}

	private final NakedBrowserActivity activity;
	private final BrowserTab tab;
	private BlockingFrameLayout customView;
	private CustomViewCallback customViewCallback;
}
