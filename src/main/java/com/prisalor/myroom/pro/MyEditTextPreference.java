/*
 * Edit-text preference that stores a number in meters but shows it, and takes input, in feet when
 * the units setting is "feet". getText converts the stored string for display. onPreferenceChange
 * converts typed input back to meters and persists it.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

public class MyEditTextPreference extends EditTextPreference implements Preference.OnPreferenceChangeListener
{
	private final static String TAG = "MyRoom"; 
	
	float m_val;
	Context ctx;
	
	public MyEditTextPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		ctx = context;
		setOnPreferenceChangeListener(this);
	}		
		
	@Override
    public String getText()
    {
		String text = getPersistedString(null);
		// The stored string is parsed on every call, so it must hold a number; m_val keeps the
		// meters value.
		m_val = Float.parseFloat(text);
		if (Settings.getUnits(ctx).equals("feet"))
		{
			float val = Settings.convertToFeet(m_val);
			text = Float.toString(val);
		}
        
        return text;
    }

	@Override
	public boolean onPreferenceChange( Preference preference, Object newValue )
	{
		try 
		{
			String str =  newValue.toString();
			m_val = Float.parseFloat(str);
			if (Settings.getUnits(ctx).equals("feet"))
			{
				m_val = Settings.convertToMeters(m_val);
			}
			
			str = Float.toString(m_val);
			persistString(str);
		} 
		catch (NumberFormatException nfe) 
		{ 
			// deal with someone not entering a valid number here...
	        Log.d(TAG, "onPreferenceChange: NumberFormatException");
		}			
		// Returning false stops the framework from storing the raw typed text, so only the
		// converted value written above is kept; input that is not a number stores nothing.
		return false; // don't update the preference yet
	}	
}
