package com.syvofen.nakedbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
	protected NakedBrowserActivity activity;
	protected PausedExecutorService executor;

	@Before
	public void startBrowser() {
		NakedBrowserActivity.setInitialized(false);
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		activity = Robolectric.buildActivity(NakedBrowserActivity.class).setup().get();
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

	protected String loadedUrl() {
		return shadowOf(NakedBrowserActivity.currentTab.webView).getLastLoadedUrl();
	}
}
