package com.syvofen.nakedbrowser;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the browser as the program does, through StartupTask and SetupTask, with a fresh
 * process state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class StartedBrowser {
	protected ActivityController<NakedBrowserActivity> controller;
	protected NakedBrowserActivity activity;
	protected PausedExecutorService executor;

	@Before
	public void startBrowser() {
		NakedBrowserActivity.setInitialized(false);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("suggestionurl", "http://127.0.0.1:" + System.getProperty("suggest.port", "8765") + "/?q=").commit();
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		controller = Robolectric.buildActivity(NakedBrowserActivity.class).setup();
		activity = controller.get();
		settle();
	}

	/** Runs the background tasks and what they post until nothing is left. */
	protected void settle() {
		do {
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.hasQueuedTasks());
	}

	/** Types the text into the address bar and presses Enter. */
	protected void typeUrl(final String text) {
		NakedBrowserActivity.urlEdit.requestFocus();
		NakedBrowserActivity.urlEdit.setText(text);
		NakedBrowserActivity.urlEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
	}

	/** The view's context menu as its listener builds it, with the given menu info. */
	protected static ContextMenuBuilder contextMenu(final View view, final ContextMenu.ContextMenuInfo info) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		menu.setCurrentMenuInfo(info);
		shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, info);
		return menu;
	}

	/** Picks the item of the view's context menu. */
	protected static void pick(final View view, final int itemId) {
		assertTrue(contextMenu(view, null).performIdentifierAction(itemId, 0));
	}

	protected String loadedUrl() {
		return shadowOf(NakedBrowserActivity.currentTab.webView).getLastLoadedUrl();
	}
}
