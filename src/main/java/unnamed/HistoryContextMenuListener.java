/*
 * Builds the long-press menu for a history row, titled with the entry's title or with its URL when
 * the title is empty, and sends item clicks to the adapter.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

class HistoryContextMenuListener implements View.OnCreateContextMenuListener {
  final HistoryAdapter adapter;
  private final HistoryAdapter clickHandler;
  
  HistoryContextMenuListener(HistoryAdapter adapter, HistoryAdapter menuClickHandler) {
    this.adapter = adapter;
    this.clickHandler = menuClickHandler;
  }
  
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    HistoryEntry historyEntry = HistoryAdapter.entries.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
    String header = historyEntry.title;
    if (header.length() == 0)
      header = historyEntry.url; 
    menu.setHeaderTitle(header);
    String host = NakedBrowserActivity.getHost(historyEntry.url, "");
    menu.add(0, 0, 0, "Clear this from history").setOnMenuItemClickListener(this.clickHandler);
    // The host-wide option appears only for hosts longer than three characters, so an empty host
    // gets none.
    if (host.length() > 3)
      menu.add(0, 1, 1, "Clear all " + host).setOnMenuItemClickListener(this.clickHandler); 
  }
}
