package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the history matches under the URL field in step with its text. The online suggestions
 * are UrlTextWatcher's.
 */
class TextFieldWatcher implements TextWatcher {
	TextFieldWatcher(final SetupTask setupTask) {
		task = setupTask;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

	@Override
	public void afterTextChanged(final Editable s) {
		task.activity.refreshSuggestions();
	}

	final SetupTask task;
}
