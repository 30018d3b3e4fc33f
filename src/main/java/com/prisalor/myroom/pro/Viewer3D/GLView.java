/*
 * Turns touch gestures on a GLSurfaceView into camera and object moves in a GLRenderer, and passes
 * camera queries and lifecycle calls on to that renderer. Each touch event goes first to a
 * GestureDetector, whose listener handles double taps. Events it does not consume drive a small
 * state machine in mTouchMode: ACTION_DOWN starts rotation, a second pointer switches to zoom or
 * object pan, and lifting any pointer resets it to NONE. The last touch position is kept between
 * events, so moves are applied as deltas.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.prisalor.myroom.pro.MyApplication;

public class GLView extends GLSurfaceView implements View.OnTouchListener, View.OnLongClickListener
{
	final static private String TAG = "MyRoom";
	/**
	 * A 320-pixel drag gives 180 units of rotation, so each pixel gives 0.5625.
	 */
	private final float TOUCH_SCALE_FACTOR = 180.0f / 320;
	private float previousX, previousY;
	private float currentX, currentY;
	GLActivity context;
	float oldDist, newDist;
	private PointF startPan = new PointF(), stopPan = new PointF();
	
	public int getTouchMode() { return mTouchMode; }
	
	
	/**
	 * Returns the distance between the first two pointers, or 0 unless exactly two are down;
	 * callers treat anything not above 10 as no pinch. Pointers at (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) 
	{
		float spacing = 0.0f;
		if(event.getPointerCount() == 2)
		{
			Log.d(TAG, "numPointers == 2");
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			spacing = FloatMath.sqrt(x * x + y * y);
		}
		else
			Log.d(TAG, "numPointers != 2");
		
		return spacing;
	}
	
	
	private GestureDetector mGestureDetector;
    
	private int mTouchMode = TouchMode.NONE;
	
	public void Reset()
	{
		m_renderer.Reset();
	}
	
	@Override
	public void onPause()
	{
		Log.d(TAG, "GLView.onPause()");
		
		// Renderer state is saved before the surface pauses; onResume restores it before the
		// surface resumes.
		m_renderer.Save();
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		Log.d(TAG, "GLView.onResume()");
		m_renderer.Restore();
		super.onResume();
	}
	
	public void setExternalView(boolean set)
	{
		m_renderer.setExternalView(set);
		// The long-click listener is registered only here, and onLongClick returns false, so the
		// click is not consumed.
		this.setOnLongClickListener(this);
	}
	
	private GLRenderer m_renderer;
	MyApplication myApp = MyApplication.getInstance();
	
	public GLView(GLActivity context)
	{
		super(context);
	  
		Log.d(TAG, "GLView.constructor");
		this.context = context;
    
    // We make sure we really have 16bit depth buffer by calling setEGLConfigChooser
    setEGLConfigChooser(8, 8, 8, 8, 16, 0); 

    // The second setFormat call replaces the first, so the surface ends up translucent.
    getHolder().setFormat(PixelFormat.RGBA_8888);
    getHolder().setFormat(PixelFormat.TRANSLUCENT);
    
    m_renderer = new GLRenderer(context);
    
    setRenderer(m_renderer);
    setFocusableInTouchMode(true);
    
    setOnTouchListener(this);
    
    mGestureDetector = new GestureDetector(getContext(), new MyGestureListener(this));
	}
	float deltaX = 0, deltaY = 0;
	
	@Override
	public boolean onTouch(View v, MotionEvent evt)
	{
		// Masking with 0xFF drops the pointer-index bits, so ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP match whichever finger caused them.
		int event = (evt.getAction()&0xFF);
		// A consumed event, such as a double tap, only triggers a redraw and leaves the mode and
		// the previous position unchanged.
		if(mGestureDetector.onTouchEvent(evt))
		{
			requestRender();
		}
		else
		{
			currentX = evt.getX();
			currentY = evt.getY();
			switch (event)
			{
				
				case MotionEvent.ACTION_DOWN:
				{
					Log.d(TAG, "ACTION_DOWN");
					if(mTouchMode == TouchMode.NONE)
					{
						mTouchMode = TouchMode.ROTATE;
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture, so the finger still down after a pinch does
				// not rotate until a new ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
				{
					mTouchMode = TouchMode.NONE;
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					if(mTouchMode == TouchMode.ZOOM)
					{
						newDist = spacing(evt);
			      // Fingers moving from 100 to 150 pixels apart move the camera forward by 1.0,
			      // and oldDist then becomes 150 so the next step is relative.
			      if (newDist > 10f) 
			      {
			      	Zoom((newDist - oldDist) / 50.0f);
			      	oldDist = newDist;
			      }
					}
					else if(mTouchMode == TouchMode.ROTATE)
					{
						// The previous position is also updated on ACTION_DOWN, so the first move
						// is measured from the touch-down point.
						deltaX = currentX - previousX;
						deltaY = currentY - previousY;
						rotate(deltaX, deltaY);
					}
					else if(mTouchMode == TouchMode.PAN_OBJ)
					{
						startPan.x = previousX;
						startPan.y = previousY;
						stopPan.x = currentX;
						stopPan.y = currentY;
						m_renderer.PanObject(startPan, stopPan);
					}
					break;
				}
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					// With nothing selected in the interior view, a second finger is ignored. A
					// selected object switches to panning it. Otherwise, in the external view,
					// zoom starts if the fingers are more than 10 pixels apart.
					if(!m_renderer.isExternalView() && myApp._selectedObject == null)
						break;
					if(myApp._selectedObject != null)
					{
						mTouchMode = TouchMode.PAN_OBJ;
						break;
					}
					oldDist = spacing(evt);
				  if (oldDist > 10f) 
				  {
				  	mTouchMode = TouchMode.ZOOM;
				  }
					break;
				}
			}
			previousX = currentX;
			previousY = currentY;
			
			requestRender();
		}
		
		return true;
	}
	
	
	public void Zoom(float delta)
	{
		m_renderer.m_camera.MoveForward(delta, false);
	}
	
	
	/**
	 * A selected object turns only on mostly horizontal drags: dx=40, dy=10 adds 22.5, while
	 * dx=10, dy=40 does nothing. With no selection, the scene is turned about both axes with the
	 * signs inverted.
	 */
	public void rotate(float deltaX, float deltaY)
	{
		if(myApp._selectedObject != null)
		{
			float dx = deltaX;
			if( Math.abs(dx) > Math.abs(deltaY))
			{
				myApp._selectedObject.addRotation(TOUCH_SCALE_FACTOR * dx);
			}
		}
		else
		{
			m_renderer.RotateY(-TOUCH_SCALE_FACTOR * deltaX);
			m_renderer.RotateX(-TOUCH_SCALE_FACTOR * deltaY);
		}
	}
	
	  
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		super.surfaceDestroyed(holder);
	}
	
	
	public boolean onLongClick(View view)
	{
		Log.d(TAG, "GLView.onLongClick");
		
		return false;
	}
	
	
	/**
	 * x holds the tap's screen x and y, as filled in by MyGestureListener.
	 */
	public void onDoubleTap(float x[])
	{
		m_renderer.onDoubleTap(context, x);
	}
	
	
	public void MoveForward(float step)
	{
		m_renderer.MoveForward(step);
	}
	
	
	public void get2DCameraPosition(float cameraPosition[])
	{
		m_renderer.get2DCameraPosition(cameraPosition);
	}
	
	
	public void set2DCameraPosition(float cameraPosition[])
	{
		m_renderer.set2DCameraPosition(cameraPosition);
	}
	
	
	public void get2DCameraViewDir(float viewDir[])
	{
		m_renderer.get2DCameraViewDir(viewDir);
	}
	
	
	public void RotateX(float angle)
	{
		m_renderer.RotateX(angle);
	}
	
	
	public void RotateY(float angle)
	{
		m_renderer.RotateY(angle);
	}
	
	
	public void setScreenShot(boolean flag)
	{
		m_renderer.setScreenShot(flag);
	}
	
}
