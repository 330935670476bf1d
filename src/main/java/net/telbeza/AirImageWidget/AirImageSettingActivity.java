/*
 * Shows the update-type and update-frequency list preferences from the setting_menu resource and
 * keeps each one's summary showing the label of its chosen value. Two maps, built in onCreate from
 * pairs of string arrays, turn a stored value into its label. onCreate sets the first summaries,
 * and the listener, which is registered only between onResume and onPause, refreshes a summary
 * when its value changes.
 */
package net.telbeza.AirImageWidget;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AirImageSettingActivity extends PreferenceActivity  {
	boolean bLogMode = false;

	Preference updateTypePref;
	Preference updateFrequencyPref;
	Map<String, String> updateTypeMap = new HashMap<String, String>();
	Map<String, String> updateFrequencyMap = new HashMap<String, String>();
	static final String UPDATETYPE_KEY = "update_type";
	static final String UPDATEFREQUENCY_KEY = "update_frequency";

	static String TAG = "AirImageWidget";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_menu);

		int i;
		String[] arrEntries = getResources().getStringArray(R.array.entries_update_type);
		String[] arrEntryValues = getResources().getStringArray(R.array.entries_update_type_index);

		// Pairs the two arrays by index, so the value array must be at least as long as the label
		// array; a value listed twice keeps the last label.
		for (i = 0; i < arrEntries.length; i++) {
			updateTypeMap.put(arrEntryValues[i], arrEntries[i]);
		}

		String[] arrEntries2 = getResources().getStringArray(R.array.entries_update_frequency);
		String[] arrEntryValues2 = getResources().getStringArray(R.array.entries_update_frequency_index);

		for (i = 0; i < arrEntries2.length; i++) {
			updateFrequencyMap.put(arrEntryValues2[i], arrEntries2[i]);
		}

		//イベント受けとる
		updateTypePref = findPreference(UPDATETYPE_KEY);
		updateFrequencyPref = findPreference(UPDATEFREQUENCY_KEY);

		//初期化時の内部処理
        Preference lp;
        ListPreference olp;

        // A value missing from the map, or a list with no value yet, gives a null summary.
        lp = getPreferenceScreen().findPreference(UPDATETYPE_KEY);
        olp=(ListPreference)lp;
        lp.setSummary(updateTypeMap.get(olp.getValue()));

        lp = getPreferenceScreen().findPreference(UPDATEFREQUENCY_KEY);
        olp=(ListPreference)lp;
        lp.setSummary(updateFrequencyMap.get(olp.getValue()));

	}

	@Override
	protected void onResume() {
		super.onResume();
		//リスナーを登録
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//リスナーを解除
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Held in a field because SharedPreferences keeps registered listeners only weakly; when the
	 * key has been removed, "0" is looked up instead, and a value absent from its map leaves a
	 * null summary.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences,
				String key) {

			if(bLogMode) Log.v(TAG, "onSharedPreferenceChanged");

			//ここで変更に対する処理をかく
			if(key.equals(UPDATETYPE_KEY)) {
				// 更新タイプ変更時
				updateTypePref.setSummary(updateTypeMap.get(preferences.getString(key, "0")));
			} else if(key.equals(UPDATEFREQUENCY_KEY) ) {
				// 更新頻度変更時
				if(updateFrequencyMap.size() == 0) {
					return;
				}
				updateFrequencyPref.setSummary(updateFrequencyMap.get(preferences.getString(key, "0")));
			}
		}
	};

}
