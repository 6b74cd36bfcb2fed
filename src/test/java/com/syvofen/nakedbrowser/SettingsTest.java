/*
 * Checks the preference screens against the keys the browser reads, and checks that changes and
 * confirmations made on them reach the running browser. Each screen is built as its own
 * Robolectric activity next to the browser that StartedBrowser starts. Its effects are then read
 * from that browser's tabs, views, HistoryList, CookieManager and WebViewDatabase.
 */
package com.syvofen.nakedbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewDatabase;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.BrowserTab;
import unnamed.HistoryList;

public class SettingsTest extends StartedBrowser {
	/**
	 * Every one of these keys must appear on the settings screen.
	 */
	private static final String[] KEYS = { "numTabRows", "numTabCacheThreshold", "zoombuttons", "JavaScript", "textsize", "blockimages", "overview", "wideviewport",
			"useragent", "topMenuGesture", "bottomMenuGesture", "sideMenuGesture", "forcerelayout", "newtabkeyboard", "topmenuonload", "systemdownloader", "forcesystemmenu" };

	/**
	 * Fails the test by throwing on a value the code could not read. textsize values must be
	 * WebSettings.TextSize names, zoomlevel values must be ZoomDensity names, and every other list
	 * value must be an integer, so "1" passes and "NORMAL" passes only for textsize.
	 */
	private static void parse(final String key, final CharSequence value) {
		if (key.equals("textsize")) WebSettings.TextSize.valueOf(value.toString());
		else if (key.equals("zoomlevel")) WebSettings.ZoomDensity.valueOf(value.toString());
		else Integer.parseInt(value.toString());
	}

	@Test
	public void settingsScreenHoldsEveryKeyWithValuesTheCodeParses() {
		final PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		for (final String key : KEYS) assertNotNull(key, settings.findPreference(key));
		// plugins and zoomlevel must not be offered on this screen.
		assertNull(settings.findPreference("plugins"));
		assertNull(settings.findPreference("zoomlevel"));
		final PreferenceGroup screen = settings.getPreferenceScreen();
		// Each top-level entry is cast to a group, so a bare preference at the top would fail the
		// test. Lists are checked only one level inside the categories.
		for (int c = 0; c < screen.getPreferenceCount(); c++) {
			final PreferenceGroup category = (PreferenceGroup)screen.getPreference(c);
			for (int p = 0; p < category.getPreferenceCount(); p++) {
				if (category.getPreference(p) instanceof ListPreference) {
					final ListPreference list = (ListPreference)category.getPreference(p);
					for (final CharSequence value : list.getEntryValues()) parse(list.getKey(), value);
				}
			}
		}
		final PrefsActivityBrowserData data = Robolectric.buildActivity(PrefsActivityBrowserData.class).setup().get();
		assertNotNull(data.findPreference("savepasswords"));
		// The browser data screen must offer savepasswords and must not offer saveformdata.
		assertNull(data.findPreference("saveformdata"));
	}

	@Test
	public void aChangedSettingReachesEveryTab() {
		// A second tab is opened so the change has to reach more than the current tab.
		activity.findViewById(R.id.btNewTab).performClick();
		settle();
		final PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		((CheckBoxPreference)settings.findPreference("JavaScript")).setChecked(false);
		((ListPreference)settings.findPreference("numTabRows")).setValue("1");
		// After JavaScript is unchecked and numTabRows is set to "1", every tab must run without
		// JavaScript and its button must show one line.
		for (final BrowserTab tab : NakedBrowserActivity.tabs) {
			assertFalse(tab.webView.getSettings().getJavaScriptEnabled());
			assertEquals(1, tab.button.getMaxLines());
		}
		// The spacer that sets the minimum tab height must follow the same row count.
		assertEquals(1, ((Button)activity.findViewById(R.id.spacerMinTabHeight)).getMaxLines());
		// The menu key must show the top menu.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.topMenu).getVisibility());
	}

	/**
	 * Opens the confirmation, presses yes or no, then settles so any clearing done in the
	 * background has finished before the checks.
	 */
	private void answer(final PreferenceActivity screen, final String key, final boolean yes) {
		((YesNoDialogPreference)screen.findPreference(key)).performClick(screen.getPreferenceScreen());
		((AlertDialog)((YesNoDialogPreference)screen.findPreference(key)).getDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
	}

	@Test
	public void browserDataConfirmationsClearWhatTheyName() {
		// One history entry and one cookie are created first so that both "no" answers can be
		// shown to leave them in place.
		typeUrl("http://a.example/");
		shadowOf(NakedBrowserActivity.currentTab.webView).getWebViewClient().onPageFinished(NakedBrowserActivity.currentTab.webView, "http://a.example/");
		CookieManager.getInstance().setCookie("http://a.example/", "k=v");
		final PrefsActivityBrowserData data = Robolectric.buildActivity(PrefsActivityBrowserData.class).setup().get();
		answer(data, "clearhistory", false);
		answer(data, "clearcookies", false);
		assertEquals(1, HistoryList.entries.size());
		assertEquals("k=v", CookieManager.getInstance().getCookie("http://a.example/"));
		// Each "yes" must clear what it names: history entries, the cookie, the current webview's
		// cache and the form data.
		answer(data, "clearhistory", true);
		answer(data, "clearcookies", true);
		answer(data, "clearcache", true);
		answer(data, "clearformdata", true);
		assertEquals(0, HistoryList.entries.size());
		assertNull(CookieManager.getInstance().getCookie("http://a.example/"));
		assertTrue(shadowOf(NakedBrowserActivity.currentTab.webView).wasClearCacheCalled());
		assertTrue(shadowOf(WebViewDatabase.getInstance(activity)).wasClearFormDataCalled());
	}
}
