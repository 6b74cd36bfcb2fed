/*
 * Checks that HistoryList.groupOf sorts a visit time into groups 0 to 4 by the dayStart boundaries
 * it falls before, with 0L in group 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HistoryListTest {
	@Test
	public void visitsFallIntoDaysAtMidnight() {
		// Fixing now one minute past dayStart(…, 0) makes the results independent of the hour the
		// test runs.
		final long now = HistoryList.dayStart(System.currentTimeMillis(), 0) + 60000L;
		assertEquals(0, HistoryList.groupOf(now, now));
		assertEquals(0, HistoryList.groupOf(HistoryList.dayStart(now, 0), now));
		assertEquals(1, HistoryList.groupOf(HistoryList.dayStart(now, 0) - 1, now));
		assertEquals(2, HistoryList.groupOf(HistoryList.dayStart(now, 1) - 1, now));
		assertEquals(3, HistoryList.groupOf(HistoryList.dayStart(now, 3), now));
		assertEquals(4, HistoryList.groupOf(HistoryList.dayStart(now, 3) - 1, now));
		assertEquals(4, HistoryList.groupOf(0L, now));
	}
}
