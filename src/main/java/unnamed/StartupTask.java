package unnamed;

import android.os.AsyncTask;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

/**
 * Loads data in the background, then wires up the UI on the main thread.
 */
public class StartupTask extends AsyncTask {	
	
	public StartupTask(final NakedBrowserActivity browserActivity, final NakedBrowserActivity browserContext) {
		activity = browserActivity;
		browser = browserContext;
	}
	
	protected Void initInBackground(final Void... params) {
		// Loading runs once per process. The flag is set before initActivity runs.
		if (!NakedBrowserActivity.isInitialized()) {
			NakedBrowserActivity.getDataStore().load();
			HistoryList.loadHistory();
			NakedBrowserActivity.setInitialized(true);
			NakedBrowserActivity.initActivity(activity);
		}
		return null;
	}
	
	protected void onInitDone(final Void result) {
		activity.finishStartup();
		NakedBrowserActivity.getSettingsHelper().apply();
		// The field is its own focus listener. It is registered here, after startup, not in its
		// constructor.
		NakedBrowserActivity.urlEdit.setOnFocusChangeListener(NakedBrowserActivity.urlEdit);
		NakedBrowserActivity.urlEdit.addTextChangedListener(new UrlTextWatcher(this));
		NakedBrowserActivity.setupViews();
		NakedBrowserActivity.scheduleUpdate(599L);
		NakedBrowserActivity.setupToolbar(activity);
		NakedBrowserActivity.setupTabs(activity);
		// Started last, after the views, toolbar and tabs exist.
		NakedBrowserActivity.startSetupTask(activity,browser);
	}
	
	@Override
	protected Object doInBackground(final Object... params) {
		return initInBackground();
	}
	
	@Override
	protected void onPostExecute(final Object result) {
		onInitDone((Void)result);
	}
	
	final NakedBrowserActivity activity;
	private final NakedBrowserActivity browser;
}
