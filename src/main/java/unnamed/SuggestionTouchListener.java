package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

/**
 * A tap on a suggestion button puts it into the URL field and submits it. The event is never
 * consumed, so a long press still reaches the button's context menu.
 */
class SuggestionTouchListener implements View.OnTouchListener {
	SuggestionTouchListener(final SuggestionLoader suggestionLoader) {
		loader = suggestionLoader;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
			NakedBrowserActivity.urlEdit.setText(((Button)v).getText());
			loader.activity.submitUrl();
		}
		return false;
	}

	final SuggestionLoader loader;
}
