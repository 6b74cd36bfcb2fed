package com.syvofen.nakedbrowser;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public final class PrefsActivityBrowserData extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_browser_data);
		Preference p;
		// saveformdata is removed on API 26 and later. This needs the "category_allow" category in
		// the XML.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			p = findPreference("saveformdata");
			if (p != null) ((PreferenceCategory)findPreference("category_allow")).removePreference(p);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//disable exit animation
		overridePendingTransition(0,0);
	}
}
