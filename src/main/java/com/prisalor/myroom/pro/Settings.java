/*
 * Shows the settings screen built from the settings XML and gives other code static readers for
 * wall height, wall thickness, door width, door height and units. All of these are kept as strings
 * in the default shared preferences. Whenever the units choice changes, the screen relabels the
 * four size entries so their titles match meters or feet. Static helpers convert between meters
 * and feet and format feet as a feet-and-inches string.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity {

	/**
	 * These keys must match the preference keys in the settings XML, because both findPreference
	 * and the static getters look values up by them.
	 */
	private static final String OPT_WALL_HEIGHT = "height";
	private static final String OPT_THICKNESS = "thickness";
	private static final String OPT_DOOR_WIDTH = "door_width";
	private static final String OPT_DOOR_HEIGHT = "door_height";
	private static final String OPT_UNITS = "units";
	public static final float INCHES_PER_FOOT = 12;
	private static final float FEET_PER_METER = 3.28084f;
	public static final float METERS_PER_FEET = 0.3048f;

	private EditTextPreference m_wallHeightPref;
	private EditTextPreference m_thickPref;
	private EditTextPreference m_doorWidthPref;
	private EditTextPreference m_doorHeightPref;
	private ListPreference m_unitsPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		m_wallHeightPref = (EditTextPreference) findPreference(OPT_WALL_HEIGHT);
		m_thickPref = (EditTextPreference) findPreference(OPT_THICKNESS);
		m_doorWidthPref = (EditTextPreference) findPreference(OPT_DOOR_WIDTH);
		m_doorHeightPref = (EditTextPreference) findPreference(OPT_DOOR_HEIGHT);
		// Each cast assumes its key is declared in the XML with this exact preference type.
		m_unitsPref = (ListPreference) findPreference(OPT_UNITS);
		// this is Meters by default
		String units = getUnits(this);
		// Titles are set once here from the stored value, because the change listener below fires
		// only on later changes.
		updateTitles(units);

		m_unitsPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						String units = newValue.toString();
						updateTitles(units);
						// Returning true lets the new units value be stored; the titles are
						// switched just before that store.
						return true;
					}
				});
	}

	private void updateTitles(String units) {
		// Only the exact string "meters" picks the metric titles; any other value, including
		// "Meters", picks the feet titles.
		if (units.equals("meters")) { // Meters
			m_wallHeightPref.setTitle(R.string.wall_height);
			m_thickPref.setTitle(R.string.wall_thickness);
			m_doorWidthPref.setTitle(R.string.door_width);
			m_doorHeightPref.setTitle(R.string.door_height);

		} else { // Feets
			m_wallHeightPref.setTitle(R.string.wall_height_feet);
			m_thickPref.setTitle(R.string.wall_thickness_feet);
			m_doorWidthPref.setTitle(R.string.door_width_feet);
			m_doorHeightPref.setTitle(R.string.door_height_feet);
		}
	}

	static public float getHeight(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The default applies only when the key is absent; a stored string that is not a number
		// makes parseFloat throw NumberFormatException, and the same holds for the three getters
		// below.
		String str = preferences.getString(OPT_WALL_HEIGHT, "2.5");
		return Float.parseFloat(str);
	}

	static public float getThickness(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String str = preferences.getString(OPT_THICKNESS, "0.1");
		return Float.parseFloat(str);
	}

	static public float getDoorWidth(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String str = preferences.getString(OPT_DOOR_WIDTH, "1.0");
		return Float.parseFloat(str);
	}

	static public float getDoorHeight(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String str = preferences.getString(OPT_DOOR_HEIGHT, "1.9");
		return Float.parseFloat(str);
	}

	static public String getUnits(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString(OPT_UNITS, "meters");
	}
	
	/**
	 * Example: 2.5 m / 0.3048 gives about 8.2 ft.
	 */
	static public float convertToFeet(float val) {
		return val / METERS_PER_FEET;
	}
	
	/**
	 * Example: 10 ft * 0.3048 gives 3.048 m.
	 */
	static public float convertToMeters(float val) {
		return val * METERS_PER_FEET;
		
	}
	/**
	 * Both parts are truncated, not rounded: 5.75 gives 5 feet and 0.75 * 12 = 9 inches, so "5'
	 * 9\"", while 5.99 gives 11.88 inches shown as 11; -1.5 gives "-1' -6\"".
	 */
	static public String FeetCalculator(float feetIn) {
		int feet = (int)feetIn;
		float x = feetIn - feet;	
		int inches = (int)(x * INCHES_PER_FOOT);
		return String.format("%d' %d\"", feet, inches);
	}
}
