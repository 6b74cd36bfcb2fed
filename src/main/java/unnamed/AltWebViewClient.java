package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

/**
 * The same client for API 24 and later, where links arrive as requests.
 */
public class AltWebViewClient extends DefaultWebViewClient {
	public AltWebViewClient(final NakedBrowserActivity browserActivity, final BrowserTab browserTab) {
		super(browserActivity, browserTab);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
	}
}
