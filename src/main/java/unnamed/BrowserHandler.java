package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.syvofen.nakedbrowser.MyWebView;
import com.syvofen.nakedbrowser.NakedBrowserActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * msg.what selects the action. The type of msg.obj depends on that code.
 */
public class BrowserHandler extends Handler {

	public BrowserHandler(final NakedBrowserActivity browserActivity) {
		activity = browserActivity;
	}
	
	@Override
	public void handleMessage(final Message msg) {
		HashMap<String, WebView> map;
		WebView view;
		String url;
		int itemId;
		switch (msg.what) {
			case 100: {
				url = (String)msg.getData().get("url");
				if (url != null && url.length() != 0) {
					map = (HashMap)msg.obj;
					view = (WebView)map.get("webview");
					itemId = msg.arg1;
					// arg1 is 100 plus a link action, so 103 gives action 3. Codes of 106 and
					// above are ignored. The action applies only to the current tab's view and
					// needs a non-empty url.
					if (itemId < 106 && NakedBrowserActivity.currentTab.webView == view) {
						NakedBrowserActivity.pendingText = url;
						NakedBrowserActivity.handleLinkAction(activity,itemId-100);
					}
				}
				break;
			}
			case 101: {
				//cancel all page loading
				if (NakedBrowserActivity.getWakeLock().isHeld()) {
					for (final BrowserTab tab : NakedBrowserActivity.tabs) {
						if (tab != null && tab.webView != null) tab.webView.stopLoading();
					}
					NakedBrowserActivity.releaseWakeLock();
				}
				break;
			}
			case 102: {
				// Scrolls the tab bar so the current tab button's left edge is at the start.
				NakedBrowserActivity.getTabBarScroller().scrollTo(NakedBrowserActivity.currentTab.button.getLeft(),0);
				break;
			}
			case 103: {
				NakedBrowserActivity.getTabBarScroller().fullScroll(View.FOCUS_RIGHT);
				break;
			}
			case 104: {
				activity.showKeyboard();
				break;
			}
			case 105: {
				((MyWebView)msg.obj).oneFingerZoom = 0;
				break;
			}
			case 106: {
				if (NakedBrowserActivity.prefs.getBoolean("newtabkeyboard",true)) {
					activity.setToolbarHidden(false);
					NakedBrowserActivity.urlEdit.requestFocus(View.FOCUS_DOWN);
				}
				break;
			}
			case 109: {
				activity.showPageControls();
				break;
			}
			case 118: {
				NakedBrowserActivity.openUrl(activity,(String)msg.obj);
				break;
			}
			case 119: {
				((BrowserTab)msg.obj).detach();
				break;
			}
			case 120: {
				// msg.obj holds the window-creation Message at index 0, whose obj is a
				// WebViewTransport, and the parent tab at index 1. The view is attached before
				// sendToTarget so the receiver gets it.
				final ArrayList list = (ArrayList)msg.obj;
				final Message m = (Message)list.get(0);
				final BrowserTab tab = activity.newTab("no",true,(BrowserTab)list.get(1));
				tab.needsReload = true;
				tab.pendingUrl = ".";
				tab.webView.getSettings().setJavaScriptEnabled(true);
				((WebView.WebViewTransport)m.obj).setWebView(tab.webView);
				m.sendToTarget();
				// Clears a pending "nbmlet:" text so later link actions do not reuse it.
				if (NakedBrowserActivity.pendingText != null && NakedBrowserActivity.pendingText.startsWith("nbmlet:")) NakedBrowserActivity.pendingText = null;
				break;
			}
			case 121: {
				((BrowserTab)msg.obj).activate(false);
				break;
			}
			case 116: {
				activity.updateTabBar();
				break;
			}
			case 123: {
				NakedBrowserActivity.showLocationButtons();
				break;
			}
			case 124: {
				final BrowserTab tab = (BrowserTab)msg.obj;
				try {
					// Progress from 90 to 99 is forced to 100.
					if (tab!=null && tab.progress<100 && tab.progress>89) tab.setProgress(100);
				}
			    catch (final NullPointerException ignored) {}
				break;
			}
			case 1222: {
				try {
					// "s:" plus thousandths of the content height. For example "s:500" with height
					// 2000 at scale 1.5 gives scrollY 1500. A null pendingText is caught.
					if (NakedBrowserActivity.pendingText.startsWith("s:")) NakedBrowserActivity.currentTab.webView.setScrollY((int)(HistoryEntry.toInt(NakedBrowserActivity.pendingText.substring(2))/1000f*NakedBrowserActivity.currentTab.webView.getContentHeight()*NakedBrowserActivity.currentTab.webView.getScale()));
				}
				catch (final NullPointerException ignored) {}
				break;
			}
			case 122: {
				try {
					// Restores the position only while the page is still within 5 px of the top,
					// so it does not override the user's scrolling. arg1 is in thousandths.
					if (NakedBrowserActivity.currentTab.webView.getScrollY()<5) {
						NakedBrowserActivity.currentTab.webView.setScrollY((int) (msg.arg1 / 1000f * NakedBrowserActivity.currentTab.webView.getContentHeight() * NakedBrowserActivity.currentTab.webView.getScale()));
					}
				}
				catch (final NullPointerException ignored) {}
				break;
			}
		}
	}

	final NakedBrowserActivity activity;
}
