package unnamed;

import android.os.Build;
import android.view.ContextMenu;
import android.view.View;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

class ToolsContextMenu
	implements View.OnCreateContextMenuListener {
 private final NakedBrowserActivity listener;

 ToolsContextMenu(final SetupTask task, final NakedBrowserActivity listener) {
   this.listener = listener;
   this.task = task;
  }

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Later conditions override earlier ones, so the label names the widest combined action.
		// Item 420 appears only if some blocked feature was listed.
		String runAll = "";
		if (!NakedBrowserActivity.prefs.getBoolean("JavaScript",true)) {
			menu.add(0,415,0,"Run JavaScript").setOnMenuItemClickListener(listener);
			runAll = "RUN ALL";
		}
		if (NakedBrowserActivity.prefs.getBoolean("blockimages",false)) {
			menu.add(0,414,0,"Show images").setOnMenuItemClickListener(listener);
			runAll = "RUN & SHOW ALL";
		}
		// Plugin item only below KitKat, matching removal of the "plugins" preference above API
		// 18.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) menu.add(0,411,0,"Run all plugins on page").setOnMenuItemClickListener(listener);
		if (NakedBrowserActivity.hasBlockedContent) {
			menu.add(0,418,0,"Allow blocked content").setOnMenuItemClickListener(listener);
			runAll = "RUN & SHOW ALL";
		}
		if (runAll.length() > 0) menu.add(0,420,0,runAll).setOnMenuItemClickListener(listener);
		// Checkable item showing the systemdownloader preference, which defaults to true.
		menu.add(0,413,0,"Use system downloader").setOnMenuItemClickListener(listener).setCheckable(true).setChecked(NakedBrowserActivity.prefs.getBoolean("systemdownloader",true));
	}

 final SetupTask task;
}
