package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

class SuggestionContextMenu
	implements View.OnCreateContextMenuListener {
 private final NakedBrowserActivity activity;

 SuggestionContextMenu(final SuggestionLoader loader, final NakedBrowserActivity activity) {
   this.activity = activity;
   this.loader = loader;
  }

 @Override
 public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// The pressed suggestion's text goes into pendingText before the menu appears.
		NakedBrowserActivity.pendingText = ((Button)v).getText().toString();
		menu.setHeaderTitle(NakedBrowserActivity.pendingText);
		// Item ids are 600 plus the engine's index. The title is column 0 of that engine's row.
		for (int i=0; i<NakedBrowserActivity.getSearchEngines(loader.activity).length; i++) {
			menu.add(0,i+600,0,NakedBrowserActivity.getSearchEngines(loader.activity)[i][0]).setOnMenuItemClickListener(activity);
		}
	}

 final SuggestionLoader loader;
}
