package unnamed;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

/**
 * Binds the history matches under the address bar once setup has opened the data store.
 */
public final class StartupData {
	public StartupData(final NakedBrowserActivity browserActivity) {
		activity = browserActivity;
	}

	/**
	 * Called by SetupTask; the list is bound once the setup is done.
	 */
	public void prepare() {
		NakedBrowserActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				final HistoryAdapter adapter = new HistoryAdapter(activity);
				adapter.bindListView();
				NakedBrowserActivity.historyAdapter = adapter;
			}
		});
	}

	final NakedBrowserActivity activity;
}
