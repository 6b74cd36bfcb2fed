package com.syvofen.nakedbrowser;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

/**
 * Inflates every preference, then removes those that do not apply to the running API level. Each
 * removal needs its category key to exist in the XML.
 */
public final class PrefsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		Preference p;
		// "altmediamethod" is kept only on exactly API 16.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN) {
			p = findPreference("altmediamethod");
			if (p != null) ((PreferenceCategory)findPreference("category_etc")).removePreference(p);
		}
		// Above API 18 plugins and zoomlevel go. Above API 20 onefingerzoom also goes. Above API
		// 23 highrenderpriority goes, so it is shown only on API 19 to 23.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				p = findPreference("onefingerzoom");
				if (p != null) ((PreferenceCategory)findPreference("category_zoom")).removePreference(p);
			}
			p = findPreference("plugins");
			if (p != null) ((PreferenceCategory)findPreference("category_etc")).removePreference(p);
			p = findPreference("zoomlevel");
			if (p != null) ((PreferenceCategory)findPreference("category_zoom")).removePreference(p);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				p = findPreference("highrenderpriority");
				if (p != null) ((PreferenceCategory)findPreference("category_etc")).removePreference(p);
			}
		}
		else {
			// At API 18 and below highrenderpriority is removed as well.
			p = findPreference("highrenderpriority");
			if (p != null) ((PreferenceCategory)findPreference("category_etc")).removePreference(p);
		}
		// forcesystemmenu is shown only from API 14 on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			p = findPreference("forcesystemmenu");
			if (p != null) ((PreferenceCategory)findPreference("category_etc")).removePreference(p);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//disable exit animation
		overridePendingTransition(0,0);
	}
}
