package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.widget.ImageButton;

import com.syvofen.nakedbrowser.NakedBrowserActivity;
import com.syvofen.nakedbrowser.R;

/**
 * The setup touches views and tabs, so all its work runs in onPostExecute, on the main thread.
 */
public class SetupTask extends AsyncTask {	
	public SetupTask(final NakedBrowserActivity browserActivity, final NakedBrowserActivity browserContext) {
		activity = browserActivity;
		context = browserContext;
	}
	
	protected Void runSetup(final Void... params) {
		NakedBrowserActivity.getDataStore().open();
		NakedBrowserActivity.startupData.prepare();
		// initModernApis runs only on API 11 and later.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) NakedBrowserActivity.initModernApis();
		//set touch distances
		final int distance = ViewConfiguration.get(context).getScaledTouchSlop();
		// Derived from the system touch slop. A slop of 16 px gives 32, 64, 11, 8, 144 and 123 px for the
		// zoom step, swipe, tap slop, close, edge width and side tolerance distances that MyWebView reads.
		NakedBrowserActivity.zoomStepDistance = (distance * 2);
		NakedBrowserActivity.swipeDistance = (distance * 4);
		NakedBrowserActivity.tapSlop = (int)(distance / 1.4);
		NakedBrowserActivity.closeDistance = (distance / 2);
		NakedBrowserActivity.edgeWidth = (distance * 9);
		NakedBrowserActivity.sideTolerance = (int)(distance * 7.7);
		//set context menuitem listeners
		((ImageButton)NakedBrowserActivity.mainLayout.findViewById(R.id.btNewTab)).setOnCreateContextMenuListener(new NewTabContextMenu(this, context));
		NakedBrowserActivity.getSearchButton().setOnCreateContextMenuListener(new UrlContextMenu(this, context));
		NakedBrowserActivity.getToolsButton().setOnCreateContextMenuListener(new ToolsContextMenu(this, context));
		//remove expired cookies
		try { CookieManager.getInstance().removeExpiredCookie(); }
		catch (final Exception ignored) {}
		NakedBrowserActivity.getTextField().addTextChangedListener(new TextFieldWatcher(this));
		NakedBrowserActivity.getTextField().setOnEditorActionListener(new TextFieldActionListener(this));
		//init tab cache
		NakedBrowserActivity.setTabCacheThreshold(Integer.parseInt(NakedBrowserActivity.prefs.getString("numTabCacheThreshold","6")));
		NakedBrowserActivity.restoreTabs(NakedBrowserActivity.savedTabs, true);
		//allow file uri exposure on N and later
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			// Called by reflection. Any failure is ignored.
			try { StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null); }
			catch (final Exception ignored) {}
		}
		// Reset to false on every setup.
		NakedBrowserActivity.setPref("startpagewritten", false);
		//show keyboard on pre-Gingerbread devices if url is blank
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && NakedBrowserActivity.isBlankUrl(NakedBrowserActivity.currentTab.url) && NakedBrowserActivity.prefs.getBoolean("newtabkeyboard",true)) {
			activity.showKeyboard();
		}
		
		return null;
	}
	
	@Override
	protected Object doInBackground(final Object... params) {
		return null;
	}
	
	@Override
	protected void onPostExecute(final Object result) {
		runSetup();
	}
	
	final NakedBrowserActivity activity;
	private final NakedBrowserActivity context;
}
