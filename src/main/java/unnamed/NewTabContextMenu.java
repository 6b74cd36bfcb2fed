package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

class NewTabContextMenu implements View.OnCreateContextMenuListener {
 private final NakedBrowserActivity listener;

 NewTabContextMenu(final SetupTask task, final NakedBrowserActivity listener) {
   this.listener = listener;
   this.task = task;
  }

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Ids 407, 412 and 408 are dispatched by the activity's menu listener.
		menu.add(0,407,0,"Undo close tab").setOnMenuItemClickListener(listener);
		menu.add(0,412,0,"Tab history").setOnMenuItemClickListener(listener);
		menu.add(0,408,0,"New bookmark").setOnMenuItemClickListener(listener);
	}

 final SetupTask task;
}
