package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.Button;

import com.syvofen.nakedbrowser.NakedBrowserActivity;
import com.syvofen.nakedbrowser.R;

import java.util.ArrayList;

/**
 * Fetches suggestions in the background, then adds one button per suggestion on the UI thread.
 */
public class SuggestionLoader extends AsyncTask {	
	public SuggestionLoader(final NakedBrowserActivity browserActivity, final String text, final NakedBrowserActivity browserContext) {
		activity = browserActivity;
		query = text;
		context = browserContext;
	}
	
	public ArrayList loadSuggestions(final Void... params) {
		return NakedBrowserActivity.fetchSuggestions(query);
	}
	
	public void showSuggestions(final ArrayList result) {
		final ArrayList<String> suggestions = result;
		// Results are dropped if the query changed during the fetch, so a stale list is never
		// shown.
		if (query.equals(NakedBrowserActivity.getCurrentQuery())) {
			if (suggestions.size() > 0) {
				Button btn;
				final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (final String suggestion : suggestions) {
					btn = (Button)inflater.inflate(R.layout.search_suggest_button,NakedBrowserActivity.getSuggestionContainer(),false);
					btn.setOnTouchListener(new SuggestionTouchListener(this));
					// Suggestions may contain HTML, which is reduced to plain text.
					NakedBrowserActivity.setSuggestionText(btn,Html.fromHtml(suggestion).toString());
					btn.setOnCreateContextMenuListener(new SuggestionContextMenu(this, context));
					NakedBrowserActivity.getSuggestionList().addView(btn);
				}
			}
			else if (query.length() > 7) NakedBrowserActivity.markNoSuggestions(query.substring(0, 8));
		}
	}
	
	@Override
	public Object doInBackground(final Object... params) {
		return loadSuggestions();
	}
	
	@Override
	public void onPostExecute(final Object result) {
		showSuggestions((ArrayList)result);
	}
	
	final NakedBrowserActivity activity;
	private final String query;
	private final NakedBrowserActivity context;
}
