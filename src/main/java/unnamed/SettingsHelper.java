/*
 * Once apply has registered it, every settings change first goes to each open tab and then
 * triggers the change's own action. The tab cache threshold is read as a string and passed to the
 * activity. A clear key that becomes true wipes history, cookies, the cache or form data and then
 * shows a message.
 */
package unnamed;

import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

/**
 * Follows the settings: hands every change to each open tab and applies the tab cache's
 * threshold. The browser data screen's confirmations are carried out when they are stored as true.
 */
public final class SettingsHelper implements SharedPreferences.OnSharedPreferenceChangeListener {
	public SettingsHelper(final NakedBrowserActivity browserActivity) {
		activity = browserActivity;
	}

	public void apply() {
		NakedBrowserActivity.prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		// A null key arrives when all the preferences are cleared at once.
		if (key == null) return;
		for (final BrowserTab tab : NakedBrowserActivity.tabs) tab.onPreferenceChanged(key);
		if (key.equals("numTabCacheThreshold")) {
			// The value is stored as text, and "6" is used when it is not set.
			NakedBrowserActivity.setTabCacheThreshold(Integer.parseInt(prefs.getString(key, "6")));
		} else if (key.startsWith("clear") && prefs.getBoolean(key, false)) {
			if (key.equals("clearhistory")) {
				// A null where deletes all rows, and rereading leaves the static list empty.
				NakedBrowserActivity.getDataStore().deleteHistory(null);
				HistoryList.loadHistory();
			} else if (key.equals("clearcookies")) {
				CookieManager.getInstance().removeAllCookies(null);
			} else if (key.equals("clearcache")) {
				// WebView's cache belongs to the whole app, so clearing it through the current tab
				// is enough; this is skipped when no tab or view exists yet.
				if (NakedBrowserActivity.currentTab != null && NakedBrowserActivity.currentTab.webView != null) NakedBrowserActivity.currentTab.webView.clearCache(true);
			} else if (key.equals("clearformdata")) {
				WebViewDatabase.getInstance(activity).clearFormData();
			}
			// Shown for any key starting with "clear", even one that matched no branch above.
			activity.showMessage("Cleared.");
		}
	}

	final NakedBrowserActivity activity;
}
