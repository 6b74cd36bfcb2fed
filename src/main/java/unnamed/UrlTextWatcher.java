package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

class UrlTextWatcher
	implements TextWatcher {
 UrlTextWatcher(final StartupTask startupTask) {
   this.owner = startupTask;
  }

	@Override
	public void afterTextChanged(final Editable s) {}
	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		final String newText = NakedBrowserActivity.urlEdit.getText().toString();
		// Reads the field itself. It skips empty text and the current tab's URL, so showing the
		// page address triggers no lookup.
		if (newText.length() > 0 && !newText.equals(NakedBrowserActivity.currentTab.url)) owner.activity.updateSuggestions();
	}

 final StartupTask owner;
}
