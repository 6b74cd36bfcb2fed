package com.syvofen.nakedbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
}
