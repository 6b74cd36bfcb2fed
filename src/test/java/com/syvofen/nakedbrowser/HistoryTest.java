/*
 * Checks that finished page loads land in HistoryList and survive a restart, that the history
 * dialog sorts entries into day groups and clears them from its context menu, and that the start
 * page file is written only once. Robolectric's WebView shadow never calls its client, so visit
 * types the URL and then fires onPageFinished by hand. The later tests rely on that callback
 * recording the visit. openHistory clicks the history button and takes the ExpandableListView that
 * is the first child of the latest dialog's content frame.
 */
package com.syvofen.nakedbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import unnamed.HistoryEntry;
import unnamed.HistoryList;

public class HistoryTest extends StartedBrowser {
	private void visit(final String url) {
		typeUrl(url);
		shadowOf(NakedBrowserActivity.currentTab.webView).getWebViewClient().onPageFinished(NakedBrowserActivity.currentTab.webView, url);
	}

	@Test
	public void visitsAreStoredAndReadAtTheNextStart() {
		visit("http://a.example/");
		assertEquals("http://a.example/", HistoryList.entries.get(0).url);
		// Stopping the activity and wiping both the in-memory list and the initialized flag forces
		// the new activity to read the history back from storage instead of reusing static state.
		controller.pause().stop();
		HistoryList.entries = new ArrayList<HistoryEntry>();
		NakedBrowserActivity.setInitialized(false);
		Robolectric.buildActivity(NakedBrowserActivity.class).setup();
		settle();
		assertEquals(1, HistoryList.entries.size());
		assertEquals("http://a.example/", HistoryList.entries.get(0).url);
		// A time within the last minute shows that the stored entry kept the visit's real time.
		assertTrue(HistoryList.entries.get(0).time > System.currentTimeMillis() - 60000L);
	}

	private ExpandableListView openHistory() {
		activity.findViewById(R.id.btHistory).performClick();
		return (ExpandableListView)((ViewGroup)ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void clear(final ExpandableListView list, final int group, final int child, final int itemId) {
		// A negative child selects the group row itself. Otherwise the packed position encodes
		// both the group and the child, as the list's context menu info expects.
		final long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
		// performIdentifierAction returns false when the menu has no item with that id, so the
		// assertion also proves the item exists for this row.
		assertTrue(contextMenu(list, new ExpandableListView.ExpandableListContextMenuInfo(null, packed, 0)).performIdentifierAction(itemId, 0));
	}

	@Test
	public void historyScreenGroupsByDayAndClears() {
		final Calendar yesterdayNoon = Calendar.getInstance();
		yesterdayNoon.add(Calendar.DAY_OF_MONTH, -1);
		// Noon keeps yesterday's time away from midnight, so the entry cannot slip into another
		// day. Subtracting nine more days puts the "Old" entry ten days back, and the test expects
		// it alone in group 4.
		yesterdayNoon.set(Calendar.HOUR_OF_DAY, 12);
		NakedBrowserActivity.getDataStore().addVisit(new HistoryEntry("http://old.example/", "Old", yesterdayNoon.getTimeInMillis() - 9 * 24 * 3600 * 1000L));
		NakedBrowserActivity.getDataStore().addVisit(new HistoryEntry("http://b.example/", "B", yesterdayNoon.getTimeInMillis()));
		// The two visits were written straight to the data store, so the list is reloaded to
		// include them before the three live visits are added.
		HistoryList.loadHistory();
		visit("http://a.example/one");
		visit("http://a.example/two");
		visit("http://c.example/");
		final ExpandableListView list = openHistory();
		final ExpandableListAdapter days = list.getExpandableListAdapter();
		assertEquals(3, days.getChildrenCount(0));
		assertEquals(1, days.getChildrenCount(1));
		assertEquals(1, days.getChildrenCount(4));
		// Flat position 0 is today's header and positions 1 to 3 are its children, newest first:
		// c, two, one. Clicking position 3 must therefore load a.example/one.
		list.performItemClick(null, 3, 0);
		assertEquals("http://a.example/one", loadedUrl());
		// Item 1 on the second of today's three entries must leave only one of them.
		clear(list, 0, 1, 1);
		assertEquals(1, days.getChildrenCount(0));
		clear(list, 0, 0, 0);
		assertEquals(0, days.getChildrenCount(0));
		visit("http://d.example/");
		final ExpandableListView again = openHistory();
		// Item 2 on the ten-day-old group must empty today's group and the whole list, which also
		// removes the new d visit and yesterday's entry.
		clear(again, 4, 0, 2);
		assertEquals(0, again.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(0, HistoryList.entries.size());
		visit("http://e.example/");
		final ExpandableListView third = openHistory();
		// Child -1 builds the menu for the group row, and item 10 there must also empty the list.
		clear(third, 0, -1, 10);
		assertEquals(0, HistoryList.entries.size());
	}

	@Test
	public void theStartPageIsWrittenOnceAndOpensInNewTabs() throws Exception {
		final File start = new File(activity.getFilesDir(), "start.html");
		// The first start must already have written an HTML start page to the files directory.
		assertTrue(new String(Files.readAllBytes(start.toPath()), "UTF-8").contains("<html>"));
		Files.write(start.toPath(), "kept".getBytes("UTF-8"));
		NakedBrowserActivity.prefs.edit().putBoolean("startpagewritten", true).commit();
		// With the file replaced by "kept" and the written flag set, a new tab must load homeUrl
		// and leave the file untouched.
		activity.findViewById(R.id.btNewTab).performClick();
		settle();
		assertEquals(NakedBrowserActivity.homeUrl, loadedUrl());
		assertEquals("kept", new String(Files.readAllBytes(start.toPath()), "UTF-8"));
	}
}
