/*
 * Runs the browser's single screen: onCreate finds the views and creates the handler, then
 * StartupTask and SetupTask call back the static setup methods (initActivity, setupViews,
 * setupToolbar, setupTabs, restoreTabs, finishStartup). Its views, tabs and flags are kept in
 * static fields, so tabs, web views, listeners and the handler reach them without a reference to
 * the activity, and much of the work is passed on as numbered handler messages. Tabs live in tabs,
 * in tab-bar order, and in tabUse, in order of use, where selectTab suspends old web views past a
 * threshold. Address-bar text becomes a URL or a search URL, and onStop saves every tab's state
 * for the next start.
 */
package com.syvofen.nakedbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import unnamed.BrowserHandler;
import unnamed.BrowserTab;
import unnamed.DataStore;
import unnamed.HistoryAdapter;
import unnamed.HistoryEntry;
import unnamed.HistoryList;
import unnamed.SettingsHelper;
import unnamed.StartupData;
import unnamed.StartupTask;
import unnamed.SuggestionLoader;
import unnamed.SetupTask;

/**
 * The browser: a tab bar, an address bar with search and suggestions, and the current tab's page.
 * Its views and state are static, shared with the tabs, web views and listeners.
 */
public final class NakedBrowserActivity extends Activity implements MenuItem.OnMenuItemClickListener, DownloadListener {
	public static SharedPreferences prefs;
	public static BrowserTab currentTab;
	/**
	 * Kept in tab-bar order; updateTabBar adds the buttons in this order.
	 */
	public static ArrayList<BrowserTab> tabs = new ArrayList<BrowserTab>();
	public static BrowserHandler handler;
	public static MyEditText urlEdit;
	public static View rootView;
	public static View mainLayout;
	public static ViewGroup contentLayout;
	public static FrameLayout contentFrame;
	public static LinearLayout tabBar;
	/**
	 * A third of the screen width, set in setupTabs.
	 */
	public static int tabWidth;
	public static String homeUrl;
	public static String databasePath;
	public static String appCachePath;
	public static File pictureDir;
	/**
	 * True above API 23.
	 */
	public static boolean useAltWebViewClient = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
	/** Hosts whose certificate error the user accepted. */
	public static final HashSet<String> exemptHosts = new HashSet<String>();
	/**
	 * The URL or text that link actions and engine searches (menu ids from 600) work on.
	 */
	public static String pendingText;
	public static String contextMenuExtra;
	/**
	 * Set by ChromeClient when it blocks a window; allowBlocked turns it into a one-time
	 * allowance.
	 */
	public static boolean hasBlockedContent;
	/** Lets the next window request through (tools menu, 418). */
	public static boolean allowBlockedContent;
	/**
	 * Filled by onStop and by start-up; while it holds states, setupTabs opens no start tab.
	 */
	public static ArrayList<Bundle> savedTabs = new ArrayList<Bundle>();
	public static StartupData startupData;
	public static HistoryAdapter historyAdapter;
	/** The content frame's position on screen, kept by updateLayout. */
	public static int viewTop, viewLeft, bottomEdgeY;
	/** Touch distances in pixels, set by SetupTask from the system touch slop. */
	public static int swipeDistance, closeDistance, sideTolerance, edgeWidth, tapSlop, zoomStepDistance;

	/**
	 * Kept while the certificate dialog is open and used by onDialogConfirmed.
	 */
	public SslErrorHandler pendingSslError;
	public String pendingSslHost;
	public BrowserTab pendingSslTab;

	/**
	 * The latest created instance; the static methods reach the system and its views through it.
	 */
	private static NakedBrowserActivity activity;
	private static boolean initialized;
	private static DataStore dataStore;
	private static SettingsHelper settingsHelper;
	private static PowerManager.WakeLock wakeLock;
	private static ClipboardManager clipboard;
	/**
	 * How many tabs may keep a live web view before selectTab suspends the least recently used
	 * ones.
	 */
	private static int tabCacheThreshold = 6;
	/** Tabs by last use, least recent first, for the tab cache. */
	private static final ArrayList<BrowserTab> tabUse = new ArrayList<BrowserTab>();
	/** States of closed tabs, the latest first, for "Undo close tab". */
	private static final ArrayList<Bundle> closedTabs = new ArrayList<Bundle>();
	/** 8-character query prefixes that gave no suggestions. */
	private static final HashSet<String> noSuggestionPrefixes = new HashSet<String>();

