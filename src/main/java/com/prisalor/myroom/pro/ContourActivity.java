/*
 * Shows the computed room outline full screen, with a bottom-centred panel of two labels for gross
 * area and perimeter. Both values come from MyApplication and are computed once, in onCreate.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContourActivity extends Activity
{
	TextView	mAreaView;
	TextView	mPerimeterView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(new ContourView(this));
		// The same bottom-centred, wrap-content params are used both for the panel and for adding
		// it over the ContourView.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		
		LinearLayout infoPanel = new LinearLayout(this);
		infoPanel.setLayoutParams(lp);
		addContentView(infoPanel, lp);
		
		mAreaView = new TextView(this);
		mAreaView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		
		infoPanel.addView(mAreaView);
		
		mPerimeterView = new TextView(this);
		// Left padding separates the perimeter label from the area label on the same row.
		mPerimeterView.setPadding(50, 0, 0, 0);
		mPerimeterView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		infoPanel.addView(mPerimeterView);
		MyApplication myApp = MyApplication.getInstance();
		float area = myApp.calcAreaBrutto(this);	
		float perimeter = myApp.calcPerimeter(this);
		showInfo(area, perimeter);
		
	} 
	
	private void showInfo(float area, float perimeter)
	{
		// Values are formatted with the device's default locale and two decimals, for example
		// 12.345 becomes "12.35".
		String text = String.format("Area: %.2f (m2)",area);
		mAreaView.setText(text);
		
		text = String.format("Perimeter: %.2f (m)",perimeter);
		mPerimeterView.setText(text);
		
	}
	
	
}
