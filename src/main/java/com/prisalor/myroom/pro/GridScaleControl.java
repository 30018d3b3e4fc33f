/*
 * Inflates a row with minus and plus buttons and a label into the owner layout, and shows the grid
 * scale in that label. Both buttons share one listener, which must tell them apart by view id
 * (btn_minus, btn_plus); the caller updates the text through showScale.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GridScaleControl {

	TextView m_textView;
	ImageButton m_minusBtn, m_plusBtn;
	Context m_context;
	
	public GridScaleControl(Context context, LinearLayout owner, View.OnClickListener listener) {
		m_context = context;
		LayoutInflater inflater = LayoutInflater.from(owner.getContext());
		View scaleGridView = inflater.inflate(R.layout.grid_scale_control, null);
		
	 	m_minusBtn = (ImageButton)scaleGridView.findViewById(R.id.btn_minus);
	 	m_plusBtn = (ImageButton)scaleGridView.findViewById(R.id.btn_plus);

	 	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	 	m_textView = (TextView)scaleGridView.findViewById(R.id.scale_txt);
	 	owner.addView(scaleGridView, params);
	 	
	 	m_minusBtn.setOnClickListener(listener);
	 	m_plusBtn.setOnClickListener(listener);
	 	// Default value
	 	showScale(1.0f);
	}
	
	public void	showScale(float value)
	{
		String txt;
		// Any units setting other than "meters" shows feet; for example, 1.0f gives "1.00 (m)" or
		// "1.00 (ft)".
		if (Settings.getUnits(m_context).equals("meters"))
			txt = String.format("%.2f (m)", value);
		else
			txt = String.format("%.2f (ft)", value);
	
		m_textView.setText(txt);
	}
}