	/**
	 * Tells every tab with a web view whether the network is up; no active network counts as
	 * offline.
	 */
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final NetworkInfo info = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			for (final BrowserTab tab : tabs) {
				if (tab.webView != null) tab.webView.setNetworkState(info != null && info.isConnected());
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Tabs sync cookies through it when a page has loaded.
		CookieSyncManager.createInstance(this);
		// dataStore is static and outlives an earlier instance of the activity, so the old store
		// is closed first.
		if (dataStore != null) dataStore.close();
		dataStore = new DataStore(getApplicationContext());
		startupData = new StartupData(this);
		settingsHelper = new SettingsHelper(this);
		// The static tab state is reset so that tabs of an earlier instance, with views of its
		// layout, are not shown here.
		tabs = new ArrayList<BrowserTab>();
		tabUse.clear();
		currentTab = null;
		setContentView(R.layout.main);
		rootView = findViewById(R.id.rootView);
		mainLayout = findViewById(R.id.mainLayout);
		contentLayout = (ViewGroup)findViewById(R.id.contentLayout);
		contentFrame = (FrameLayout)findViewById(R.id.contentFrame);
		tabBar = (LinearLayout)findViewById(R.id.tabBar);
		urlEdit = (MyEditText)findViewById(R.id.urlEdit);
		// Created before the start-up task, since later setup steps such as restoreTabs post to
		// it.
		handler = new BrowserHandler(this);
		// Everything else, including the setup calls below, is done through this task.
		new StartupTask(this, this).execute();
	}

	// ---- start-up, called by StartupTask and SetupTask ----

	public static boolean isInitialized() {
		return initialized;
	}

	public static void setInitialized(final boolean value) {
		initialized = value;
	}

	/**
	 * Once per process: where the web views keep their data and where the start page lives.
	 */
	public static void initActivity(final NakedBrowserActivity browser) {
		// Private app directories, so other apps cannot read the web data.
		databasePath = browser.getDir("webdata", MODE_PRIVATE).getPath();
		appCachePath = browser.getDir("appcache", MODE_PRIVATE).getPath();
		pictureDir = browser.getDir("pictures", MODE_PRIVATE);
		// isBlankUrl and hasSiteOptions compare page URLs with this file URI.
		homeUrl = Uri.fromFile(new File(browser.getFilesDir(), "start.html")).toString();
	}

	public static DataStore getDataStore() {
		return dataStore;
	}

	public static SettingsHelper getSettingsHelper() {
		return settingsHelper;
	}

