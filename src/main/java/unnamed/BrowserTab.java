/*
 * Models one browser tab: a web view plus its tab-bar button, along with the page state needed to
 * rebuild that view later. The constructor inflates the button, builds and configures the web
 * view, starts a load and leaves the view paused. activate resumes the view and hands the tab to
 * the activity, while deactivate restyles the button and pauses the view. suspend saves state into
 * savedState and destroys the web view, and resume rebuilds it from that bundle, so saveState and
 * restoreState must agree on their keys. Preferences are applied when the view is created and
 * again for each changed key.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syvofen.nakedbrowser.ChromeClient;
import com.syvofen.nakedbrowser.MyWebView;
import com.syvofen.nakedbrowser.NakedBrowserActivity;
import com.syvofen.nakedbrowser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public final class BrowserTab implements View.OnCreateContextMenuListener {
  /**
   * Set to true by markLoadPending and never cleared in this class.
   */
  boolean loadRequested;
  
  /**
   * Shared by every tab. The constructor replaces it with the newest activity and flags
   * timersNeedResume when the activity changes.
   */
  private static NakedBrowserActivity activity;
  
  private String tabId;
  
  /**
   * Stays true until createWebView resumes the web view timers, and is set back to true whenever a
   * tab is built for a different activity.
   */
  private static boolean timersNeedResume = true;
  
  public MyWebView webView;
  
  /**
   * True while this tab is the one shown. activate sets it and deactivate clears it; it gates
   * address bar and progress updates.
   */
  public boolean attached;
  
  public boolean focused;
  
  /**
   * When set, setProgress records 100 whatever value it is passed.
   */
  public boolean forceComplete;
  
  public boolean pendingRefresh;
  
  public boolean paused;
  
  /**
   * Set by restoreState when the bundle carried a saved picture path.
   */
  public boolean hasPicture;
  
  /**
   * Recomputed by setUrl on every URL change.
   */
  public boolean secure;
  
  /**
   * Page geometry read back in restoreState, but only when a picture was saved; scale otherwise
   * keeps its default of 150.
   */
  float scrollY;
  
  float scrollX;
  
  float pageWidth;
  
  float scale = 150.0F;
  
  float contentHeight;
  
  public String url = "";
  
  public String title = "";
  
  /**
   * Starts at 100, so a new tab counts as fully loaded; suspend refuses to act while this is below
   * 100.
   */
  public int progress = 100;
  
  /**
   * Bundle from the last saveState. resume restores from it and then clears it.
   */
  public Bundle savedState;
  
  public boolean needsReload;
  
  public String pendingUrl;
  
  public boolean jsEnabled;
  
  public boolean imagesBlocked;
  
  public boolean pluginsEnabled;
  
  /**
   * Desktop user agent applied when the useragent preference is on; the newer string is chosen
   * above API 20.
   */
  private static String userAgent = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ? "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.111 Safari/537.36" : "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840 Safari/537.36";
  
  /**
   * The tab that opened this one. getOpenerTab returns it only while its host still equals
   * openerHost.
   */
  private BrowserTab opener = null;
  
  String openerHost = "";
  
  public Button button;
  
  protected int historyIndex = -1;
  
  /**
   * Most recent URL first, capped at 49 entries by addToHistory.
   */
  public ArrayList<String> tabHistory = new ArrayList<String>();
  
  /**
   * setUrl never marks a URL equal to this one as secure.
   */
  protected String previousUrl = "";
  
  /**
   * Substitutes an empty string when the key is absent or holds null, so callers can safely call
   * equals or getHost on the result.
   */
  private static String stringOrEmpty(Bundle bundle, String key) {
    String value = bundle.getString(key);
    if (value == null)
      value = ""; 
    return value;
  }
  
  /**
   * Pushes every stored preference onto the given settings. The tab row count is applied to the
   * spacer and to this button even when there is no web view; everything after that needs one.
   * parseInt and the enum valueOf calls throw if a stored value does not match, for example a
   * textsize that is not a TextSize constant. The method ends by calling updatePluginState and
   * updateUserAgent, which use the web view's own settings.
   */
  private void applySettings(WebSettings webSettings) {
    int rows = Integer.parseInt(NakedBrowserActivity.prefs.getString("numTabRows", "2"));
    ((Button)NakedBrowserActivity.rootView.findViewById(R.id.spacerMinTabHeight)).setMaxLines(rows);
    this.button.setMaxLines(rows);
    if (this.webView == null)
      return; 
    this.webView.setZoomControlVisibility(NakedBrowserActivity.prefs.getBoolean("zoombuttons", false));
    webSettings.setJavaScriptEnabled(NakedBrowserActivity.prefs.getBoolean("JavaScript", true));
    updatePluginState();
    webSettings.setTextSize(WebSettings.TextSize.valueOf(NakedBrowserActivity.prefs.getString("textsize", "NORMAL")));
    webSettings.setBlockNetworkImage(NakedBrowserActivity.prefs.getBoolean("blockimages", false));
    webSettings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(NakedBrowserActivity.prefs.getString("zoomlevel", "MEDIUM")));
    webSettings.setLoadWithOverviewMode(NakedBrowserActivity.prefs.getBoolean("overview", false));
    webSettings.setSavePassword(NakedBrowserActivity.prefs.getBoolean("savepasswords", false));
    webSettings.setSaveFormData(NakedBrowserActivity.prefs.getBoolean("saveformdata", false));
    webSettings.setUseWideViewPort(NakedBrowserActivity.prefs.getBoolean("wideviewport", true));
    updateUserAgent();
  }
  
  /**
   * Loads the stored url again rather than calling the web view's reload. Callers change web
   * settings first, so the new load uses those settings.
   */
  private void reload() {
    this.needsReload = true;
    this.pendingUrl = null;
    this.webView.loadUrl(this.url);
  }
  
  /**
   * Timers are resumed for the first web view each activity creates, since a closed activity
   * paused them.
   */
  private void createWebView() {
    this.webView = new MyWebView(activity, this);
    if (timersNeedResume) {
      timersNeedResume = false;
      this.webView.resumeTimers();
    } 
    WebSettings webSettings = this.webView.getSettings();
    // Mixed-content mode is only set above API 20.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); 
    this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    webSettings.setBuiltInZoomControls(true);
    applySettings(webSettings);
    webSettings.setAllowFileAccess(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDatabasePath(NakedBrowserActivity.databasePath);
    webSettings.setAppCacheEnabled(true);
    webSettings.setDomStorageEnabled(true);
    // 2621440 bytes is 2.5 MiB of app cache.
    webSettings.setAppCacheMaxSize(2621440L);
    webSettings.setAppCachePath(NakedBrowserActivity.appCachePath);
    webSettings.setNeedInitialFocus(false);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setSupportMultipleWindows(true);
    // The activity's static flag chooses which client class handles navigation for every new view.
    if (NakedBrowserActivity.useAltWebViewClient) {
      this.webView.setWebViewClient(new AltWebViewClient(activity, this));
    } else {
      this.webView.setWebViewClient(new DefaultWebViewClient(activity, this));
    } 
    this.webView.setWebChromeClient(new ChromeClient(activity, this));
  }
  
  /**
   * Attaches the listeners and scroll behaviour to the current view. It must follow each
   * createWebView call, both in the constructor and in resume, because each rebuild makes a new
   * view that has none of them.
   */
  private void configureWebView() {
    this.webView.setDownloadListener(activity);
    this.webView.setOnCreateContextMenuListener(this);
    this.webView.setMapTrackballToArrowKeys(false);
    this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    this.webView.setScrollbarFadingEnabled(true);
  }
  
  /**
   * Gives the button its unselected look: deselected background and white text. activate later
   * turns the text black.
   */
  private void styleTabButton() {
    this.button.setBackgroundDrawable(activity.getResources().getDrawable(R.layout.deselected_tab));
    this.button.setTextColor(Color.WHITE);
  }
  
  /**
   * Clears the field before destroying the view, so the null checks in suspend and resume treat
   * the tab as having no view.
   */
  private void destroyWebView() {
    if (this.webView != null) {
      MyWebView webView = this.webView;
      this.webView = null;
      webView.destroy();
    } 
  }
  
  /**
   * Builds a tab for the activity. A null startUrl loads the home page, and any other value apart
   * from the marker below is loaded as given. The view is paused at the end, so the tab stays
   * inactive until activate resumes it.
   */
  public BrowserTab(NakedBrowserActivity browserActivity, String startUrl, BrowserTab opener) {
    // The check must run before the static field is overwritten, because that order is how a new
    // activity is detected.
    if (activity != browserActivity)
      timersNeedResume = true; 
    activity = browserActivity;
    LayoutInflater layoutInflater = (LayoutInflater)browserActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.button = (Button)layoutInflater.inflate(R.layout.tab_button, NakedBrowserActivity.tabBar, false);
    // Above API 23 the top and bottom padding is zeroed and the side padding is kept.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
      this.button.setPadding(this.button.getPaddingLeft(), 0, this.button.getPaddingRight(), 0); 
    this.button.setWidth(NakedBrowserActivity.tabWidth);
    createWebView();
    // "no" creates the tab without loading anything
    if (startUrl == null) {
      loadHomePage();
    } else if (!startUrl.equals("no")) {
      this.webView.loadUrl(startUrl);
    } 
    configureWebView();
    this.opener = opener;
    // The opener's host is captured now so that getOpenerTab can later tell whether the opener has
    // navigated to another host.
    if (opener != null)
      this.openerHost = NakedBrowserActivity.getHost(opener.url, ""); 
    styleTabButton();
    this.button.setOnClickListener(new TabClickListener(this));
    this.button.setOnLongClickListener(new TabLongClickListener(this, browserActivity));
    NakedBrowserActivity.refreshTabBar();
    this.webView.invokeOnPause();
  }
  
  /**
   * Lifts image blocking on this tab's settings only, leaving the blockimages preference as it is,
   * then reloads so the images are fetched.
   */
  public void unblockImages() {
    this.imagesBlocked = true;
    this.webView.getSettings().setBlockNetworkImage(false);
    reload();
  }
  
  /**
   * Below 100 the button shows a percent prefix; for example, 42 with the title "News" gives "42%
   * News". At 100 it shows the bare title and syncs cookies, and with the alternate client on API
   * 24 it also posts message 124 carrying this tab after 2549 ms.
   */
  public void setProgress(int progress) {
    if (this.forceComplete) {
      this.progress = 100;
    } else {
      this.progress = progress;
    } 
    if (this.progress < 100) {
      this.button.setText(this.progress + "% " + this.title);
    } else {
      this.button.setText(this.title);
      CookieSyncManager.getInstance().sync();
      if (NakedBrowserActivity.useAltWebViewClient && Build.VERSION.SDK_INT == Build.VERSION_CODES.N && 
        NakedBrowserActivity.handler != null)
        NakedBrowserActivity.handler.sendMessageDelayed(NakedBrowserActivity.handler.obtainMessage(124, this), 2549L); 
    } 
    // Only the attached tab drives the activity's progress display.
    if (this.attached)
      NakedBrowserActivity.showProgress(this.progress); 
  }
  
  /**
   * Rebuilds fields and the web view from a saveState bundle, and returns at once on null. If the
   * view restores no history, which includes any empty bundle, the stored url is loaded again
   * unless the title is "restored". If it does restore and a picture path was saved, the geometry
   * fields come back. Below API 19 the picture is also applied through reflection and its file
   * deleted, and any failure there is ignored.
   */
  public void restoreState(Bundle state) {
    WebBackForwardList webBackForwardList = null;
    if (state == null)
      return; 
    boolean empty = state.isEmpty();
    if (!empty) {
      setTitle(stringOrEmpty(state, "CURRTITLE"));
      setUrl(stringOrEmpty(state, "CURRURL"));
      this.opener = NakedBrowserActivity.findTabById(stringOrEmpty(state, "OPENERID"));
      this.openerHost = stringOrEmpty(state, "OPENERHOST");
      // May be null here, in which case getTabId assigns a fresh id on next use.
      this.tabId = state.getString("MYID");
      this.tabHistory = state.getStringArrayList("TABHISTORY");
      if (this.tabHistory == null)
        this.tabHistory = new ArrayList<String>(); 
      // View options are set from the URL before the web view restores its history.
      this.webView.setOptionsBasedOnURL(this.url);
      webBackForwardList = this.webView.restoreState(state);
    } 
    if (webBackForwardList == null) {
      if (!this.title.equals("restored"))
        this.webView.loadUrl(this.url); 
    } else {
      if (!empty && 
        state.containsKey("CURRPICTURE")) {
        this.hasPicture = true;
        this.scrollY = state.getFloat("CURRSCROLLY");
        this.scrollX = state.getFloat("CURRSCROLLX");
        this.pageWidth = state.getFloat("CURRWIDTH");
        this.scale = state.getFloat("CURRSCALE");
        this.contentHeight = state.getFloat("CURRCONTENTHEIGHT");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
          try {
            File file = new File(state.getString("CURRPICTURE"));
            WebView.class.getMethod("restorePicture", Bundle.class, File.class).invoke(this.webView, state, file);
            file.delete();
          } catch (Exception exception) {} 
      } 
      // Focus is requested only after the web view has restored its history.
      this.webView.focusView(163);
    } 
  }
  
  /**
   * Inserts at the front and trims from the end, so the list keeps the 49 newest URLs, duplicates
   * included. For example, adding to 49 entries makes 50, and index 49, the oldest, is removed.
   */
  public void addToHistory(String url) {
    this.tabHistory.add(0, url);
    while (this.tabHistory.size() > 49)
      this.tabHistory.remove(49); 
  }
  
  /**
   * Turns plugins fully on for this tab alone: through PluginState.ON above API 7, and otherwise
   * through a reflective setPluginsEnabled whose failure is ignored. With reload set, the page
   * loads again and a notice is shown.
   */
  public void enablePlugins(boolean reload) {
    this.pluginsEnabled = true;
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    } else {
      try {
        WebSettings.class.getMethod("setPluginsEnabled", boolean.class).invoke(this.webView.getSettings(), true);
      } catch (Exception exception) {}
    } 
    if (reload) {
      reload();
      activity.showMessage("Temporarily turning on plugins.");
    } 
  }
  
  /**
   * Returns the opener only while its current host still equals the host captured when this tab
   * was opened or restored. For example, if the opener started on a.com and has since moved to
   * b.com, the result is null.
   */
  public BrowserTab getOpenerTab() {
    return (this.opener != null && NakedBrowserActivity.getHost(this.opener.url, "").equals(this.openerHost)) ? this.opener : null;
  }
  
  /**
   * Applies one changed preference. The row count is applied even without a web view; other keys
   * need a view and are otherwise ignored, and unknown keys do nothing.
   */
  public void onPreferenceChanged(String key) {
    if (key.equals("numTabRows")) {
      int rows = Integer.parseInt(NakedBrowserActivity.prefs.getString("numTabRows", "2"));
      ((Button)NakedBrowserActivity.rootView.findViewById(R.id.spacerMinTabHeight)).setMaxLines(rows);
      this.button.setMaxLines(rows);
    } else if (this.webView != null) {
      if (key.equals("useragent")) {
        updateUserAgent();
      } else if (key.equals("zoombuttons")) {
        this.webView.setZoomControlVisibility(NakedBrowserActivity.prefs.getBoolean("zoombuttons", false));
      } else if (key.equals("JavaScript")) {
        this.webView.getSettings().setJavaScriptEnabled(NakedBrowserActivity.prefs.getBoolean("JavaScript", true));
      } else if (key.equals("wideviewport")) {
        this.webView.getSettings().setUseWideViewPort(NakedBrowserActivity.prefs.getBoolean("wideviewport", true));
      } else if (key.equals("saveformdata")) {
        this.webView.getSettings().setSaveFormData(NakedBrowserActivity.prefs.getBoolean("saveformdata", false));
      } else if (key.equals("savepasswords")) {
        this.webView.getSettings().setSavePassword(NakedBrowserActivity.prefs.getBoolean("savepasswords", false));
      } else if (key.equals("overview")) {
        this.webView.getSettings().setLoadWithOverviewMode(NakedBrowserActivity.prefs.getBoolean("overview", false));
      } else if (key.equals("plugins")) {
        updatePluginState();
      } else if (key.equals("textsize")) {
        this.webView.getSettings().setTextSize(WebSettings.TextSize.valueOf(NakedBrowserActivity.prefs.getString("textsize", "NORMAL")));
      } else if (key.equals("zoomlevel")) {
        this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.valueOf(NakedBrowserActivity.prefs.getString("zoomlevel", "MEDIUM")));
      } else if (key.equals("blockimages")) {
        this.webView.getSettings().setBlockNetworkImage(NakedBrowserActivity.prefs.getBoolean("blockimages", false));
      } 
    } 
  }
  
  /**
   * Overrides the JavaScript preference for this tab only, with an optional reload.
   */
  public void enableJavaScript(boolean reload) {
    this.jsEnabled = true;
    this.webView.getSettings().setJavaScriptEnabled(true);
    if (reload)
      reload(); 
  }
  
  /**
   * On API 8 and later, the plugins preference (default true) maps to ON_DEMAND or OFF. Earlier
   * releases read the same preference through reflection, but with a default of false.
   */
  public void updatePluginState() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      if (NakedBrowserActivity.prefs.getBoolean("plugins", true)) {
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
      } else {
        this.webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
      } 
    } else {
      try {
        WebSettings.class.getMethod("setPluginsEnabled", boolean.class).invoke(this.webView.getSettings(), NakedBrowserActivity.prefs.getBoolean("plugins", false));
      } catch (Exception exception) {}
    } 
  }
  
  /**
   * Only records a non-null url through setUrl; the web view is not told to navigate.
   */
  protected void loadUrl(String url) {
    if (url != null)
      setUrl(url); 
  }
  
  public void markLoadPending(boolean reload) {
    this.loadRequested = true;
    if (reload)
      reload(); 
  }
  
  /**
   * Passing null gives the web view back its default user agent.
   */
  protected void updateUserAgent() {
    if (NakedBrowserActivity.prefs.getBoolean("useragent", false)) {
      this.webView.getSettings().setUserAgentString(userAgent);
    } else {
      this.webView.getSettings().setUserAgentString(null);
    } 
  }
  
  public void setUrl(String url) {
    String host = NakedBrowserActivity.getHost(url, "");
    this.secure = (url.toLowerCase().startsWith("https") && !url.equals(this.previousUrl) && !NakedBrowserActivity.exemptHosts.contains(host));
    this.url = url;
    if (this.attached)
      NakedBrowserActivity.setAddressBarUrl(url, false); 
  }
  
  /**
   * On an attached tab with detachIfAttached set, this hands off to detach instead. Otherwise
   * resume first rebuilds a suspended view, which is needed because invokeOnResume requires a web
   * view; then the activity selects this tab and it is marked attached.
   */
  public void activate(boolean detachIfAttached) {
    if (this.attached && detachIfAttached) {
      detach();
    } else {
      this.button.setTextColor(Color.BLACK);
      resume();
      this.webView.invokeOnResume();
      activity.selectTab(this);
      this.attached = true;
    } 
  }
  
  /**
   * Saves the web view's history into a new bundle and adds the tab's fields under the keys that
   * restoreState reads. With withPicture set and history saved, it tries through reflection to
   * write a picture file, named by the view's hash code, in pictureDir. The path is recorded under
   * CURRPICTURE only on success, and restoreState uses that key to decide whether to read the
   * geometry back. The bundle is kept in savedState and also returned.
   */
  public Bundle saveState(boolean withPicture) {
    Bundle bundle = new Bundle();
    WebBackForwardList webBackForwardList = this.webView.saveState(bundle);
    if (withPicture && webBackForwardList != null)
      try {
        File file = new File(NakedBrowserActivity.pictureDir, this.webView.hashCode() + ".wvp");
        if ((Boolean)WebView.class.getMethod("savePicture", Bundle.class, File.class).invoke(this.webView, bundle, file))
          bundle.putString("CURRPICTURE", file.getPath()); 
      } catch (Exception exception) {} 
    bundle.putString("CURRURL", this.url);
    bundle.putString("CURRTITLE", this.title);
    bundle.putFloat("CURRSCROLLY", this.webView.getScrollY());
    bundle.putFloat("CURRSCROLLX", this.webView.getScrollX());
    bundle.putFloat("CURRWIDTH", this.webView.getWidth());
    bundle.putFloat("CURRSCALE", this.webView.getScale());
    bundle.putFloat("CURRCONTENTHEIGHT", this.webView.getContentHeight());
    // Without an opener an empty id is stored, the same value stringOrEmpty yields for a missing
    // key.
    bundle.putString("OPENERID", (this.opener != null) ? this.opener.getTabId() : "");
    bundle.putString("OPENERHOST", this.openerHost);
    // getTabId assigns an id on the first save if none exists yet.
    bundle.putString("MYID", getTabId());
    bundle.putStringArrayList("TABHISTORY", this.tabHistory);
    this.savedState = bundle;
    return bundle;
  }
  
  /**
   * Replaces the button text, including any progress prefix that setProgress added.
   */
  public void setTitle(String title) {
    this.title = title;
    this.button.setText(title);
  }
  
  /**
   * Returns false and does nothing when there is no web view or the page is still loading.
   * Otherwise it italicizes the button, saves state with a picture and destroys the view.
   */
  public boolean suspend() {
    boolean suspended = true;
    if (this.webView == null || this.progress < 100) {
      suspended = false;
    } else {
      this.button.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
      saveState(true);
      destroyWebView();
    } 
    return suspended;
  }
  
  /**
   * Returns true only if a view was rebuilt. The steps run in the constructor's order (create,
   * then configure) before restoring, and savedState is cleared once applied.
   */
  public boolean resume() {
    boolean rebuilt = false;
    if (this.webView == null) {
      this.button.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
      createWebView();
      configureWebView();
      restoreState(this.savedState);
      this.savedState = null;
      rebuilt = true;
    } 
    return rebuilt;
  }
  
  public void deactivate() {
    styleTabButton();
    this.attached = false;
    if (this.pendingRefresh)
      this.pendingRefresh = false; 
    // The view is paused but kept; only suspend destroys it.
    this.webView.invokeOnPause();
  }
  
  /**
   * Leaves the actual detaching to the activity's active-tab handler.
   */
  public void detach() {
    activity.onActiveTabClicked(this);
  }
  
  /**
   * The activity prepares the home page before view options are set from homeUrl and the page
   * loads.
   */
  public void loadHomePage() {
    activity.prepareHomePage();
    this.webView.setOptionsBasedOnURL(NakedBrowserActivity.homeUrl);
    this.webView.loadUrl(NakedBrowserActivity.homeUrl);
  }
  
  /**
   * Creates a random UUID on first use and keeps it from then on; restoreState may replace it with
   * a saved id.
   */
  public String getTabId() {
    if (this.tabId == null)
      this.tabId = UUID.randomUUID().toString(); 
    return this.tabId;
  }
  
  /**
   * Builds a menu for a long-pressed web view only when oneFingerZoom is 0. Editable fields get no
   * menu. The hit's extra becomes the header and is stored in the activity's contextMenuExtra for
   * the item handlers. Every item's click goes to the activity, which tells actions apart by id;
   * image-link items use ids from 100, while image actions reuse ids 2 to 5.
   */
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    if (view instanceof WebView && this.webView.oneFingerZoom == 0) {
      WebView.HitTestResult hitTestResult = this.webView.getHitTestResult();
      if (hitTestResult == null)
        return; 
      int type = hitTestResult.getType();
      if (type == WebView.HitTestResult.EDIT_TEXT_TYPE)
        return; 
      NakedBrowserActivity.contextMenuExtra = hitTestResult.getExtra();
      menu.setHeaderTitle(NakedBrowserActivity.contextMenuExtra);
      switch (type) {
        // Any other hit type starts text selection and adds no items.
        default:
          this.webView.startTextSelection(true);
          break;
        case WebView.HitTestResult.PHONE_TYPE:
          menu.add(0, 3, 0, "Copy phone number").setOnMenuItemClickListener(activity);
          break;
        case WebView.HitTestResult.GEO_TYPE:
          menu.add(0, 3, 0, "Copy address").setOnMenuItemClickListener(activity);
          break;
        case WebView.HitTestResult.EMAIL_TYPE:
          menu.add(0, 223, 0, "Copy email address").setOnMenuItemClickListener(activity);
          menu.add(0, 224, 0, "Copy link URL").setOnMenuItemClickListener(activity);
          break;
        case WebView.HitTestResult.IMAGE_TYPE:
          menu.add(0, 3, 0, "Copy image URL").setOnMenuItemClickListener(activity);
          menu.add(0, 4, 0, "Save image").setOnMenuItemClickListener(activity);
          menu.add(0, 2, 0, "View image in new tab").setOnMenuItemClickListener(activity);
          menu.add(0, 5, 0, "Share image URL").setOnMenuItemClickListener(activity);
          break;
        case WebView.HitTestResult.SRC_ANCHOR_TYPE:
          menu.add(0, 0, 0, "Open").setOnMenuItemClickListener(activity);
          menu.add(0, 1, 0, "Open in new tab").setOnMenuItemClickListener(activity);
          menu.add(0, 2, 0, "Open in new tab & VIEW").setOnMenuItemClickListener(activity);
          menu.add(0, 3, 0, "Copy link").setOnMenuItemClickListener(activity);
          menu.add(0, 4, 0, "Download").setOnMenuItemClickListener(activity);
          menu.add(0, 5, 0, "Share link").setOnMenuItemClickListener(activity);
          break;
        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
          menu.add(0, 100, 0, "Open").setOnMenuItemClickListener(activity);
          menu.add(0, 101, 0, "Open in new tab").setOnMenuItemClickListener(activity);
          menu.add(0, 102, 0, "Open in new tab & VIEW").setOnMenuItemClickListener(activity);
          menu.add(0, 103, 0, "Copy link").setOnMenuItemClickListener(activity);
          menu.add(0, 3, 0, "Copy image URL").setOnMenuItemClickListener(activity);
          menu.add(0, 4, 0, "Save image").setOnMenuItemClickListener(activity);
          menu.add(0, 104, 0, "Download linked content").setOnMenuItemClickListener(activity);
          menu.add(0, 105, 0, "Share link").setOnMenuItemClickListener(activity);
          menu.add(0, 5, 0, "Share image URL").setOnMenuItemClickListener(activity);
          menu.add(0, 2, 0, "View image in new tab").setOnMenuItemClickListener(activity);
          break;
      } 
    } 
  }
}
