/*
 * Inline panel for editing a line's length and angle inside PlanActivity. It inflates
 * dimension_view into the given layout and wires both edit fields and the Done button. Pressing an
 * editor action sends the parsed length (in metres) and angle to the activity, and Done calls
 * onDimensionsDone. The user's unit setting decides whether the length field shows metres or feet.
 * The field texts are also kept in static strings so onResume can restore them.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class DimensionViewControl implements TextView.OnEditorActionListener
{
	private PlanActivity mPlanActivity;
	
    private View m_view;
    private TextView m_lblLength;
    private TextView m_lblUnits;
    private EditText m_editLength;
    private TextView m_lblAngle;
    private EditText m_editAngle;
    private Button m_btnDone;
	
	public DimensionViewControl(PlanActivity activity, LinearLayout control)
	{
		mPlanActivity = activity;
		
		Context mContext = mPlanActivity;
        LayoutInflater li = LayoutInflater.from(mContext);
        
        m_view = li.inflate(R.layout.dimension_view, null);
        m_view.setBackgroundColor(Color.TRANSPARENT);
        
        control.addView(m_view);
        
        // Consume clicks inside the view
        m_view.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) {}
		});
        
        m_lblLength = (TextView)m_view.findViewById(R.id.length_lbl);
        m_lblUnits = (TextView)m_view.findViewById(R.id.length_units);
        m_editLength = (EditText)m_view.findViewById(R.id.length_edit);
        
        m_editLength.setFocusableInTouchMode(true);
        
        m_editLength.setOnEditorActionListener(this);
        m_editLength.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view){ m_editLength.selectAll(); }
		});
        
       
        m_lblAngle = (TextView)m_view.findViewById(R.id.angle_lbl);
        m_editAngle = (EditText)m_view.findViewById(R.id.angle_edit);
        
        m_editAngle.setFocusableInTouchMode(true);
        
        m_editAngle.setOnEditorActionListener(this);
        m_editAngle.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view){ m_editAngle.selectAll(); }
		});
        
        m_btnDone = (Button) m_view.findViewById(R.id.btn_done);
        
        m_btnDone.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				mPlanActivity.onDimensionsDone();

			}
        });
        
	}
	
	/**
	 * The text is written in the form Float.parseFloat reads back, whatever the device's locale.
	 */
	public void setLength(float len)
	{
	    //Update view values
		String text;
		if (Settings.getUnits(mPlanActivity).equals("meters"))
		{
			text = String.format(Locale.US, "%.3f",len);
			m_lblUnits.setText("(m)");
		}
		else
		{
			// The length is stored in metres and converted to feet only for display; getLength
			// converts it back.
			float feet = len/Settings.METERS_PER_FEET;
			text = String.format(Locale.US, "%.3f",feet);
			m_lblUnits.setText("(ft)");
		}
        
        m_editLength.setText(text);
	}
	
	public void setAngle(float degree)
	{		
		//Update view values
        String text = String.format(Locale.US, "%.0f",degree);
        m_editAngle.setText(text);
        
	}	
	
	public void setVisibility(int visibility)
	{
		m_view.setVisibility(visibility);
	}
	
	/**
	 * Returns one of the View visibility constants for the whole panel.
	 */
	public int getVisibility()
	{
		return m_view.getVisibility();
	}
	
	/**
	 * Returns metres. Empty or unparsable text yields 0 rather than an error.
	 */
	public float getLength()
	{
		float length;
		try
		{
            String text = m_editLength.getText().toString();
		    length = Float.parseFloat(text);

		    if(Settings.getUnits(mPlanActivity).equals("feet"))
		    	length = Settings.METERS_PER_FEET*length; 
		}
		catch (Exception e)
		{
			length = 0;
		}
        		
		return length;
	}
	
	/**
	 * Returns degrees as typed; unparsable text yields 0.
	 */
	public float getAngle()
	{
		float angle;
		try
		{
	        String text = m_editAngle.getText().toString();
	        angle = Float.parseFloat(text);
		}
		catch (Exception e)
		{
			angle = 0;
		}
        
		return angle;
	}

    /**
     * Any editor action on either field resends both current values, not just the field that
     * changed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
		float length = getLength();
		float angle = getAngle();
		
		mPlanActivity.onDimensionsChanged(length, angle);
		
		// Returning false leaves the editor's default handling of the action in place.
		return false;
    }

    public void showEditLength(boolean bVisible, String text)
    {
    	if (bVisible)
    	{
			m_editLength.setVisibility(View.VISIBLE);
			m_lblLength.setVisibility(View.VISIBLE);
			m_lblLength.setText(text);
    	}
    	else
    	{
			// INVISIBLE keeps the space of the hidden widgets, so the panel layout does not shift.
			m_editLength.setVisibility(View.INVISIBLE);
			m_lblLength.setVisibility(View.INVISIBLE);
    	}
    	
    }
    
    public void showEditAngle(boolean bVisible)
    {
    	if (bVisible)
    	{
			m_editAngle.setVisibility(View.VISIBLE);
			m_lblAngle.setVisibility(View.VISIBLE);
    	}
    	else
    	{
			m_editAngle.setVisibility(View.INVISIBLE);
			m_lblAngle.setVisibility(View.INVISIBLE);
    	}
    }
    
    public void showBtnDone(boolean bVisible)
    {
    	if (bVisible)
    	{
			m_btnDone.setVisibility(View.VISIBLE);
    	}
    	else
    	{
			m_btnDone.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Static, so the last saved texts outlive this instance and are shared by every panel.
     */
    static String m_lengthStr;
    static String m_angleStr;
    
    /**
     * Updates the statics as well as the bundle, so onResume can restore the text even when no
     * bundle is passed back.
     */
    public void SaveContext(Bundle b)
    {
    	m_lengthStr = m_editLength.getText().toString();
    	m_angleStr = m_editAngle.getText().toString();
    	
        b.putString("m_lengthStr", m_lengthStr);
        b.putString("m_angleStr", m_angleStr);
    }
    
    public  void restoreContext(Bundle state)
    {
        m_lengthStr = state.getString("m_lengthStr");
    	m_angleStr = state.getString("m_angleStr");
    	
		m_editLength.setText(m_lengthStr);
		m_editAngle.setText(m_angleStr);
    }

	/**
	 * Only the two fields change; the Done button stays enabled.
	 */
	public void setEnable(boolean bEnable)
	{
		m_editAngle.setEnabled(bEnable);
		m_editLength.setEnabled(bEnable);
	}
	
	public void onResume()
	{
		// Shows the texts from the last SaveContext or restoreContext call.
		m_editLength.setText(m_lengthStr);
		m_editAngle.setText(m_angleStr);
	}

}
