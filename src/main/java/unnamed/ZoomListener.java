package unnamed;

import android.widget.ZoomButtonsController;

import com.syvofen.nakedbrowser.MyWebView;

/**
 * Forwards zoom-button presses to the web view and ignores visibility changes.
 */
public class ZoomListener implements ZoomButtonsController.OnZoomListener {
	public ZoomListener(final MyWebView view) {
		webView = view;
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {}
	
	@Override
	public void onZoom(boolean zoomIn) {
		if (zoomIn) webView.zoomIn();
		else webView.zoomOut();
	}

	final MyWebView webView;
}
