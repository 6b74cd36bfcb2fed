/*
 * Ties a WebView to one browser tab's state and to the app's activity, routes navigation, reaches
 * hidden zoom internals by reflection, and turns raw touch input into menu swipes and one-finger
 * zoom. loadUrl sends file directories, ftp and mailto links to other apps, and otherwise updates
 * the tab before loading. Zoom work picks one reflection path on first use, stored in zoomStrategy
 * for stepped zoom and zoomMode for rescaling, and falls back to the public zoom calls.
 * onTouchEvent keeps drag extremes and gesture flags across DOWN, MOVE and UP. The static activity
 * is set by each constructor and used by the static URL handlers, so an instance must exist before
 * those are called.
 */
package com.syvofen.nakedbrowser;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import unnamed.BrowserTab;
import unnamed.ZoomListener;

public final class MyWebView extends WebView {

	/**
	 * Raw action of the event being handled, written at the start of every onTouchEvent call.
	 */
	private int touchAction;
	private float startX, startY;
	/**
	 * Set by the first MOVE with several pointers. While it stays set, every MOVE goes straight to
	 * super, until ACTION_UP refreshes the view and clears it.
	 */
	private boolean multiTouch;
	private float currentX, currentY;
	/**
	 * Smallest raw Y reached during the current drag, reset at ACTION_DOWN.
	 */
	private float topY;
	/**
	 * rightX is the largest raw X reached while the side menu is open. bottomY is the largest raw
	 * Y, and also the lowest point used to decide when an open top menu closes.
	 */
	private float rightX, bottomY;
	private boolean topMenuOpen;
	/**
	 * True when the current touch went down below NakedBrowserActivity.bottomEdgeY, which enables
	 * the bottom-menu gestures.
	 */
	private boolean bottomEdgeTouch;
	private boolean sideMenuOpen;
	private BrowserTab tabState;
	private View zoomControls;
	protected long lastTapTime;
	private float prevY, prevX;
	/**
	 * -1 or 0 when idle, 1 once a double tap arms one-finger zoom, and 2 once at least one zoom
	 * step has run during that drag.
	 */
	public int oneFingerZoom;
	private float zoomCenterX, zoomCenterY;
	/**
	 * These start at -100 so the first touch of a view has no earlier down or up point close to
	 * it.
	 */
	private float downX = -100, downY = -100;
	private float upX = -100, upY = -100;
	/**
	 * zoomMethod is WebView.zoomWithPreview for strategy 1, or ZoomManager.startZoomAnimation for
	 * strategies 2 and 3.
	 */
	private Method zoomMethod, setZoomCenterMethod;
	private static Method onPauseMethod, onResumeMethod;
	private Field zoomCenterXField, zoomCenterYField;
	private static Field zoomButtonsControllerField;
	/**
	 * The hidden ZoomManager instance, which receives the reflective calls when the strategy or
	 * mode is above 1.
	 */
	private Object zoomManager;
	private Field inZoomOverviewField;
	/**
	 * -1 means not yet probed, 0 means public zoomIn/zoomOut, 1 means WebView's own members, 2
	 * means mZoomManager, and 3 means the ZoomManager reached through mProvider.
	 */
	private int zoomStrategy = -1;
	/**
	 * Starts false, so pauseTimers does nothing until resumeTimers has run once.
	 */
	private static boolean timersRunning;
	private Method setZoomScaleMethod;
	private static Method notifyFindDialogDismissedMethod;
	private static Method setFindIsUpMethod;
	private static boolean uaprofCleared;
	private static String uaprofFieldName;
	/**
	 * Static, so one failed setForceUserScalable call stops every later instance from trying
	 * again.
	 */
	private static boolean forceUserScalable;
	/**
	 * Same codes as zoomStrategy, applied to setNewZoomScale/setZoomScale. It is public and
	 * static, so the probe result is shared by all instances.
	 */
	public static int zoomMode = -1;
	/**
	 * When true, each touch hides zoomControls. Only the pre-Honeycomb branch of
	 * setZoomControlsEnabled sets it.
	 */
	private boolean zoomControlsVisible;
	private static NakedBrowserActivity activity;

	static {
		// Looks up the pause/resume methods and the zoom-controller field once, when the class
		// loads.
		cacheWebViewMethods();
		forceUserScalable = true;
	}

