/*
 * Shows the activity's tab menu and consumes the press when the long-pressed tab is attached;
 * otherwise returns false, leaving the press unhandled.
 */
package unnamed;

import android.view.View;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

class TabLongClickListener implements View.OnLongClickListener {
  final BrowserTab tab;
  
  private final NakedBrowserActivity activity;
  
   TabLongClickListener(BrowserTab browserTab, NakedBrowserActivity browserActivity) {
		  this.tab = browserTab;
		  this.activity = browserActivity;
		}
  
  public boolean onLongClick(View v) {
    boolean handled = false;
    if (this.tab.attached) {
      activity.showTabMenu();
      handled = true;
    } 
    return handled;
  }
}
