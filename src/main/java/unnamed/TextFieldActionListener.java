package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's action key (Go, Done, Search or Enter) submits the URL field.
 */
class TextFieldActionListener implements TextView.OnEditorActionListener {
	TextFieldActionListener(final SetupTask setupTask) {
		task = setupTask;
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		// A hardware Enter arrives here too; only its key-down submits.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
		task.activity.submitUrl();
		return true;
	}

	final SetupTask task;
}
