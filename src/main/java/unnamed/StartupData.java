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
	 * Called from SetupTask's background thread; the list is bound on the main thread.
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
