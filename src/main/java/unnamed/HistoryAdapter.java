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

/**
 * Backs the history and suggestion list. The entry list and the activity are static, so the latest
 * instance's values are shared by every instance and by HistoryContextMenuListener.
 */
public final class HistoryAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {
  static NakedBrowserActivity activity;
  private static ListView listView;
  
  static ArrayList entries = new ArrayList();
  
  public HistoryAdapter(NakedBrowserActivity browserActivity) {
    activity = browserActivity;
    listView = (ListView)NakedBrowserActivity.rootView.findViewById(R.id.lvHistoryAndSuggestions);
  }
  
  public HistoryEntry getEntry(int paramInt) {
    return (HistoryEntry)entries.get(paramInt);
  }
  
  protected void bindListView() {
    listView.setAdapter(this);
    listView.setOnItemClickListener(this);
    listView.setOnTouchListener(new HistoryTouchListener(this));
    listView.setOnCreateContextMenuListener(new HistoryContextMenuListener(this,this));
  }
  
  /**
   * Replaces the shared list by reference, not by copying. A later clearItems empties this same
   * list object.
   */
  public void setItems(ArrayList paramArrayList) {
    entries = paramArrayList;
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
  
  public Object getItem(int paramInt) {
    return getEntry(paramInt);
  }
  
  /**
   * Ids are plain positions, so they change whenever the list changes.
   */
  public long getItemId(int paramInt) {
    return paramInt;
  }
  
  /**
   * Reuses the recycled row when given one. A URL over 140 characters shows its first 140 plus
   * "...", and titles are cut the same way. An empty title falls back to the already shortened
   * URL.
   */
  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
    View view = paramView;
    if (paramView == null)
      view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.link_child_row, null);
    HistoryEntry historyEntry = (HistoryEntry)entries.get(paramInt);
    String str1 = historyEntry.url;
    String str2 = str1;
    if (str1.length() > 140)
      str2 = String.valueOf(str1.substring(0, 140)) + "...";
    String str3 = historyEntry.title;
    int i = str3.length();
    if (i == 0) {
      str1 = str2;
    } else {
      str1 = str3;
      if (i > 140)
        str1 = String.valueOf(str3.substring(0, 140)) + "...";
    } 
    ((TextView)view.findViewById(R.id.LinkRowTitle)).setText(str1);
    ((TextView)view.findViewById(R.id.LinkRowURL)).setText(str2);
    return view;
  }
  
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
    NakedBrowserActivity.setAddressBarUrl(getEntry(paramInt).url, true);
    activity.hideSuggestions();
    // The top menu is hidden after a pick only when "topmenuonload" is off.
    if (!NakedBrowserActivity.prefs.getBoolean("topmenuonload", true))
      activity.hideTopMenu();
  }
  
  /**
   * Ids 0 and 1 match the items added in HistoryContextMenuListener. Any other id removes nothing
   * but still refreshes and consumes the click.
   */
  public boolean onMenuItemClick(MenuItem paramMenuItem) {
    int i = ((AdapterView.AdapterContextMenuInfo)paramMenuItem.getMenuInfo()).position;
    HistoryEntry historyEntry = (HistoryEntry)entries.get(i);
    i = paramMenuItem.getItemId();
    if (i == 0) {
      HistoryList.removeUrl(historyEntry.url);
    } else if (i == 1) {
      HistoryList.removeHost(historyEntry.url);
    } 
    activity.refreshSuggestions();
    return true;
  }
}
