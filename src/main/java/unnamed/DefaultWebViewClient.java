package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvofen.nakedbrowser.MyWebView;
import com.syvofen.nakedbrowser.NakedBrowserActivity;

/**
 * Follows one tab's page loads: its URL, progress, history and the wake lock held while pages
 * load. Mail, file and FTP links go to other apps; a certificate error asks the user.
 */
public class DefaultWebViewClient extends WebViewClient {
	public DefaultWebViewClient(final NakedBrowserActivity browserActivity, final BrowserTab browserTab) {
		activity = browserActivity;
		tab = browserTab;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		final String lcUrl = url.toLowerCase();
		return MyWebView.handleMailto(url, lcUrl) || MyWebView.handleFileUrl(url, lcUrl) || MyWebView.handleFtpUrl(url, lcUrl);
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		tab.setUrl(url);
		// Site options end once the tab leaves the site.
		tab.webView.setOptionsBasedOnURL(url);
		if (tab.progress == 100) tab.setProgress(0);
		if (!NakedBrowserActivity.getWakeLock().isHeld()) {
			NakedBrowserActivity.getWakeLock().acquire();
			// Loading that still runs after two minutes is stopped.
			NakedBrowserActivity.handler.removeMessages(101);
			NakedBrowserActivity.handler.sendEmptyMessageDelayed(101, 120000L);
		}
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		if (!NakedBrowserActivity.isBlankUrl(url)) {
			HistoryList.record(url, view.getTitle());
			tab.addToHistory(url);
		}
		tab.setProgress(100);
		boolean loading = false;
		for (final BrowserTab other : NakedBrowserActivity.tabs) loading |= other.progress < 100;
		if (!loading) NakedBrowserActivity.releaseWakeLock();
		if (tab.hasPicture && tab.contentHeight > 0) {
			NakedBrowserActivity.handler.sendMessageDelayed(NakedBrowserActivity.handler.obtainMessage(122, (int)(tab.scrollY * 1000f / (tab.contentHeight * tab.scale)), 0), 300L);
		}
	}

	/**
	 * Hosts the user accepted before go on; others are asked about once more.
	 */
	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
		final String host = NakedBrowserActivity.getHost(error.getUrl(), "");
		if (NakedBrowserActivity.exemptHosts.contains(host)) {
			handler.proceed();
			return;
		}
		activity.pendingSslError = handler;
		activity.pendingSslHost = host;
		activity.pendingSslTab = tab;
		new AlertDialog.Builder(activity).setTitle("Certificate error").setMessage("The certificate of " + host + " is not trusted. Continue anyway?")
				.setPositiveButton("Continue", new ActivityDialogListener(activity))
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						handler.cancel();
					}
				}).show();
	}

	final NakedBrowserActivity activity;
	final BrowserTab tab;
}
