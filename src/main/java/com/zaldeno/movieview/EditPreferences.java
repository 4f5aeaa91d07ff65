package com.zaldeno.movieview;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.bolero.movieviewtv.R;

/**
 * The settings the player reads. The caption language lists the classes the player hands in the
 * "caption_lang" extra, and is left out when none are handed, as from the main menu.
 */
public class EditPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.setting);
		addPreferencesFromResource(R.xml.preferences);

		ListPreference captionLang = (ListPreference) findPreference("caption_lang");
		// The entries and values are both the class names, so the stored value is the class name
		// itself.
		String[] classes = getIntent().getStringArrayExtra("caption_lang");
		if (classes != null && classes.length > 0) {
			captionLang.setEntries(classes);
			captionLang.setEntryValues(classes);
		} else {
			((PreferenceCategory) findPreference("caption")).removePreference(captionLang);
		}
		findPreference("clear_search_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Named in full because this package has its own Utils.
				com.zaldeno.movielist.Utils.removeSearchHistory(EditPreferences.this);
				return true;
			}
		});
	}
}
