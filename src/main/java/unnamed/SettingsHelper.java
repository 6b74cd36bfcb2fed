package unnamed;

import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.Button;

import com.syvofen.nakedbrowser.NakedBrowserActivity;
import com.syvofen.nakedbrowser.R;

/**
 * Applies the settings that are not per tab, and hands every change to each open tab. The
 * browser data screen's confirmations are carried out when they are stored as true.
 */
public final class SettingsHelper implements SharedPreferences.OnSharedPreferenceChangeListener {
	public SettingsHelper(final NakedBrowserActivity browserActivity) {
		activity = browserActivity;
	}

	public void apply() {
		NakedBrowserActivity.prefs.registerOnSharedPreferenceChangeListener(this);
		NakedBrowserActivity.setTabCacheThreshold(Integer.valueOf(NakedBrowserActivity.prefs.getString("numTabCacheThreshold", "6")));
		((Button)NakedBrowserActivity.rootView.findViewById(R.id.spacerMinTabHeight)).setMaxLines(Integer.valueOf(NakedBrowserActivity.prefs.getString("numTabRows", "2")));
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		if (key == null) return;
		for (final BrowserTab tab : NakedBrowserActivity.tabs) tab.onPreferenceChanged(key);
		if (key.startsWith("clear") && prefs.getBoolean(key, false)) {
			if (key.equals("clearhistory")) {
				NakedBrowserActivity.getDataStore().deleteHistory(null);
				HistoryList.loadHistory();
			} else if (key.equals("clearcookies")) {
				CookieManager.getInstance().removeAllCookies(null);
			} else if (key.equals("clearcache")) {
				if (NakedBrowserActivity.currentTab != null && NakedBrowserActivity.currentTab.webView != null) NakedBrowserActivity.currentTab.webView.clearCache(true);
			} else if (key.equals("clearformdata")) {
				WebViewDatabase.getInstance(activity).clearFormData();
			}
			activity.showMessage("Cleared.");
		}
		apply();
	}

	final NakedBrowserActivity activity;
}
