/*
 * Forwards double taps to the plan view as an {x, y} array in view coordinates, returning whether
 * the view handled the tap.
 */
package com.prisalor.myroom.pro;

import android.view.GestureDetector;
import android.view.MotionEvent;

class MyGestureListener extends GestureDetector.SimpleOnGestureListener 
{
	static final String TAG = "MyRoom"; 
	PlanView m_planView;

	public MyGestureListener(PlanView planView)
	{
		m_planView = planView;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) 
	{
		float [] tap = new float[] {e.getX(), e.getY()};
		return m_planView.onDoubleTap(tap);
	}
}
