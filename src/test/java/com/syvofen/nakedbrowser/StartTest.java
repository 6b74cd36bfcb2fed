package com.syvofen.nakedbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends StartedBrowser {
	@Test
	public void startsOnTheStartPageAndLoadsATypedUrl() {
		assertEquals(1, NakedBrowserActivity.tabs.size());
		assertEquals(NakedBrowserActivity.homeUrl, loadedUrl());
		assertTrue(NakedBrowserActivity.swipeDistance > 0);
		typeUrl("example.com/page");
		assertEquals("http://example.com/page", loadedUrl());
		assertEquals("http://example.com/page", NakedBrowserActivity.currentTab.url);
	}

	@Test
	public void setupWiresTheViewsOnTheMainThread() {
		// The settled activity is torn down so that a second start can be stepped through by hand.
		controller.pause().stop().destroy();
		Robolectric.buildActivity(NakedBrowserActivity.class).setup();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the background threads have run since StartupTask started SetupTask.
		executor.runAll();
		// The listener is still missing here, because the wiring waits on the main looper.
		assertNull(shadowOf(NakedBrowserActivity.getToolsButton()).getOnCreateContextMenuListener());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(NakedBrowserActivity.getToolsButton()).getOnCreateContextMenuListener());
	}
}
