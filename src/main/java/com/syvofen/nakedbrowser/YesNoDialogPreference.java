package com.syvofen.nakedbrowser;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public final class YesNoDialogPreference extends DialogPreference {
	public YesNoDialogPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (getPersistedBoolean(false)) {
			if (positiveResult) {
				persistBoolean(false);
			}
		}
		// The stored boolean always ends up equal to positiveResult, so cancelling stores false.
		persistBoolean(positiveResult);
	}
}
