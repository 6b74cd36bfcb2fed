package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

class UrlContextMenu
	implements View.OnCreateContextMenuListener {
 private final NakedBrowserActivity listener;

 UrlContextMenu(final SetupTask task, final NakedBrowserActivity listener) {
   this.listener = listener;
   this.task = task;
  }

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		// The header shows the field's text. Ids 500 plus the engine index stay clear of the
		// suggestion menu's 600 range.
		menu.setHeaderTitle(NakedBrowserActivity.urlEdit.getText());
		for (int i=0; i<NakedBrowserActivity.getSearchEngines(task.activity).length; i++) {
			menu.add(0,i+500,0,NakedBrowserActivity.getSearchEngines(task.activity)[i][0]).setOnMenuItemClickListener(listener);
		}
	}

 final SetupTask task;
}
