package unnamed;

import android.view.View;

/**
 * A tab button's tap activates its tab; on the current tab it closes it.
 */
class TabClickListener implements View.OnClickListener {
	TabClickListener(final BrowserTab browserTab) {
		tab = browserTab;
	}

	@Override
	public void onClick(final View v) {
		tab.activate(true);
	}

	final BrowserTab tab;
}
