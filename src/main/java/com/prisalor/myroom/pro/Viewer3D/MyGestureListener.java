/*
 * Passes double taps from GLView's GestureDetector back to the view as screen coordinates. During
 * a pinch zoom it returns false instead, so GLView handles the event itself.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class MyGestureListener extends GestureDetector.SimpleOnGestureListener
{
	final static String TAG = "MyRoom";
	GLView m_parent;
	
	
	public MyGestureListener(GLView parent)
	{
		m_parent = parent;
	}
		
	
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		if(m_parent.getTouchMode() != TouchMode.ZOOM)
		{
			Log.d(TAG, "onDoubleTap");
			float x[] = new float[2];
			x[0] = e.getX(); x[1] = e.getY();
			m_parent.onDoubleTap(x);
			return  true;
		}
		
		return false;
	}
}
