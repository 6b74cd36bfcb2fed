package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Once the history matches are scrolled, the keyboard goes away to show more of them. The list
 * still gets every event.
 */
class HistoryTouchListener implements View.OnTouchListener {
	HistoryTouchListener(final HistoryAdapter historyAdapter) {
		adapter = historyAdapter;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			((InputMethodManager)HistoryAdapter.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		return false;
	}

	final HistoryAdapter adapter;
}
