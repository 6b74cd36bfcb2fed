/*
 * Holds the history in a static list kept in the same newest-first order as the store. Visits are
 * added to both the store and the front of the list, while removals delete in the store and then
 * reread the whole list. An instance is the history screen's adapter: refresh sorts the static
 * list into five day groups, and it must run after each change so that the screen matches. Clicks
 * and context-menu picks resolve positions against those groups before anything is deleted.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syvofen.nakedbrowser.NakedBrowserActivity;
import com.syvofen.nakedbrowser.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * The history, newest first, as the app's store holds it, and the history screen: its visits
 * grouped by day (today, yesterday, 2 and 3 days ago, then older).
 */
public final class HistoryList extends BaseExpandableListAdapter implements MenuItem.OnMenuItemClickListener, ExpandableListView.OnChildClickListener {
	/**
	 * The group index used everywhere is the value of groupOf, 0 to 4, which indexes these names.
	 */
	static final String[] GROUP_NAMES = { "Today", "Yesterday", "2 days ago", "3 days ago", "Older" };

	/**
	 * Static, and replaced rather than changed by loadHistory, so any reference kept to an old
	 * list goes stale.
	 */
	public static ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();

	public static void loadHistory() {
		entries = NakedBrowserActivity.getDataStore().readHistory();
	}

	public static void record(final String url, final String title) {
		final HistoryEntry entry = new HistoryEntry(url, title, System.currentTimeMillis());
		NakedBrowserActivity.getDataStore().addVisit(entry);
		// Putting the entry at index 0 keeps the list newest first without reading the store
		// again.
		entries.add(0, entry);
	}

	public static void removeUrl(final String url) {
		// Deletes every visit with this exact URL, not only one of them.
		NakedBrowserActivity.getDataStore().deleteHistory("url = ?", url);
		loadHistory();
	}

	public static void removeHost(final String url) {
		final String host = NakedBrowserActivity.getHost(url, "");
		final HashSet<String> deleted = new HashSet<String>();
		for (final HistoryEntry entry : entries) {
			// The set makes sure each distinct URL on the host is deleted only once, however many
			// visits it has.
			if (NakedBrowserActivity.getHost(entry.url, "").equals(host) && deleted.add(entry.url)) NakedBrowserActivity.getDataStore().deleteHistory("url = ?", entry.url);
		}
		// The list is reread only after the loop, because loadHistory replaces the list being
		// iterated.
		loadHistory();
	}

