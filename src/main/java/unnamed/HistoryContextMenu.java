package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

class HistoryContextMenu
	implements View.OnCreateContextMenuListener {
 private final HistoryList listener;

 /**
  * Entries are looked up in owner. Menu clicks go to listener.
  */
 HistoryContextMenu(final HistoryList owner, final HistoryList listener) {
   this.listener = listener;
   this.owner = owner;
  }

 @Override
 public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// menuInfo must come from an ExpandableListView, otherwise this cast throws.
		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		final int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		final int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		// Stays -1 for group rows, which selects the group menu below.
		int childPos = -1;
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		}
		if (childPos < 0) {
			// Only groups 0 to 3 get a clear item, with id 10 plus groupPos. Other groups get an
			// empty menu.
			if (groupPos==0) menu.add(0,10,0,"Clear today's").setOnMenuItemClickListener(listener);
			else if (groupPos==1) menu.add(0,11,0,"Clear yesterday's").setOnMenuItemClickListener(listener);
			else if (groupPos==2) menu.add(0,12,0,"Clear 2 days ago").setOnMenuItemClickListener(listener);
			else if (groupPos==3) menu.add(0,13,0,"Clear 3 days ago").setOnMenuItemClickListener(listener);
		}
		else {
			final HistoryEntry child = owner.getEntry(groupPos,childPos);
			// Falls back to the URL when the entry has no title.
			menu.setHeaderTitle(child.title.length()==0 ? child.url : child.title);
			final String host = NakedBrowserActivity.getHost(child.url,"");
			menu.add(0,0,0,"Clear this from history").setOnMenuItemClickListener(listener);
			// Hosts of 3 characters or fewer, including the empty default, get no per-host item.
			if (host.length() > 3) menu.add(0,1,1,"Clear all "+host).setOnMenuItemClickListener(listener);
			menu.add(0,2,2,"Clear this & all newer").setOnMenuItemClickListener(listener);
		}
	}

 final HistoryList owner;
}
