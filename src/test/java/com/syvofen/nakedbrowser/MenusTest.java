/*
 * Drives the page's touch gestures and the menu buttons of a started browser, then checks which
 * menu views are visible. Gestures are built as MotionEvents and sent to the current tab's
 * MyWebView. Their positions are offset by NakedBrowserActivity.viewTop and viewLeft, so layOut
 * runs before each test to give those offsets and the content frame's size real values. The
 * back-key checks also depend on the order in which the menus are opened.
 */
package com.syvofen.nakedbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MenusTest extends StartedBrowser {
	private MyWebView page() {
		return NakedBrowserActivity.currentTab.webView;
	}

	private boolean shown(final int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Lets the layout settle and updateLayout run. */
	@Before
	public void layOut() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Touches the page at screen positions: down at the first, moves through the rest. */
	private void drag(final float... xy) {
		// Every event shares one down time, and event i is stamped down + i * 10, so each move
		// comes 20 ms after the previous one. drag(300, y) passes one point, which gives a down
		// and an up at the same spot, that is, a single tap.
		final long down = SystemClock.uptimeMillis();
		page().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) page().dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		page().dispatchTouchEvent(MotionEvent.obtain(down, down + xy.length * 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	@Test
	public void aPullDownAtTheTopOpensTheMenusUnlessTurnedOff() {
		// Menus are hidden first so the assertions measure only what the drag opens.
		activity.hideMenus();
		final int top = NakedBrowserActivity.viewTop;
		// The drag starts 10 px below the top of the page and pulls down by 210 px in total.
		drag(300, top + 10, 300, top + 50, 300, top + 220);
		assertTrue(shown(R.id.topMenu));
		assertTrue(shown(R.id.toolbar));
		// With topMenuGesture set to "2", the same drag must no longer show the top menu.
		NakedBrowserActivity.prefs.edit().putString("topMenuGesture", "2").commit();
		drag(300, top + 10, 300, top + 50, 300, top + 220);
		assertFalse(shown(R.id.topMenu));
	}

	@Test
	public void aSwipeRightFromTheLeftEdgeOpensTheSideMenu() {
		final int y = NakedBrowserActivity.viewTop + 400;
		// The drag starts 5 px inside the left edge and ends at x 400, drifting 2 px vertically.
		// It must open only the side menu.
		drag(NakedBrowserActivity.viewLeft + 5, y, 150, y, 400, y + 2);
		assertTrue(shown(R.id.sideMenu));
		assertFalse(shown(R.id.topMenu));
	}

	@Test
	public void aSwipeUpFromABottomCornerOpensBoth() {
		final int bottom = NakedBrowserActivity.viewTop + NakedBrowserActivity.contentFrame.getHeight() - 5;
		final int right = NakedBrowserActivity.viewLeft + NakedBrowserActivity.contentFrame.getWidth() - 5;
		// The drag starts 5 px inside the bottom right corner and moves 220 px up. It must show
		// both the top menu and the side menu.
		drag(right, bottom, right, bottom - 40, right, bottom - 220);
		assertTrue(shown(R.id.topMenu));
		assertTrue(shown(R.id.sideMenu));
	}

	@Test
	public void aDoubleTapThenADragZooms() {
		final int y = NakedBrowserActivity.viewTop + 400;
		// This first tap means the down that follows at the same spot counts as a second tap,
		// which sets oneFingerZoom to 1.
		drag(300, y);
		final long down = SystemClock.uptimeMillis();
		page().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, y, 0));
		assertEquals(1, page().oneFingerZoom);
		// Moving right by one more than zoomStepDistance crosses a step, and the test expects the
		// counter to read 2.
		page().dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 300 + NakedBrowserActivity.zoomStepDistance + 1, y, 0));
		assertEquals(2, page().oneFingerZoom);
		page().dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 300 + NakedBrowserActivity.zoomStepDistance + 1, y, 0));
		// Once the finger lifts, 700 ms of idle time must reset the zoom state to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(0, page().oneFingerZoom);
	}

	@Test
	public void menuButtonsAndTheBackKeyDoTheirJobs() {
		// The shadow reports back history, so the back button reaches goBack and its call can be
		// counted.
		shadowOf(page()).setCanGoBack(true);
		activity.showMenus();
		activity.findViewById(R.id.btBack).performClick();
		assertEquals(1, shadowOf(page()).getGoBackInvocations());
		assertFalse(shown(R.id.topMenu));
		activity.findViewById(R.id.btStop).performClick();
		assertEquals(100, NakedBrowserActivity.currentTab.progress);
		activity.findViewById(R.id.btFind).performClick();
		assertTrue(shown(R.id.findBar));
		activity.findViewById(R.id.btFindClose).performClick();
		assertFalse(shown(R.id.findBar));
		activity.findViewById(R.id.btSelectText).performClick();
		assertTrue(NakedBrowserActivity.currentTab.pendingRefresh);
		activity.findViewById(R.id.btSettings).performClick();
		// getNextStartedActivity removes the intent it returns, so the next check sees only the
		// activity started after it.
		assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btBrowserData).performClick();
		assertEquals(PrefsActivityBrowserData.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btHistory).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		activity.showSideMenu(true);
		assertTrue(shown(R.id.pageControls));
		// With the side menu and page controls open, the first back key must only close them. The
		// second back key must then go back, which brings the goBack count to 2.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shown(R.id.sideMenu) || shown(R.id.pageControls));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(page()).getGoBackInvocations());
	}
}
