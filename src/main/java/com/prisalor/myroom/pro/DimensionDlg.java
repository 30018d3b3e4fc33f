/*
 * Pop-up dialog for typing a line's length and angle. The constructor inflates the dimension_dlg
 * layout into a half-transparent AlertDialog and keeps the two text fields. setLength and setAngle
 * fill those fields. OK parses both values and passes them to the PlanView, while Cancel does
 * nothing.
 */
package com.prisalor.myroom.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.Locale;

/**
 * Serves as the click listener for both dialog buttons.
 */
public class DimensionDlg implements DialogInterface.OnClickListener
{
	AlertDialog.Builder builder;
	EditText editLength;
	EditText editAngle;
	
	AlertDialog dlg;
	
	PlanView mPlanView;
	
	public DimensionDlg(PlanView planView)
	{
		mPlanView = planView;
		
		builder = new AlertDialog.Builder(planView.m_context);
		
		Context mContext = planView.m_context;
		
		LayoutInflater li = LayoutInflater.from(mContext);
        
		View view = li.inflate(R.layout.dimension_dlg, null);
        
		builder.setView(view);
        
		builder.setMessage(R.string.enter_length_of_line_and_angle);
		
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.OK, this);
		builder.setNegativeButton(R.string.Cancel, this);
				
		dlg = builder.create();
		
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		// Alpha applies to the whole dialog window, so the plan stays visible behind it.
		lp.alpha = 0.5f; //transparency
		dlg.getWindow().setAttributes(lp);
		
		editLength = (EditText)view.findViewById(R.id.length_edit);
		editAngle = (EditText)view.findViewById(R.id.angle_edit);
		
	}
	
	public void show()
	{
		dlg.show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Any button other than positive, such as Cancel, falls through without changing the line.
		if (which == DialogInterface.BUTTON_POSITIVE) 
		{
			
			String sLength = editLength.getText().toString();
			String sAngle = editAngle.getText().toString();
			
			// Empty or non numeric text leaves the line unchanged.
			try {
				float length = Float.parseFloat(sLength);
				float angle = Float.parseFloat(sAngle);
				
				// Only reached when both fields parse, so a bad length also discards a valid
				// angle.
				mPlanView.onDimensionsChanged(length, angle);
			} catch (NumberFormatException e) {
			}
        	
		}

	}
	
	public void setLength(float length)
	{		
		//Update view values
        String text = String.format(Locale.US, "%.3f",length);
        editLength.setText(text);
        
	}
	
	public void setAngle(float angle)
	{		
		//Update view values
        String text = String.format(Locale.US, "%.0f",angle);
        editAngle.setText(text);
        
	}
	
	
	
}
