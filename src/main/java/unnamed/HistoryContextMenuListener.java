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
  
  /**
   * The header uses the title, or the URL when the title is empty. "Clear all" is offered only
   * when the domain is longer than 3 characters, so an empty domain gets no such item.
   */
  public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo) {
    HistoryEntry historyEntry = (HistoryEntry)HistoryAdapter.entries.get(((AdapterView.AdapterContextMenuInfo)paramContextMenuInfo).position);
    String str = historyEntry.title;
    if (str.length() == 0)
      str = historyEntry.url; 
    paramContextMenu.setHeaderTitle(str);
    str = NakedBrowserActivity.getHost(historyEntry.url, "");
    paramContextMenu.add(0, 0, 0, "Clear this from history").setOnMenuItemClickListener(this.clickHandler);
    if (str.length() > 3)
      paramContextMenu.add(0, 1, 1, "Clear all " + str).setOnMenuItemClickListener(this.clickHandler); 
  }
}