	/**
	 * Hands on a URL that started the activity, once the tabs exist, and follows the network.
	 */
	public void finishStartup() {
		// The VIEW intent that started the activity is handled only now, once the tabs can take
		// it; onDestroy unregisters the receiver.
		handleViewIntent(getIntent());
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void setupViews() {
		// One listener for all toolbar and menu buttons; onMenuButton tells them apart by view id.
		final View.OnClickListener menuClicks = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				activity.onMenuButton(v.getId());
			}
		};
		for (final int id : new int[] { R.id.btNewTab, R.id.btBack, R.id.btForward, R.id.btReload, R.id.btStop, R.id.btFind, R.id.btShare, R.id.btHistory,
				R.id.btSettings, R.id.btBrowserData, R.id.btSelectText, R.id.btSideNewTab, R.id.btPageUp, R.id.btPageDown, R.id.btFindNext, R.id.btFindClose }) {
			rootView.findViewById(id).setOnClickListener(menuClicks);
		}
		((EditText)rootView.findViewById(R.id.findText)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

			@Override
			public void afterTextChanged(final Editable s) {
				// Every change to the find text searches the page again, so currentTab must
				// already exist.
				currentTab.webView.findAllAsync(s.toString());
			}
		});
	}

	public static void setupToolbar(final NakedBrowserActivity browser) {
		final View.OnClickListener toolbarClicks = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The search button searches the field's text with the first engine; the tools
				// button opens its context menu.
				if (v == getSearchButton()) browser.search(urlEdit.getText().toString(), 0);
				else v.showContextMenu();
			}
		};
		getSearchButton().setOnClickListener(toolbarClicks);
		getToolsButton().setOnClickListener(toolbarClicks);
		browser.setToolbarHidden(false);
	}

	/**
	 * Opens the start page in a first tab unless saved tabs will be restored.
	 */
	public static void setupTabs(final NakedBrowserActivity browser) {
		// On a screen 1080 pixels wide each tab gets 360 pixels.
		tabWidth = browser.getResources().getDisplayMetrics().widthPixels / 3;
		// A start tab is made only when there are no tabs and none saved to restore.
		if (tabs.isEmpty() && savedTabs.isEmpty()) browser.newTab(null, true, null);
	}

	public static void startSetupTask(final NakedBrowserActivity browser, final NakedBrowserActivity context) {
		new SetupTask(browser, context).execute();
	}

	public static void initModernApis() {
		clipboard = (ClipboardManager)activity.getSystemService(CLIPBOARD_SERVICE);
	}

	public static void setTabCacheThreshold(final int threshold) {
		tabCacheThreshold = threshold;
	}

	/**
	 * Called by SetupTask: the tabs are made once the setup is done. With
	 * activate, the tab that was current is shown, unless a link that started the activity
	 * already shows its own.
	 */
	public static void restoreTabs(final ArrayList<Bundle> saved, final boolean activate) {
		// Posted to the handler, so the tabs are made on its thread after the setup task has
		// finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				BrowserTab shown = null;
				for (final Bundle state : saved) {
					// Each tab is made hidden and then filled from its saved state.
					final BrowserTab tab = activity.newTab("no", false, null);
					tab.restoreState(state);
					// The NBCURRENT flag is written by onStop.
					if (state.getBoolean("NBCURRENT")) shown = tab;
				}
				// With three saved tabs, the second flagged current, activate true and nothing
				// shown yet, the second is shown; with activate false, the first. When a tab is
				// already current, for example from a VIEW intent, neither branch runs.
				if (activate && shown != null && currentTab == null) shown.activate(false);
				else if (currentTab == null && !tabs.isEmpty()) tabs.get(0).activate(false);
			}
		});
	}

	public static void setPref(final String key, final boolean value) {
		// apply writes in the background and does not report failure.
		prefs.edit().putBoolean(key, value).apply();
	}

	public static boolean isBlankUrl(final String url) {
		// Null, empty, about:blank and the start page all count as blank.
		return url == null || url.length() == 0 || url.equals("about:blank") || url.equals(homeUrl);
	}

	public static void scheduleUpdate(final long delay) {
		// Runs updateLayout on the handler's thread after delay milliseconds.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateLayout();
			}
		}, delay);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleViewIntent(intent);
	}

	private void handleViewIntent(final Intent intent) {
		// Only VIEW intents with a data URI count; the URL string goes as message 118.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null) handler.obtainMessage(118, intent.getDataString()).sendToTarget();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the current tab is paused here; selectTab deactivates other tabs when it switches
		// away from them.
		if (currentTab != null && currentTab.webView != null) {
			currentTab.webView.invokeOnPause();
			currentTab.webView.pauseTimers();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (currentTab != null && currentTab.webView != null) {
			// Resumed in the reverse order of onPause.
			currentTab.webView.resumeTimers();
			currentTab.webView.invokeOnResume();
		}
	}

	/**
	 * Saves the open tabs for the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// With no tabs nothing is saved, so the previous savedTabs and stored tabs stay.
		if (tabs.isEmpty()) return;
		final ArrayList<Bundle> states = new ArrayList<Bundle>();
		for (final BrowserTab tab : tabs) {
			// A live web view gives a fresh state; a suspended tab gives the state it kept when it
			// was suspended.
			final Bundle state = tab.webView != null ? tab.saveState(false) : tab.savedState;
			state.putBoolean("NBCURRENT", tab == currentTab);
			states.add(state);
		}
		savedTabs = states;
		// The states are kept in memory and written to the data store.
		dataStore.saveTabs(states);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(networkReceiver);
		super.onDestroy();
	}

	// ---- URLs ----

	/**
	 * The URL's host, or the default when it has none.
	 */
	public static String getHost(final String url, final String defaultHost) {
		final String host = url == null ? null : Uri.parse(url).getHost();
		return host == null ? defaultHost : host;
	}

	/**
	 * The start page runs its own script, whatever the JavaScript setting.
	 */
	public static boolean hasSiteOptions(final String url) {
		return url != null && url.equals(homeUrl);
	}

	public static String siteKey(final String url) {
		// The host, or the whole URL when it has none, so "about:blank" is its own key.
		return getHost(url, url);
	}

	public static String viewportWidthScript(final String width) {
		// A javascript: URL that adds a viewport meta tag when the page lacks one, then sets its
		// width; "device-width" gives "width=device-width".
		return "javascript:(function(){var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}m.content='width=" + width + "';})()";
	}

	/**
	 * Text with a scheme, or a host-like word without spaces, is a URL; other text is searched.
	 */
	static String toUrl(final String text, final String[][] engines) {
		// Empty text, text with "://" and the listed schemes (any letter case) are left as they
		// are.
		if (text.length() == 0 || text.contains("://") || text.matches("(?i)(about|javascript|mailto|file|data):.*")) return text;
		if (!text.contains(" ") && (text.contains(".") || text.startsWith("localhost"))) return "http://" + text;
		return searchUrl(text, engines[0]);
	}

	static String searchUrl(final String text, final String[] engine) {
		try {
			// Form encoding turns "a b" into "a+b", which replaces every %s in the engine's URL.
			// UTF-8 is always supported in Java, so the catch does not run in practice.
			return engine[1].replace("%s", URLEncoder.encode(text, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each engine's name at [i][0] and its search URL, %s for the query, at [i][1].
	 */
	public static String[][] getSearchEngines(final Context context) {
		final String[] items = context.getResources().getStringArray(R.array.search_engines);
		final String[][] engines = new String[items.length][];
		for (int i = 0; i < items.length; i++) engines[i] = items[i].split("\\|");
		return engines;
	}

	void search(final String text, final int engine) {
		// The field is left before loading, so the address bar shows the page's URL again.
		leaveUrlEdit();
		currentTab.webView.loadUrl(searchUrl(text, getSearchEngines(this)[engine]));
	}

	public void submitUrl() {
		// Trimmed, so " example.com " is still taken as an address.
		final String text = urlEdit.getText().toString().trim();
		leaveUrlEdit();
		currentTab.webView.loadUrl(toUrl(text, getSearchEngines(this)));
	}

	/**
	 * The field gives up its focus, so that it shows the page's address again, and the page takes
	 * it.
	 */
	private static void leaveUrlEdit() {
		// currentTab must be set; the focus goes to its web view.
		hideSuggestions();
		urlEdit.clearFocus();
		currentTab.webView.focusView(View.FOCUS_DOWN);
	}

	public void cancelUrlEdit() {
		// The field gets the page's URL back before it loses focus, so the typed text is dropped.
		urlEdit.setText(currentTab.url);
		leaveUrlEdit();
	}

	/**
	 * With load, the current tab opens the URL; otherwise the address bar shows it unless the
	 * user is editing.
	 */
	public static void setAddressBarUrl(final String url, final boolean load) {
		if (load) {
			leaveUrlEdit();
			currentTab.webView.loadUrl(url);
		} else {
			// While the user edits, the field keeps the typed text.
			urlEdit.setTextIfNotInEdit(url);
			urlEdit.setSecure(currentTab.secure);
		}
	}

	public static void openUrl(final NakedBrowserActivity browser, final String url) {
		// No opener, so the tab goes at the end and is shown.
		browser.newTab(url, true, null);
	}

	/**
	 * Writes the start page once per setup.
	 */
	public void prepareHomePage() {
		// The "startpagewritten" setting makes this run once; after a failed write it stays false
		// and the next call tries again.
		if (prefs.getBoolean("startpagewritten", false)) return;
		try {
			final FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "start.html"));
			out.write(("<html><head><title>Start</title><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
					+ "<h1>Naked Browser</h1><p>Type an address or a search into the bar above.</p>"
					+ "<p id=\"time\"></p><script>document.getElementById('time').textContent=new Date().toDateString();</script></body></html>").getBytes("UTF-8"));
			out.close();
			setPref("startpagewritten", true);
		} catch (final IOException e) {
			showMessage("Cannot write the start page.");
		}
	}

	// ---- suggestions ----

	public static String getCurrentQuery() {
		return urlEdit.getText().toString();
	}

	public void updateSuggestions() {
		final String query = getCurrentQuery();
		getSuggestionList().removeAllViews();
		// A query of 8 or more characters whose first 8 already gave nothing is not fetched: with
		// "weatherx" marked, "weatherxyz" only clears the list.
		if (query.length() > 7 && noSuggestionPrefixes.contains(query.substring(0, 8))) return;
		rootView.findViewById(R.id.suggestionScroller).setVisibility(View.VISIBLE);
		// Loaders run on the thread pool, so several queries may be fetched at once.
		new SuggestionLoader(this, query, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void markNoSuggestions(final String prefix) {
		noSuggestionPrefixes.add(prefix);
	}

	/**
	 * Asks the suggestion service (the "suggestionurl" setting, the query appended) for an
	 * OpenSearch answer: [query, [suggestion, ...]]. Any failure gives no suggestions.
	 */
	public static ArrayList<String> fetchSuggestions(final String query) {
		final ArrayList<String> result = new ArrayList<String>();
		try {
			// The query is form-encoded and appended to the setting's URL, or to the built-in URL
			// when the setting is absent.
			final HttpURLConnection connection = (HttpURLConnection)new URL(prefs.getString("suggestionurl", activity.getString(R.string.suggestion_url)) + URLEncoder.encode(query, "UTF-8")).openConnection();
			// Connecting and each read give up after 5 seconds, which falls into the catch below.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			// Reads until read returns -1 at the end of the body.
			for (int n; (n = in.read(buffer)) > 0;) body.write(buffer, 0, n);
			in.close();
			// Element 1 of the answer is the suggestion array; element 0, the query, is not read.
			final JSONArray list = new JSONArray(body.toString("UTF-8")).getJSONArray(1);
			for (int i = 0; i < list.length(); i++) result.add(list.getString(i));
		} catch (final Exception e) {
			// Suggestions read before a failure are dropped as well, so the result is all or
			// nothing.
			result.clear();
		}
		return result;
	}

	public static ViewGroup getSuggestionContainer() {
		return getSuggestionList();
	}

	public static ViewGroup getSuggestionList() {
		return (ViewGroup)rootView.findViewById(R.id.suggestionList);
	}

	public static void setSuggestionText(final Button button, final String text) {
		button.setText(text);
	}

	/**
	 * Visited pages whose URL or title hold the field's text, while the field is being edited.
	 */
	public void refreshSuggestions() {
		// The adapter is null until setup creates it; until then nothing is listed.
		if (historyAdapter == null) return;
		final String text = urlEdit.getText().toString().toLowerCase();
		final ArrayList<HistoryEntry> matches = new ArrayList<HistoryEntry>();
		final HashSet<String> seen = new HashSet<String>();
		// Only while the field has focus and holds text other than the page's URL; otherwise the
		// list empties and is hidden.
		if (urlEdit.hasFocus() && text.length() > 0 && !text.equals(currentTab.url.toLowerCase())) {
			for (final HistoryEntry entry : HistoryList.entries) {
				// The match ignores letter case; seen keeps only the first entry for each URL, in
				// HistoryList's order.
				if ((entry.url.toLowerCase().contains(text) || entry.title.toLowerCase().contains(text)) && seen.add(entry.url)) matches.add(entry);
			}
		}
		historyAdapter.setItems(matches);
		rootView.findViewById(R.id.lvHistoryAndSuggestions).setVisibility(matches.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public static void hideSuggestions() {
		// Hides the fetched suggestions and the history matches together.
		rootView.findViewById(R.id.suggestionScroller).setVisibility(View.GONE);
		getSuggestionList().removeAllViews();
		rootView.findViewById(R.id.lvHistoryAndSuggestions).setVisibility(View.GONE);
	}

	public static void enterUrlEdit() {
		// The toolbar stays up while editing, and the page controls make room for it.
		activity.setToolbarHidden(false);
		rootView.findViewById(R.id.pageControls).setVisibility(View.GONE);
	}

	public static void exitUrlEdit() {
		((InputMethodManager)activity.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(urlEdit.getWindowToken(), 0);
	}

	public static View getSearchButton() {
		return rootView.findViewById(R.id.btSearch);
	}

	public static View getToolsButton() {
		return rootView.findViewById(R.id.btTools);
	}

	public static MyEditText getTextField() {
		return urlEdit;
	}

	public void showKeyboard() {
		urlEdit.requestFocus();
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(urlEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	// ---- tabs ----

	/**
	 * A tab opened by another goes right after it; others go at the end.
	 */
	public BrowserTab newTab(final String url, final boolean show, final BrowserTab opener) {
		final BrowserTab tab = new BrowserTab(this, url, opener);
		// With tabs [A, B, C] and opener A the new tab gets index 1: [A, new, B, C]. An opener
		// that is no longer in the list gives indexOf -1, so the tab goes first.
		final int index = opener == null ? tabs.size() : tabs.indexOf(opener) + 1;
		tabs.add(index, tab);
		// Shown before message 103 is sent.
		if (show) tab.activate(false);
		// Message 103 is sent only when the tab went last, as with no opener or with the last tab
		// as opener.
		if (index == tabs.size() - 1) handler.sendEmptyMessage(103);
		return tab;
	}

	/**
	 * Shows the tab's page and puts it last in the tab cache; past the threshold, the least
	 * recently used tabs with a live web view are suspended.
	 */
	public void selectTab(final BrowserTab tab) {
		// The previous tab is deactivated only when it is another tab with a live web view.
		if (currentTab != null && currentTab != tab && currentTab.webView != null) currentTab.deactivate();
		currentTab = tab;
		// The layout holds one web view at a time; the tab's web view must exist here.
		contentLayout.removeAllViews();
		contentLayout.addView(tab.webView);
		tabUse.remove(tab);
		// Moved to the end, so tabUse runs from least to most recently used.
		tabUse.add(tab);
		int live = 0;
		for (final BrowserTab t : tabUse) if (t.webView != null) live++;
		// The current tab, last in the list, is never suspended; with a threshold of 6 and 8 live
		// web views, suspending goes on from the front until two suspend calls have returned true.
		for (int i = 0; i < tabUse.size() - 1 && live > tabCacheThreshold; i++) {
			if (tabUse.get(i).suspend()) live--;
		}
		// Another tab ends editing: the field shows that tab's address.
		urlEdit.clearFocus();
		urlEdit.setTextIfNotInEdit(tab.url);
		urlEdit.setSecure(tab.secure);
		showProgress(tab.progress);
		// Sent after the field and progress bar show the new tab.
		handler.sendEmptyMessage(102);
	}

	/**
	 * Closes the tab (its button tapped while current, or window.close()); the opener, or else a
	 * neighbour, is shown. The last tab makes way for a new one on the start page.
	 */
	public void onActiveTabClicked(final BrowserTab tab) {
		final int index = tabs.indexOf(tab);
		// A tab that is no longer open is ignored, so a second close does nothing.
		if (index < 0) return;
		// Put first, so "Undo close tab" brings back the latest closed tab.
		closedTabs.add(0, tab.webView != null ? tab.saveState(false) : tab.savedState);
		// The replacement start tab is added before the removal, so tabs is never empty.
		if (tabs.size() == 1) newTab(null, false, null);
		tabs.remove(tab);
		tabUse.remove(tab);
		if (tab == currentTab) {
			BrowserTab next = tab.getOpenerTab();
			// Without a live opener, the tab now at the closed tab's place is shown, or the last
			// one: closing C in [A, B, C] gives min(2, 1) = 1, B; closing A gives index 0, B.
			if (next == null || !tabs.contains(next)) next = tabs.get(Math.min(index, tabs.size() - 1));
			// Cleared, so activating the next tab does not treat the closed tab as current.
			currentTab = null;
			next.activate(false);
		}
		// Destroyed only after another tab has taken the content layout.
		if (tab.webView != null) tab.webView.destroy();
		refreshTabBar();
	}

	public static BrowserTab findTabById(final String id) {
		for (final BrowserTab tab : tabs) {
			// The first tab with an equal id; null when none matches.
			if (tab.getTabId().equals(id)) return tab;
		}
		return null;
	}

	public static void refreshTabBar() {
		// Done through message 116; updateTabBar rebuilds the bar directly from tabs.
		handler.sendEmptyMessage(116);
	}

	public void updateTabBar() {
		tabBar.removeAllViews();
		for (final BrowserTab tab : tabs) tabBar.addView(tab.button);
	}

	public static HorizontalScrollView getTabBarScroller() {
		return (HorizontalScrollView)rootView.findViewById(R.id.tabScroller);
	}

	public void showTabMenu() {
		// Anchored at the current tab's button; the item ids are handled in onMenuItemClick.
		final PopupMenu popup = new PopupMenu(this, currentTab.button);
		final Menu menu = popup.getMenu();
		menu.add(0, 409, 0, "Close tab").setOnMenuItemClickListener(this);
		menu.add(0, 410, 0, "Reload").setOnMenuItemClickListener(this);
		menu.add(0, 412, 0, "Tab history").setOnMenuItemClickListener(this);
		menu.add(0, 407, 0, "Undo close tab").setOnMenuItemClickListener(this);
		popup.show();
	}

	// ---- page, progress and wake lock ----

	public static void showProgress(final int progress) {
		final ProgressBar bar = (ProgressBar)rootView.findViewById(R.id.progress);
		bar.setProgress(progress);
		// The bar hides at 100 and shows for every lower value; INVISIBLE keeps its space in the
		// layout.
		bar.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
	}

	public static PowerManager.WakeLock getWakeLock() {
		if (wakeLock == null) {
			// Made on first use; without reference counting one release frees it however often it
			// was acquired.
			wakeLock = ((PowerManager)activity.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nakedbrowser:load");
			wakeLock.setReferenceCounted(false);
		}
		return wakeLock;
	}

	public static void releaseWakeLock() {
		// Released only when held, and any pending message 101 is dropped.
		if (getWakeLock().isHeld()) getWakeLock().release();
		handler.removeMessages(101);
	}

	public void onDialogConfirmed() {
		// Needs the pending fields set by the certificate dialog; the host is exempt for the rest
		// of the process, and the tab's URL is then set again to its current value.
		exemptHosts.add(pendingSslHost);
		pendingSslError.proceed();
		pendingSslTab.setUrl(pendingSslTab.url);
	}

	@Override
	public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
		// Called by the web view when a link leads to a file it does not show.
		download(url, contentDisposition, mimetype);
	}

	/**
	 * The system's download manager when "systemdownloader" is on, otherwise another app.
	 */
	void download(final String url, final String contentDisposition, final String mimetype) {
		// "systemdownloader" is on by default.
		if (prefs.getBoolean("systemdownloader", true)) {
			final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// The file name comes from the URL, disposition and type, any of which link actions
			// pass as null, and the file goes to the public Downloads folder.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
			((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
			showMessage("Downloading " + url);
		} else {
			startOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "No app can open this.");
		}
	}

	private void startOutside(final Intent intent, final String failure) {
		// When no app takes the intent, the failure text is shown.
		try {
			startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			showMessage(failure);
		}
	}

	void share(final String text) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startOutside(Intent.createChooser(intent, "Share"), "No app can share this.");
	}

	static void copy(final String text) {
		// clipboard is set by initModernApis, which must have run first.
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
		activity.showMessage("Copied.");
	}

	static String pasteText() {
		final ClipData clip = clipboard.getPrimaryClip();
		// An empty clipboard gives ""; coerceToText also turns URIs and intents into text.
		return clip == null || clip.getItemCount() == 0 ? "" : clip.getItemAt(0).coerceToText(activity).toString();
	}

	/**
	 * A link action on pendingText: 0 open, 1 open in a new tab, 2 the same and show it, 3 copy,
	 * 4 download, 5 share.
	 */
	public static void handleLinkAction(final NakedBrowserActivity browser, final int action) {
		// Any other action number does nothing. Actions 1 and 2 put the new tab right after the
		// current one.
		switch (action) {
			case 0: currentTab.webView.loadUrl(pendingText); break;
			case 1: browser.newTab(pendingText, false, currentTab); break;
			case 2: browser.newTab(pendingText, true, currentTab); break;
			case 3: copy(pendingText); break;
			case 4: browser.download(pendingText, null, null); break;
			case 5: browser.share(pendingText); break;
		}
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		final int id = item.getItemId();
		// Ids from 600 search pendingText and ids from 500 the field's text, with engine id - 600
		// or id - 500: 602 searches pendingText with engine 2. This check must come first, since
		// 602 is also over 500.
		if (id >= 600) {
			search(pendingText, id - 600);
		} else if (id >= 500) {
			search(urlEdit.getText().toString(), id - 500);
		} else if (id >= 100 && id <= 105) {
			// Ids 100 to 105 ask the web view for the focused link; the reply comes as message 100
			// with the id as arg1 and a map holding the web view.
			final HashMap<String, Object> target = new HashMap<String, Object>();
			target.put("webview", currentTab.webView);
			currentTab.webView.requestFocusNodeHref(handler.obtainMessage(100, id, 0, target));
		} else if (id <= 5) {
			// Ids 0 to 5 are link actions on the text the context menu was opened for.
			pendingText = contextMenuExtra;
			handleLinkAction(this, id);
		} else {
			// Ids without a case do nothing but still count as handled.
			switch (id) {
				case 223: copy(contextMenuExtra); break;
				case 224: copy("mailto:" + contextMenuExtra); break;
				case 303: copy(urlEdit.getText().toString()); break;
				case 304: download(urlEdit.getText().toString(), null, null); break;
				case 305: share(urlEdit.getText().toString()); break;
				// 306 pastes and opens the text; 307 pastes and puts the cursor at the end for
				// editing.
				case 306: urlEdit.setText(pasteText()); submitUrl(); break;
				case 307: urlEdit.setText(pasteText()); urlEdit.setSelection(urlEdit.length()); break;
				case 407: undoCloseTab(); break;
				case 408: addShortcut(); break;
				case 409: onActiveTabClicked(currentTab); break;
				case 410: currentTab.markLoadPending(true); break;
				case 411: currentTab.enablePlugins(true); break;
				case 412: showTabHistory(); break;
				case 413: setPref("systemdownloader", !prefs.getBoolean("systemdownloader", true)); break;
				case 414: currentTab.unblockImages(); break;
				case 415: currentTab.enableJavaScript(true); break;
				// The allowance is given before the reload, so a window the reloaded page opens
				// can pass.
				case 418: allowBlocked(); currentTab.markLoadPending(true); break;
				case 420: runAll(); break;
			}
		}
		return true;
	}

	private static void allowBlocked() {
		// An allowance is given only if something was blocked, and ChromeClient uses it up on the
		// next window that passes.
		allowBlockedContent = hasBlockedContent;
		hasBlockedContent = false;
	}

	/**
	 * JavaScript, images and blocked content at once, with one reload.
	 */
	private void runAll() {
		// JavaScript is turned on only when the setting has it off, and with false rather than the
		// true of menu item 415.
		if (!prefs.getBoolean("JavaScript", true)) currentTab.enableJavaScript(false);
		allowBlocked();
		// Either the image unblocking or a marked reload is the last step, never both.
		if (prefs.getBoolean("blockimages", false)) currentTab.unblockImages();
		else currentTab.markLoadPending(true);
	}

	private void undoCloseTab() {
		// Nothing to undo: only a message.
		if (closedTabs.isEmpty()) {
			showMessage("No closed tab.");
			return;
		}
		// The latest closed state fills a new tab that goes last and is shown.
		newTab("no", true, null).restoreState(closedTabs.remove(0));
	}

	private void showTabHistory() {
		// Taken as an array once, so the dialog's indexes stay fixed; a chosen URL loads in the
		// current tab.
		final String[] urls = currentTab.tabHistory.toArray(new String[0]);
		new AlertDialog.Builder(this).setTitle("Tab history").setItems(urls, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				setAddressBarUrl(urls[which], true);
			}
		}).show();
	}

	/**
	 * A home-screen shortcut that opens the current page here through a VIEW intent.
	 */
	private void addShortcut() {
		// Addressed to this activity, so the shortcut's VIEW intent reaches handleViewIntent as at
		// start-up or through onNewIntent.
		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(currentTab.url), this, NakedBrowserActivity.class);
		// An empty title gives the URL as the label; the URL is also the shortcut's id.
		final String label = currentTab.title.length() > 0 ? currentTab.title : currentTab.url;
		// Pinned shortcuts exist from API 26.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !((ShortcutManager)getSystemService(SHORTCUT_SERVICE))
				.requestPinShortcut(new ShortcutInfo.Builder(this, currentTab.url).setShortLabel(label).setIntent(view).build(), null)) showMessage("The home screen takes no shortcuts.");
	}

	public void showMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// ---- menus and layout ----

	void onMenuButton(final int id) {
		// A new tab is shown, then message 106 is sent.
		if (id == R.id.btNewTab || id == R.id.btSideNewTab) {
			newTab(null, true, null);
			handler.sendEmptyMessage(106);
		} else if (id == R.id.btBack) {
			// Back and forward are tried only when the web view has somewhere to go.
			if (currentTab.webView.canGoBack()) currentTab.webView.goBack();
		} else if (id == R.id.btForward) {
			if (currentTab.webView.canGoForward()) currentTab.webView.goForward();
		} else if (id == R.id.btReload) {
			currentTab.markLoadPending(true);
		} else if (id == R.id.btStop) {
			currentTab.webView.stopLoading();
		} else if (id == R.id.btShare) {
			share(currentTab.url);
		} else if (id == R.id.btFind) {
			rootView.findViewById(R.id.findBar).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.findText).requestFocus();
			currentTab.webView.applyFindIsUp(true);
		} else if (id == R.id.btFindNext) {
			currentTab.webView.findNext(true);
		} else if (id == R.id.btFindClose) {
			closeFind();
		} else if (id == R.id.btHistory) {
			new HistoryList(this).show();
		} else if (id == R.id.btSettings) {
			startActivity(new Intent(this, PrefsActivity.class));
		} else if (id == R.id.btBrowserData) {
			startActivity(new Intent(this, PrefsActivityBrowserData.class));
		} else if (id == R.id.btSelectText) {
			currentTab.webView.startTextSelection(false);
		} else if (id == R.id.btPageUp) {
			currentTab.webView.pageUp(false);
		} else if (id == R.id.btPageDown) {
			currentTab.webView.pageDown(false);
		}
		// Find, find next, page up and page down keep the menus open; every other button closes
		// both.
		if (id != R.id.btFind && id != R.id.btFindNext && id != R.id.btPageUp && id != R.id.btPageDown) {
			hideMenus();
			hideSideMenu();
		}
	}

	private void closeFind() {
		final View findBar = rootView.findViewById(R.id.findBar);
		// When the find bar is already hidden nothing is cleared or reported.
		if (findBar.getVisibility() != View.VISIBLE) return;
		findBar.setVisibility(View.GONE);
		currentTab.webView.clearMatches();
		currentTab.webView.notifyFindDismissed();
	}

	/**
	 * Where the content frame is on screen, for the gestures.
	 */
	public static void updateLayout() {
		final int[] location = new int[2];
		contentFrame.getLocationOnScreen(location);
		viewLeft = location[0];
		viewTop = location[1];
		// edgeWidth is taken off the bottom: a frame at y 200, 1500 pixels high, with edgeWidth 40
		// gives 1660; before SetupTask sets edgeWidth it is 0.
		bottomEdgeY = viewTop + contentFrame.getHeight() - edgeWidth;
	}

	/**
	 * After the page changed size: the layout is measured again and the toolbar's buttons shown.
	 */
	public static void showLocationButtons() {
		// Measured first, so the gestures use the new frame position.
		updateLayout();
		getSearchButton().setVisibility(View.VISIBLE);
		getToolsButton().setVisibility(View.VISIBLE);
	}

	private static void setVisible(final int id, final boolean visible) {
		rootView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private static boolean isVisible(final int id) {
		return rootView.findViewById(id).getVisibility() == View.VISIBLE;
	}

	public void setToolbarHidden(final boolean hidden) {
		// GONE rather than INVISIBLE, so the page gets the toolbar's space.
		setVisible(R.id.toolbar, !hidden);
	}

	/**
	 * A page load shows the toolbar, and the top menu too when "topmenuonload" is on.
	 */
	public void showToolbar(final boolean loading) {
		setToolbarHidden(false);
		// "topmenuonload" is on by default; without a load only the toolbar comes back.
		if (loading && prefs.getBoolean("topmenuonload", true)) setVisible(R.id.topMenu, true);
	}

	public void showMenus() {
		setToolbarHidden(false);
		setVisible(R.id.topMenu, true);
		// The side menu comes without the page controls.
		showSideMenu(false);
	}

	/**
	 * Closes the top menu; the toolbar goes too unless the address is being edited.
	 */
	public void hideMenus() {
		setVisible(R.id.topMenu, false);
		// While the address is being edited the toolbar stays, so the field stays visible.
		if (!urlEdit.hasFocus()) setToolbarHidden(true);
	}

	public void hideTopMenu() {
		setVisible(R.id.topMenu, false);
	}

	/**
	 * With pageControls, the page controls come with it.
	 */
	public void showSideMenu(final boolean pageControls) {
		setVisible(R.id.sideMenu, true);
		if (pageControls) showPageControls();
	}

	public void hideSideMenu() {
		setVisible(R.id.sideMenu, false);
	}

	public void showPageControls() {
		setVisible(R.id.pageControls, true);
	}

	public void closePopups() {
		// Page controls, find bar and suggestions close; the menus stay.
		setVisible(R.id.pageControls, false);
		closeFind();
		hideSuggestions();
	}

	public void onWebViewTouched() {
		closePopups();
		// Only the keyboard is hidden; the field's focus is left as it is.
		if (urlEdit.hasFocus()) exitUrlEdit();
	}

	/**
	 * An arrow key's own focus move is over once the key is released.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// The event is dispatched first, so handlers still see the flag during the key press.
		final boolean handled = super.dispatchKeyEvent(event);
		// Any key's release clears the flag, not only an arrow's.
		if (event.getAction() == KeyEvent.ACTION_UP) MyEditText.arrowKeyPressed = false;
		return handled;
	}

	/**
	 * Back closes what is open, else goes back in the page.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The Menu key opens the browser's menus, unless "forcesystemmenu" leaves it to the system.
		if (keyCode == KeyEvent.KEYCODE_MENU && !prefs.getBoolean("forcesystemmenu", false)) {
			// The key is taken, so the system menu does not open.
			showMenus();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && currentTab != null) {
			// Back first closes any open menu, page controls or find bar and is used up by that.
			if (isVisible(R.id.topMenu) || isVisible(R.id.sideMenu) || isVisible(R.id.pageControls) || isVisible(R.id.findBar)) {
				hideMenus();
				hideSideMenu();
				closePopups();
				return true;
			}
			// Then it goes back in the page; with no history the system's default handling runs.
			if (currentTab.webView.canGoBack()) {
				currentTab.webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