	public MyWebView(NakedBrowserActivity activity, BrowserTab state) {
		super(activity);
		MyWebView.activity = activity;
		tabState = state;
		// Hardware layers and OVER_SCROLL_NEVER are applied only above API 20.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) setLayerType(View.LAYER_TYPE_HARDWARE, null);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		setHapticFeedbackEnabled(true);
		setLongClickable(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
		// Both run on every construction, but each skips its work once a static flag or name shows
		// it has already failed or finished.
		enableForceUserScalable();
		clearUaprofField();
	}

	private String urlOf(WebHistoryItem item) {
		// Returns "x" for a missing history entry, so setOptionsBasedOnURL always receives a
		// non-null string.
		return item == null ? "x" : item.getUrl();
	}

	/**
	 * The prefix test uses the lowercase copy, while the Intent keeps the original URL. A false
	 * result lets loadUrl carry on and load the link in the WebView.
	 */
	public static boolean handleMailto(String url, String lcUrl) {
		if (lcUrl.startsWith("mailto:")) {
			final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			// With no component set, the system resolves which app handles the SENDTO Intent.
			emailIntent.setComponent(null);
			try {
				activity.startActivity(emailIntent);
				return true;
			} catch (ActivityNotFoundException e1) {
				activity.showMessage("No email app found.");
			}
		}
		return false;
	}

	/**
	 * Offset is relative to the current entry. For example, with index 2 and size 3, offset +1
	 * gives 3, which is not below 3, so the result is null.
	 */
	private WebHistoryItem historyItemAt(int offset) {
		WebBackForwardList history = copyBackForwardList();
		int currentIndex = history.getCurrentIndex() + offset;
		return currentIndex > -1 && currentIndex < history.getSize() ? history.getItemAtIndex(currentIndex) : null;
	}

	public static boolean handleFileUrl(String url, String lcUrl) {
		// Only directories are handed to a file manager. Plain files, and any case where
		// permission is missing, return false so the WebView loads them itself.
		if (!lcUrl.startsWith("file:///")) return false;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return false;
		final File myFile = new File(url.substring(7));
		if (!myFile.isDirectory()) return false;
		final Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
		fileIntent.setDataAndType(Uri.parse(url), "file/*");
		fileIntent.setComponent(null);
		try {
			activity.startActivity(fileIntent);
			return true;
		} catch (ActivityNotFoundException e1) {
			activity.showMessage("No file manager app found.");
		} catch (Exception e) {
			activity.showMessage("No file access?");
		}
		return false;
	}

	public static boolean handleFtpUrl(String url, String lcUrl) {
		if (!lcUrl.startsWith("ftp://")) return false;
		try {
			final Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			// The BROWSABLE category limits resolution to apps that accept links opened from a
			// browser.
			intent.addCategory("android.intent.category.BROWSABLE");
			intent.setComponent(null);
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e1) {
			activity.showMessage("No FTP app found.");
		}
		return false;
	}

	private void zoomByButtons(boolean zoomIn) {
		if (zoomIn) zoomIn();
		else zoomOut();
	}

	/**
	 * Any missing private member throws, and the catch nulls zoomMethod, which zoomStep reads as
	 * failure. Fields found before the failure stay set but go unused.
	 */
	private void cacheZoomReflection() {
		try {
			zoomCenterXField = WebView.class.getDeclaredField("mZoomCenterX");
			zoomCenterXField.setAccessible(true);
			zoomCenterYField = WebView.class.getDeclaredField("mZoomCenterY");
			zoomCenterYField.setAccessible(true);
			zoomMethod = WebView.class.getDeclaredMethod("zoomWithPreview", new Class[] { float.class, boolean.class });
			zoomMethod.setAccessible(true);
			inZoomOverviewField = WebView.class.getDeclaredField("mInZoomOverview");
			inZoomOverviewField.setAccessible(true);
		} catch (Exception e) {
			zoomMethod = null;
		}
	}

	/**
	 * 1.25 and 0.8 are reciprocals, so one step in followed by one step out restores the scale.
	 * From 2.0, a step in gives 2.5 and a step out gives 1.6. The zoom centre comes from the
	 * double-tap point saved at ACTION_DOWN.
	 */
	private void zoomStep(boolean zoomingIn) {
		if (zoomStrategy == 1) {
			try {
				// Clearing the overview flag before zooming keeps the hidden zoom code from
				// treating the page as zoomed out to overview.
				inZoomOverviewField.setBoolean(this, false);
				zoomCenterXField.setFloat(this, zoomCenterX);
				zoomCenterYField.setFloat(this, zoomCenterY);
				zoomMethod.invoke(this, (zoomingIn ? 1.25f : 0.8f) * getScale(), false);
			} catch (Exception e) {
				// If a reflective step fails, only that step falls back to the public zoom calls;
				// the chosen strategy is kept.
				zoomByButtons(zoomingIn);
			}
		} else if (zoomStrategy > 1) {
			try {
				inZoomOverviewField.setBoolean(zoomManager, false);
				setZoomCenterMethod.invoke(zoomManager, zoomCenterX, zoomCenterY);
				zoomMethod.invoke(zoomManager, (zoomingIn ? 1.25f : 0.8f) * getScale(), false);
			} catch (Exception e) {
				zoomByButtons(zoomingIn);
			}
		} else if (zoomStrategy == 0) {
			zoomByButtons(zoomingIn);
		} else {
// try three strategies:
// 1. zoomWithPreview in the WebView class
// 2. ZoomManager in mZoomManager
// 3. ZoomManager in mProvider
			cacheZoomReflection();
			// Probes run from WebView's own members, to mZoomManager, to mProvider. The recursive
			// call then lands in a fixed strategy, because zoomStrategy is no longer -1.
			if (zoomMethod == null) {
				cacheZoomManagerReflection();
				if (zoomMethod == null) {
					cacheZoomManagerViaProvider();
					if (zoomMethod == null) zoomStrategy = 0;
					else zoomStrategy = 3;
				} else {
					zoomStrategy = 2;
				}
			} else {
				zoomStrategy = 1;
			}
			zoomStep(zoomingIn);
		}
	}

	/**
	 * Same lookups as cacheZoomReflection, but against the ZoomManager held in WebView's
	 * mZoomManager field.
	 */
	private void cacheZoomManagerReflection() {
		try {
			Field zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
			zoomManagerField.setAccessible(true);
			zoomManager = zoomManagerField.get(this);
			Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
			setZoomCenterMethod = zoomManagerClass.getDeclaredMethod("setZoomCenter", new Class[] { float.class, float.class });
			setZoomCenterMethod.setAccessible(true);
			zoomMethod = zoomManagerClass.getDeclaredMethod("startZoomAnimation", new Class[] { float.class, boolean.class });
			zoomMethod.setAccessible(true);
			inZoomOverviewField = zoomManagerClass.getDeclaredField("mInZoomOverview");
			inZoomOverviewField.setAccessible(true);
		} catch (Exception e) {
			zoomMethod = null;
		}
	}

	/**
	 * Reaches the ZoomManager one level deeper, through the provider object in mProvider, using
	 * the provider's runtime class to find the field.
	 */
	private void cacheZoomManagerViaProvider() {
		try {
			Field providerField = WebView.class.getDeclaredField("mProvider");
			providerField.setAccessible(true);
			Object theProvider = providerField.get(this);
			Field zoomManagerField = theProvider.getClass().getDeclaredField("mZoomManager");
			zoomManagerField.setAccessible(true);
			zoomManager = zoomManagerField.get(theProvider);
			Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
			setZoomCenterMethod = zoomManagerClass.getDeclaredMethod("setZoomCenter", new Class[] { float.class, float.class });
			setZoomCenterMethod.setAccessible(true);
			zoomMethod = zoomManagerClass.getDeclaredMethod("startZoomAnimation", new Class[] { float.class, boolean.class });
			zoomMethod.setAccessible(true);
			inZoomOverviewField = zoomManagerClass.getDeclaredField("mInZoomOverview");
			inZoomOverviewField.setAccessible(true);
		} catch (Exception e) {
			zoomMethod = null;
		}
	}

	/**
	 * getMethod finds public methods, including inherited ones. Failure nulls both handles, and
	 * invokeOnPause and invokeOnResume then do nothing.
	 */
	private static void cacheWebViewMethods() {
		try {
			onPauseMethod = WebView.class.getMethod("onPause");
			onResumeMethod = WebView.class.getMethod("onResume");
		} catch (Exception e) {
			onPauseMethod = null;
			onResumeMethod = null;
		}
		try {
			zoomButtonsControllerField = WebView.class.getDeclaredField("mZoomButtonsController");
			zoomButtonsControllerField.setAccessible(true);
		} catch (Exception e) {
			zoomButtonsControllerField = null;
		}
	}

	/**
	 * Called lazily from applyFindIsUp. Either both handles are set or both are null.
	 */
	private static void cacheFindMethods() {
		try {
			setFindIsUpMethod = WebView.class.getMethod("setFindIsUp", boolean.class);
			notifyFindDialogDismissedMethod = WebView.class.getMethod("notifyFindDialogDismissed");
		} catch (Exception e) {
			setFindIsUpMethod = null;
			notifyFindDialogDismissedMethod = null;
		}
	}

	/**
	 * The first of three probes for a scale setter taking (float, boolean, boolean), tried in the
	 * same order as the zoom-step probes.
	 */
	private void cacheZoomScaleMethod() {
		try {
			setZoomScaleMethod = WebView.class.getDeclaredMethod("setNewZoomScale", new Class[] { float.class, boolean.class, boolean.class });
			setZoomScaleMethod.setAccessible(true);
		} catch (Exception e) {
			setZoomScaleMethod = null;
		}
	}

	private void cacheZoomScaleViaManager() {
		try {
			Field zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
			zoomManagerField.setAccessible(true);
			zoomManager = zoomManagerField.get(this);
			Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
			setZoomScaleMethod = zoomManagerClass.getDeclaredMethod("setZoomScale", new Class[] { float.class, boolean.class, boolean.class });
			setZoomScaleMethod.setAccessible(true);
		} catch (Exception e) {
			setZoomScaleMethod = null;
		}
	}

	private void cacheZoomScaleViaProvider() {
		try {
			Field providerField = WebView.class.getDeclaredField("mProvider");
			providerField.setAccessible(true);
			Object theProvider = providerField.get(this);
			Field zoomManagerField = theProvider.getClass().getDeclaredField("mZoomManager");
			zoomManagerField.setAccessible(true);
			zoomManager = zoomManagerField.get(theProvider);
			Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
			setZoomScaleMethod = zoomManagerClass.getDeclaredMethod("setZoomScale", new Class[] { float.class, boolean.class, boolean.class });
			setZoomScaleMethod.setAccessible(true);
		} catch (Exception e) {
			setZoomScaleMethod = null;
		}
	}

	/**
	 * On the first call the field name is unknown, so scanFrameLoaderFields runs and calls back
	 * here once it finds a known name. All reflection errors are ignored.
	 */
	private void clearUaprofField() {
		if (uaprofCleared) return;
		if (uaprofFieldName == null) scanFrameLoaderFields();
		else try {
			Class<?> frameLoaderClass = Class.forName("android.webkit.FrameLoader");
			Field uaprofField = frameLoaderClass.getDeclaredField(uaprofFieldName);
			uaprofField.setAccessible(true);
			uaprofField.set(this, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Matches field names containing "uaprof" in any case. The two known names stop the scan at
	 * once; any other matches are collected and nulled one by one.
	 */
	private void scanFrameLoaderFields() {
		try {
			Class<?> frameLoaderClass = Class.forName("android.webkit.FrameLoader");
			Field[] fields = frameLoaderClass.getDeclaredFields();
			ArrayList<String> fieldNames = new ArrayList<String>();
			Field uaprofField;
			for (Field field : fields) {
				String fieldName = field.getName();
				if (fieldName.toLowerCase().contains("uaprof")) {
					if (fieldName.equals("sUAProf") || fieldName.equals("mUaprofHeader")) {
						uaprofFieldName = fieldName;
						clearUaprofField();
						return;
					} else {
						fieldNames.add(fieldName);
					}
				}
			}
			// With no candidate fields at all, the flag makes every later construction skip this
			// work.
			if (fieldNames.size() < 1) uaprofCleared = true;
			for (String fieldName : fieldNames) {
				uaprofField = frameLoaderClass.getDeclaredField(fieldName);
				uaprofField.setAccessible(true);
				uaprofField.set(this, null);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The method is looked up on the runtime settings class, because WebSettings itself does not
	 * declare it.
	 */
	private void enableForceUserScalable() {
		if (forceUserScalable) {
			try {
				WebSettings settings = getSettings();
				Method methodObj = settings.getClass().getMethod("setForceUserScalable", boolean.class);
				methodObj.invoke(settings, true);
			} catch (Exception e) {
				forceUserScalable = false;
			}
		}
	}

	public void resetNavigationState() {
		if (tabState.attached) activity.showToolbar(true);
		tabState.forceComplete = false;
	}

	/**
	 * Each mode temporarily changes a layout setting around the hidden call. Mode 1 switches the
	 * layout algorithm to NORMAL and then sets NARROW_COLUMNS. Modes 2 and 3 turn off the wide
	 * viewport, then restore it from the "wideviewport" preference, which defaults to true.
	 */
	public void applyZoomScale(float scale, boolean isDoubleTapZoom) {
		if (zoomMode == 1) {
			try {
				WebSettings settings = getSettings();
				settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				setZoomScaleMethod.invoke(this, scale, isDoubleTapZoom, true);
				settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			} catch (Exception e) {
			}
		} else if (zoomMode > 1) {
			try {
				WebSettings settings = getSettings();
				settings.setUseWideViewPort(false);
				setZoomScaleMethod.invoke(zoomManager, scale, isDoubleTapZoom, true);
				settings.setUseWideViewPort(NakedBrowserActivity.prefs.getBoolean("wideviewport", true));
			} catch (Exception e) {
				// A failure resets the mode, so the next call probes again.
				zoomMode = -1;
			}
		} else if (zoomMode == 0) {
			// Without a hidden setter, only double-tap zoom is handled, by injecting a viewport
			// width of the content width divided by scale. For example, 1080 / 2.0 gives "540".
			// JavaScript is turned on just for this injection if it was off.
			if (isDoubleTapZoom) {
				final WebSettings settings = getSettings();
				boolean cachedJsEnabled = settings.getJavaScriptEnabled();
				if (!cachedJsEnabled) settings.setJavaScriptEnabled(true);
				loadUrlDirect(NakedBrowserActivity.viewportWidthScript("" + (int) (NakedBrowserActivity.contentFrame.getWidth() / scale)));
				if (!cachedJsEnabled) settings.setJavaScriptEnabled(false);
			}
		} else {
// find best strategy
			cacheZoomScaleMethod();
			if (setZoomScaleMethod == null) {
				cacheZoomScaleViaManager();
				if (setZoomScaleMethod == null) {
					cacheZoomScaleViaProvider();
					if (setZoomScaleMethod == null) zoomMode = 0;
					else zoomMode = 3;
				} else {
					zoomMode = 2;
				}
			} else {
				zoomMode = 1;
			}
			// The mode is now fixed, so this recursion runs the chosen branch exactly once.
			applyZoomScale(scale, isDoubleTapZoom);
		}
	}

	public void focusView(int code) {
		try {
			requestFocus(code);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Goes straight to WebView.loadUrl, skipping the routing and tab updates in the overridden
	 * loadUrl.
	 */
	public void loadUrlDirect(String url) {
		try {
			super.loadUrl(url);
		} catch (java.lang.NullPointerException e) {
		}
	}

	public void setNetworkState(boolean connected) {
		try {
			setNetworkAvailable(connected);
		} catch (Exception ignore) {
		}
	}

	@Override
	public void addView(View child, int index) {
		// Below KitKat, a child whose class name contains "flash" is cast to SurfaceView and kept
		// out of the top Z-order.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && child.getClass().getName().contains("flash")) ((SurfaceView) child).setZOrderOnTop(false);
		super.addView(child, index);
	}

	/**
	 * With "forcerelayout" on, re-applies the current scale as a double-tap zoom, which in mode 0
	 * rewrites the viewport. Otherwise, on API 19 and up with JavaScript enabled, it runs a script
	 * that replaces console.log with a no-op.
	 */
	public void refreshAfterZoom() {
		if (NakedBrowserActivity.prefs.getBoolean("forcerelayout", false)) {
			try {
				applyZoomScale(getScale(), true);
			} catch (Exception ignore) {
			}
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && getSettings().getJavaScriptEnabled()) loadUrlDirect("javascript:(function(){console.log=function(){};})()");
	}

	public void applyFindIsUp(boolean found) {
		if (setFindIsUpMethod == null) cacheFindMethods();
		// Both handles are required, so that notifyFindDismissed can later undo what this call
		// sets.
		if (setFindIsUpMethod != null && notifyFindDialogDismissedMethod != null) try {
			setFindIsUpMethod.invoke(this, found);
		} catch (Exception ignore) {
		}
	}

	public void invokeOnPause() {
		if (onPauseMethod != null) try {
			onPauseMethod.invoke(this);
		} catch (Exception ignore) {
		}
	}

	/**
	 * On API 11 and up, the public setting shows or hides the controls. Older versions record
	 * whether there are controls to hide on each touch, then swap in a new ZoomButtonsController
	 * whose controls' visibility matches enable.
	 */
	public void setZoomControlsEnabled(boolean enable) {
		if (enable) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) getSettings().setDisplayZoomControls(true);
			else zoomControlsVisible = false;
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) getSettings().setDisplayZoomControls(false);
		else {
			try {
				ZoomButtonsController zoomButtonsController = (ZoomButtonsController) WebView.class.getMethod("getZoomButtonsController").invoke(this);
				if (zoomButtonsController != null) {
					zoomControls = zoomButtonsController.getZoomControls();
					if (zoomControls != null) zoomControlsVisible = true;
					else zoomControlsVisible = false;
				} else zoomControlsVisible = false;
			} catch (Exception e) {
				zoomControlsVisible = false;
			}
		}
		if (zoomButtonsControllerField != null) {
			int zoomControlVisibility = View.VISIBLE;
			if (!enable) zoomControlVisibility = View.GONE;
			try {
				ZoomButtonsController newZoomButtonsController = new ZoomButtonsController(this);
				newZoomButtonsController.getZoomControls().setVisibility(zoomControlVisibility);
				newZoomButtonsController.setOnZoomListener(new ZoomListener(this));
				zoomButtonsControllerField.set(this, newZoomButtonsController);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void invokeOnResume() {
		if (onResumeMethod != null) try {
			onResumeMethod.invoke(this);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Sets pendingRefresh, which a quick tap later clears in ACTION_UP. Before Jelly Bean it tries
	 * selectText, then emulateShiftHeld, then a shift key-down event. On later versions it sends
	 * an Enter key-down only when keySelect is false.
	 */
	public void startTextSelection(boolean keySelect) {
		tabState.pendingRefresh = true;
		activity.hideMenus();
		activity.closePopups();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			activity.showMessage("Select text to copy.");
			try {
				WebView.class.getMethod("selectText").invoke(this);
			} catch (Exception e) {
				try {
					Method emulateShiftHeldMethod = WebView.class.getMethod("emulateShiftHeld");
					emulateShiftHeldMethod.invoke(this);
				} catch (Exception e1) {
					KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
					shiftPressEvent.dispatch(this);
				}
			}
		} else if (!keySelect) {
			activity.showMessage("Long press to select text.");
			KeyEvent enterPress = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0);
			enterPress.dispatch(this);
		}
	}

	public void notifyFindDismissed() {
		if (notifyFindDialogDismissedMethod != null) try {
			notifyFindDialogDismissedMethod.invoke(this);
		} catch (Exception ignore) {
		}
	}

	@Override
	public void goBack() {
		// Site options for the target history entry are applied before navigating, so settings are
		// in place when that page loads.
		setOptionsBasedOnURL(urlOf(historyItemAt(-1)));
		tabState.forceComplete = false;
		tabState.setProgress(0);
		try {
			tabState.setTitle("...");
		} catch (Exception ignore) {
		}
		super.goBack();
	}

	@Override
	public void goForward() {
		setOptionsBasedOnURL(urlOf(historyItemAt(1)));
		tabState.forceComplete = false;
		tabState.setProgress(0);
		tabState.setTitle("...");
		super.goForward();
	}

	@Override
	public boolean isPrivateBrowsingEnabled() {
		// Always reports private browsing as off, whatever the settings.
		return false;
	}

	@Override
	public void loadUrl(String url) {
		// An empty URL loads the tab's home page instead. "javascript:" URLs skip the tab updates,
		// so the title, progress and URL stay as they were.
		if (url.length() == 0) {
			resetNavigationState();
			tabState.loadHomePage();
		} else {
			String lcUrl = url.toLowerCase();
			if (lcUrl.startsWith("javascript:")) {
				try {
					super.loadUrl(url);
				} catch (java.lang.NullPointerException e) {
				}
			} else {
				// The handlers run in order file, ftp, mailto, and the first that starts an app
				// ends the load. Otherwise the tab's progress and URL are reset before the WebView
				// loads.
				if (handleFileUrl(url, lcUrl)) return;
				if (handleFtpUrl(url, lcUrl)) return;
				if (handleMailto(url, lcUrl)) return;
				resetNavigationState();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) tabState.setTitle("...");
				tabState.setProgress(0);
				tabState.setUrl(url);
				try {
					super.loadUrl(url);
				} catch (java.lang.NullPointerException e) {
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
		try {
			super.onSizeChanged(newW, newH, oldW, oldH);
			// Posts message 123 when a handler exists; otherwise it updates the layout directly on
			// this thread.
			if (NakedBrowserActivity.handler != null) NakedBrowserActivity.handler.sendEmptyMessage(123);
			else NakedBrowserActivity.updateLayout();
		} catch (java.lang.NullPointerException e) {
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (zoomControlsVisible) zoomControls.setVisibility(View.GONE);
		touchAction = event.getAction();
		if (touchAction == MotionEvent.ACTION_MOVE) {
			if (multiTouch) return super.onTouchEvent(event);
			int pointCount = event.getPointerCount();
			if (pointCount > 1) {
				multiTouch = true;
				// Five or more pointers open the menus, while the gesture still passes to super.
				if (pointCount > 4) activity.showMenus();
				return super.onTouchEvent(event);
			}
			prevX = currentX;
			currentX = event.getRawX();
			// While zoom is armed, each stretch of horizontal travel past zoomStepDistance gives
			// one step and moves startX to the current point. With a distance of 40, moves at +45
			// and then +90 give two steps in.
			if (oneFingerZoom > 0) {
				float xleap = currentX - startX;
				if (xleap > NakedBrowserActivity.zoomStepDistance) {
					oneFingerZoom = 2;
					zoomStep(true);
					startX = currentX;
				} else if (xleap < -NakedBrowserActivity.zoomStepDistance) {
					oneFingerZoom = 2;
					zoomStep(false);
					startX = currentX;
				}
			} else {
				prevY = currentY;
				currentY = event.getRawY();
				if (topMenuOpen) {
					// A touch that began at the bottom edge and has already opened the menus
					// consumes all further moves.
					if (bottomEdgeTouch) return true;
					if (bottomY < currentY) bottomY = currentY;
					// Dragging back up more than closeDistance from the lowest point reached
					// closes both menus.
					if (bottomY - currentY > NakedBrowserActivity.closeDistance) {
						activity.hideMenus();
						activity.hideSideMenu();
						topMenuOpen = false;
						sideMenuOpen = false;
					}
				} else if (getScrollY() == 0) {
					if (currentY - prevY > 0) {
						if (currentY - startY > NakedBrowserActivity.swipeDistance) {
							String gesture = NakedBrowserActivity.prefs.getString("topMenuGesture", "3");
							if (gesture.equals("0")) {
								if (downY - NakedBrowserActivity.viewTop < NakedBrowserActivity.swipeDistance) {
									activity.showMenus();
									topMenuOpen = true;
								}
							} else if (!gesture.equals("2")) {
								if (downY - NakedBrowserActivity.viewTop < NakedBrowserActivity.swipeDistance) activity.showMenus();
								else activity.showToolbar(false);
								topMenuOpen = true;
							}
						}
					}
				} else if (downY - NakedBrowserActivity.viewTop < NakedBrowserActivity.swipeDistance && currentY - downY > NakedBrowserActivity.swipeDistance && currentY > bottomY
						&& (NakedBrowserActivity.prefs.getString("topMenuGesture", "3").equals("3") || NakedBrowserActivity.prefs.getString("topMenuGesture", "3").equals("0"))) {
					activity.showMenus();
					topMenuOpen = true;
				} else {
					// Otherwise the drag is measured again from the current point.
					startY = currentY;
				}
				if (bottomEdgeTouch) {
					// An upward drag from the bottom edge opens the menus, with rightX deciding
					// which corner counts. "3" accepts either side, "2" only the right and "1"
					// only the left. "4" instead needs a horizontal drag along the bottom edge.
					if (downY - currentY > NakedBrowserActivity.swipeDistance) {
						String gesture = NakedBrowserActivity.prefs.getString("bottomMenuGesture", "3");
						if ((gesture.equals("3") || gesture.equals("2")) && rightX > NakedBrowserActivity.viewLeft + getWidth() - NakedBrowserActivity.edgeWidth || (gesture.equals("3") || gesture.equals("1")) && rightX < NakedBrowserActivity.viewLeft + NakedBrowserActivity.edgeWidth) {
							activity.showMenus();
							topMenuOpen = true;
							sideMenuOpen = true;
							return true;
						}
					} else if (bottomY > NakedBrowserActivity.viewTop + getHeight() - NakedBrowserActivity.edgeWidth && NakedBrowserActivity.prefs.getString("bottomMenuGesture", "3").equals("4") && Math.abs(downX - currentX) > NakedBrowserActivity.swipeDistance) {
						activity.showMenus();
						sideMenuOpen = true;
						topMenuOpen = true;
						return true;
					}
				}
				if (sideMenuOpen) {
					if (rightX < currentX) rightX = currentX;
					// Moving back left more than closeDistance from the rightmost point reached
					// closes both menus.
					if (rightX - currentX > NakedBrowserActivity.closeDistance) {
						activity.hideMenus();
						activity.hideSideMenu();
						topMenuOpen = false;
						sideMenuOpen = false;
					}
				} else if (getScrollX() == 0) {
					// Here topY and bottomY hold the smallest and largest raw Y of the drag.
					// Their spread must stay under sideTolerance for a rightward drag to count as
					// a side swipe. "0" needs the drag to start within sideTolerance of the left
					// edge and "2" turns it off.
					if (topY > currentY) topY = currentY;
					else if (bottomY < currentY) bottomY = currentY;
					// The drag must be heading right and be longer than edgeWidth from startX.
					if (currentX - prevX > 0) {
						if (bottomY - topY < NakedBrowserActivity.sideTolerance) {
							if (currentX - startX > NakedBrowserActivity.edgeWidth) {
								String gesture = NakedBrowserActivity.prefs.getString("sideMenuGesture", "0");
								if (gesture.equals("0")) {
									if (downX - NakedBrowserActivity.viewLeft < NakedBrowserActivity.sideTolerance) {
										activity.showSideMenu(false);
										sideMenuOpen = true;
									}
								} else if (!gesture.equals("2")) {
									activity.showSideMenu(false);
									sideMenuOpen = true;
								}
							}
						}
					}
				} else if (downX - NakedBrowserActivity.viewLeft < NakedBrowserActivity.sideTolerance && currentX - downX > NakedBrowserActivity.swipeDistance && currentX > rightX
						&& (NakedBrowserActivity.prefs.getString("sideMenuGesture", "0").equals("0") || NakedBrowserActivity.prefs.getString("sideMenuGesture", "0").equals("3"))) {
					activity.showSideMenu(false);
					sideMenuOpen = true;
				} else {
					startX = currentX;
				}
			}
		} else if (touchAction == MotionEvent.ACTION_DOWN) {
			// A new touch resets all drag extremes to the down point and closes any menus left
			// open.
			tabState.hasPicture = false;
			if (!hasFocus()) focusView(View.FOCUS_DOWN);
			activity.hideMenus();
			activity.hideSideMenu();
			activity.onWebViewTouched();
			topY = startY = bottomY = currentY = event.getRawY();
			rightX = startX = currentX = event.getRawX();
			long tapTime = System.currentTimeMillis();
			// This is a double tap when the new down comes within 500 ms of the previous one and
			// lies within tapSlop of both the previous down and up points. For example, with a
			// slop of 20, a down at (100,200), an up at (102,201) and a new down at (105,198) arm
			// zoom.
			if (tapTime - lastTapTime < 501 && Math.abs(downX - startX) < NakedBrowserActivity.tapSlop && Math.abs(downY - startY) < NakedBrowserActivity.tapSlop && Math.abs(upX - startX) < NakedBrowserActivity.tapSlop && Math.abs(upY - startY) < NakedBrowserActivity.tapSlop && NakedBrowserActivity.prefs.getBoolean("onefingerzoom", true)) {
				oneFingerZoom = 1;
				zoomCenterX = startX;
				zoomCenterY = startY;
			}
			lastTapTime = tapTime;
			downX = startX;
			downY = startY;

			bottomEdgeTouch = startY > NakedBrowserActivity.bottomEdgeY;
			topMenuOpen = sideMenuOpen = false;
		} else if (touchAction == MotionEvent.ACTION_UP) {
			if (!hasFocus()) focusView(View.FOCUS_UP);
			upX = event.getRawX();
			upY = event.getRawY();
			// A quick tap, within slop and 500 ms of its down, clears the pendingRefresh set by
			// startTextSelection.
			if (tabState.pendingRefresh && Math.abs(upX - downX) < NakedBrowserActivity.tapSlop && Math.abs(upY - downY) < NakedBrowserActivity.tapSlop && System.currentTimeMillis() - lastTapTime < 501) tabState.pendingRefresh = false;
			if (oneFingerZoom > 0) {
				if (NakedBrowserActivity.handler != null) {
					// Message 105 is posted with this view, 600 ms later. Below KitKat, an UP that
					// ends an actual zoom is consumed rather than passed to super.
					NakedBrowserActivity.handler.sendMessageDelayed(NakedBrowserActivity.handler.obtainMessage(105, this), 600);
				}
				if (oneFingerZoom > 1) {
					oneFingerZoom = -1;
					refreshAfterZoom();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return true;
				}
				// Armed zoom always returns to -1 on UP, whether or not a step ran.
				oneFingerZoom = -1;
			} else if (multiTouch) {
				refreshAfterZoom();
				multiTouch = false;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		try {
			super.onWindowFocusChanged(focused);
		} catch (java.lang.NullPointerException e) {
		}
	}

	@Override
	public boolean pageDown(boolean bottom) {
		// Paging invalidates the tab's hasPicture flag, as touch-down does.
		tabState.hasPicture = false;
		return super.pageDown(bottom);
	}

	@Override
	public boolean pageUp(boolean top) {
		tabState.hasPicture = false;
		return super.pageUp(top);
	}

	/**
	 * timersRunning alternates. pauseTimers acts only while it is true and clears it; resumeTimers
	 * acts only while it is false and sets it, so repeats of the same call are dropped. It is
	 * static because WebView timers are shared by every WebView in the process.
	 */
	@Override
	public void pauseTimers() {
		if (timersRunning) {
			timersRunning = false;
			try {
				super.pauseTimers();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void resumeTimers() {
		if (!timersRunning) {
			timersRunning = true;
			super.resumeTimers();
		}
	}

	@Override
	public WebBackForwardList saveState(Bundle outState) {
		// Returns null when WebView's own saveState throws.
		WebBackForwardList result = null;
		try {
			result = super.saveState(outState);
		} catch (Exception ignore) {
		}
		return result;
	}

	public void setOptionsBasedOnURL(String url) {
		// A site with its own options forces JavaScript on and clears pendingUrl, so the next
		// lines record this site's key.
		if (NakedBrowserActivity.hasSiteOptions(url)) {
			tabState.jsEnabled = true;
			tabState.needsReload = true;
			tabState.pendingUrl = null;
			try {
				getSettings().setJavaScriptEnabled(true);
			} catch (Exception ignore) {
			}
		}
		String key = NakedBrowserActivity.siteKey(url);
		if (tabState.needsReload) {
			if (tabState.pendingUrl == null) tabState.pendingUrl = key;
			else if (!key.equals(tabState.pendingUrl)) {
				tabState.needsReload = false;
				tabState.jsEnabled = false;
				tabState.imagesBlocked = false;
				tabState.pluginsEnabled = false;
				tabState.pendingUrl = null;
				try {
					tabState.updatePluginState();
					WebSettings settings = getSettings();
					settings.setBlockNetworkImage(NakedBrowserActivity.prefs.getBoolean("blockimages", false));
					settings.setJavaScriptEnabled(NakedBrowserActivity.prefs.getBoolean("JavaScript", true));
				} catch (Exception ignore) {
				}
			}
		}
	}

	public void setZoomControlVisibility(boolean enabled) {
		try {
			setZoomControlsEnabled(enabled);
		} catch (Exception ignore) {
		}
	}

	@Override
	public void stopLoading() {
		try {
			super.stopLoading();
			// The tab is marked complete at 100 only when stopping did not throw.
			tabState.forceComplete = true;
			tabState.setProgress(100);
		} catch (Exception ignore) {
		}
	}

	@Override
	public boolean zoomIn() {
		// If super throws NullPointerException, the result is false and no refresh runs.
		boolean result = false;
		try {
			result = super.zoomIn();
			refreshAfterZoom();
		} catch (NullPointerException ignore) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean zoomOut() {
		boolean result = false;
		try {
			result = super.zoomOut();
			refreshAfterZoom();
		} catch (NullPointerException ignore) {
			result = false;
		}
		return result;
	}

}