	/**
	 * The start of the day that lies the given number of days before today, local time.
	 */
	static long dayStart(final long now, final int daysAgo) {
		final Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now);
		// Clearing the hour, minute, second and millisecond gives local midnight at the start of
		// now's day.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Adding to DAY_OF_MONTH carries across months and years; for a now of 1 March at 10:00
		// and daysAgo 1, the result is midnight at the start of the last day of February.
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return day.getTimeInMillis();
	}

	/**
	 * 0 for today up to 3 for 3 days ago; 4 for anything older.
	 */
	static int groupOf(final long time, final long now) {
		int group = 0;
		while (group < 4 && time < dayStart(now, group)) group++;
		return group;
	}

	public HistoryList(final NakedBrowserActivity browserActivity) {
		activity = browserActivity;
		refresh();
	}

	private void refresh() {
		final long now = System.currentTimeMillis();
		// Fresh lists drop the old grouping, and now is read once so that every entry is measured
		// against the same midnights.
		for (int i = 0; i < groups.length; i++) groups[i] = new ArrayList<HistoryEntry>();
		// Because entries are newest first, each group comes out newest first too.
		for (final HistoryEntry entry : entries) groups[groupOf(entry.time, now)].add(entry);
		notifyDataSetChanged();
	}

	/**
	 * Shows the history screen.
	 */
	public void show() {
		final ExpandableListView view = new ExpandableListView(activity);
		view.setAdapter(this);
		view.setOnChildClickListener(this);
		view.setOnCreateContextMenuListener(new HistoryContextMenu(this, this));
		// Only Today opens by default, and only when it has visits.
		if (groups[0].size() > 0) view.expandGroup(0);
		// Kept in a field so onChildClick can dismiss it.
		dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
		dialog.setContentView(view);
		dialog.show();
	}

	public HistoryEntry getEntry(final int group, final int child) {
		return groups[group].get(child);
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v, final int group, final int child, final long id) {
		dialog.dismiss();
		NakedBrowserActivity.setAddressBarUrl(getEntry(group, child).url, true);
		return true;
	}

	/**
	 * 0 clears the entry's page, 1 its host, 2 the entry and all newer visits, 10 to 13 that day.
	 */
	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		// The menu info must come from an ExpandableListView, or this cast fails.
		final long packed = ((ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo()).packedPosition;
		final int group = ExpandableListView.getPackedPositionGroup(packed);
		final int id = item.getItemId();
		if (id >= 10) {
			final long now = System.currentTimeMillis();
			// id minus 10 gives the days ago; 10 deletes from today's midnight with no upper end,
			// while 12 deletes from midnight two days ago up to yesterday's midnight. Item 13
			// removes only that one day, not older visits.
			NakedBrowserActivity.getDataStore().deleteHistory("time >= ? AND time < ?", String.valueOf(dayStart(now, id - 10)), String.valueOf(id == 10 ? Long.MAX_VALUE : dayStart(now, id - 11)));
			loadHistory();
		} else {
			// The position is resolved against the groups as shown, before refresh regroups them.
			final HistoryEntry entry = getEntry(group, ExpandableListView.getPackedPositionChild(packed));
			if (id == 0) removeUrl(entry.url);
			else if (id == 1) removeHost(entry.url);
			else {
				// Removes this visit and every visit at or after its time, newer visits on other
				// pages included.
				NakedBrowserActivity.getDataStore().deleteHistory("time >= ?", String.valueOf(entry.time));
				loadHistory();
			}
		}
		// Every branch has reread entries, so regrouping here brings the screen up to date.
		refresh();
		return true;
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public int getChildrenCount(final int group) {
		return groups[group].size();
	}

	@Override
	public Object getGroup(final int group) {
		return groups[group];
	}

	@Override
	public Object getChild(final int group, final int child) {
		return getEntry(group, child);
	}

	@Override
	public long getGroupId(final int group) {
		// Ids are only positions, which matches hasStableIds returning false.
		return group;
	}

	@Override
	public long getChildId(final int group, final int child) {
		return child;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int group, final boolean expanded, final View convertView, final ViewGroup parent) {
		final TextView view = (TextView)(convertView != null ? convertView : inflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
		// For example, "Today (3)" for three visits today.
		view.setText(GROUP_NAMES[group] + " (" + groups[group].size() + ")");
		return view;
	}

	@Override
	public View getChildView(final int group, final int child, final boolean last, final View convertView, final ViewGroup parent) {
		// A recycled row is reused as is, and both of its texts are set again below.
		final View view = convertView != null ? convertView : inflater().inflate(R.layout.link_child_row, parent, false);
		final HistoryEntry entry = getEntry(group, child);
		((TextView)view.findViewById(R.id.LinkRowTitle)).setText(entry.title.length() == 0 ? entry.url : entry.title);
		((TextView)view.findViewById(R.id.LinkRowURL)).setText(entry.url);
		return view;
	}

	@Override
	public boolean isChildSelectable(final int group, final int child) {
		return true;
	}

	private LayoutInflater inflater() {
		return (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressWarnings("unchecked")
	private final ArrayList<HistoryEntry>[] groups = new ArrayList[GROUP_NAMES.length];
	private final NakedBrowserActivity activity;
	/**
	 * Null until show runs.
	 */
	private Dialog dialog;
}
