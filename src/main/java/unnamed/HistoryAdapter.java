/*
 * Adapts a static list of history entries to the shared history and suggestions list view, and
 * handles row taps and context menu item clicks. The constructor stores the activity and list view
 * in static fields, bindListView attaches this adapter and its listeners, and setItems swaps in
 * the entry list that both this adapter and the context menu listener index by position. Tapping a
 * row puts its URL in the address bar, while the context menu removes the URL or its whole host
 * from history and refreshes the suggestions.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvofen.nakedbrowser.NakedBrowserActivity;
import com.syvofen.nakedbrowser.R;

import java.util.ArrayList;

public final class HistoryAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {
  static NakedBrowserActivity activity;
  private static ListView listView;
  
  static ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
  
  public HistoryAdapter(NakedBrowserActivity browserActivity) {
    activity = browserActivity;
    listView = (ListView)NakedBrowserActivity.rootView.findViewById(R.id.lvHistoryAndSuggestions);
  }
  
  public HistoryEntry getEntry(int position) {
    return entries.get(position);
  }
  
  protected void bindListView() {
    listView.setAdapter(this);
    listView.setOnItemClickListener(this);
    listView.setOnTouchListener(new HistoryTouchListener(this));
    listView.setOnCreateContextMenuListener(new HistoryContextMenuListener(this,this));
  }
  
  /**
   * Keeps the caller's list itself, so later changes to it show here too; the view then returns to
   * the top.
   */
  public void setItems(ArrayList<HistoryEntry> items) {
    entries = items;
    notifyDataSetChanged();
    listView.setSelectionAfterHeaderView();
  }
  
  public void clearItems() {
    entries.clear();
    notifyDataSetChanged();
  }
  
  public int getCount() {
    return entries.size();
  }
  
  public Object getItem(int position) {
    return getEntry(position);
  }
  
  public long getItemId(int position) {
    return position;
  }
  
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (convertView == null)
      view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.link_child_row, null);
    HistoryEntry historyEntry = entries.get(position);
    String url = historyEntry.url;
    // URLs and titles longer than 140 characters are cut to 140 plus "...", so a 200-character URL
    // shows as 143 characters; an empty title shows the URL instead.
    if (url.length() > 140)
      url = url.substring(0, 140) + "...";
    String title = historyEntry.title;
    int titleLength = title.length();
    if (titleLength == 0) {
      title = url;
    } else if (titleLength > 140) {
      title = title.substring(0, 140) + "...";
    } 
    ((TextView)view.findViewById(R.id.LinkRowTitle)).setText(title);
    ((TextView)view.findViewById(R.id.LinkRowURL)).setText(url);
    return view;
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    NakedBrowserActivity.setAddressBarUrl(getEntry(position).url, true);
    activity.hideSuggestions();
    if (!NakedBrowserActivity.prefs.getBoolean("topmenuonload", true))
      activity.hideTopMenu();
  }
  
  public boolean onMenuItemClick(MenuItem item) {
    // Ids 0 and 1 match the items added by HistoryContextMenuListener; any other id only refreshes
    // the suggestions.
    int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
    HistoryEntry historyEntry = entries.get(position);
    int id = item.getItemId();
    if (id == 0) {
      HistoryList.removeUrl(historyEntry.url);
    } else if (id == 1) {
      HistoryList.removeHost(historyEntry.url);
    } 
    activity.refreshSuggestions();
    return true;
  }
}
