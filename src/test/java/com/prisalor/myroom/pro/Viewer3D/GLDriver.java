package com.prisalor.myroom.pro.Viewer3D;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.util.ReflectionHelpers;

import com.prisalor.myroom.pro.MyApplication;

import glstandin.StandInGL10;

/**
 * Runs a 3D activity's renderer as GLSurfaceView would, on a GL from the activity's own
 * GLWrapper around the renderer stand-in, and touches its view.
 */
class GLDriver
{
	static final int W = 800, H = 480;
	final GLView view;
	final GLRenderer renderer;
	final GL10 gl;
	private long m_time = 100000;

	GLDriver(GLView view)
	{
		this(view, new StandInGL10());
	}

	GLDriver(GLView view, StandInGL10 stand)
	{
		this.view = view;
		renderer = ReflectionHelpers.getField(view, "m_renderer");
		GLSurfaceView.GLWrapper wrapper = ReflectionHelpers.getField(view, "mGLWrapper");
		gl = (GL10) wrapper.wrap(stand);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, W, H);
		frame();
	}

	static MyApplication loadSample()
	{
		return com.prisalor.myroom.pro.PlanDriver.loadSample();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	void frame()
	{
		renderer.onDrawFrame(gl);
		idle();
	}

	/** Where the world point (x, y, z) shows on the screen, as touch coordinates. */
	float[] screenOf(float x, float y, float z)
	{
		MatrixGrabber mg = ReflectionHelpers.getField(renderer, "matrixGrabber");
		float[] win = new float[3];
		GLU.gluProject(x, y, z, mg.mModelView, 0, mg.mProjection, 0, new int[] {0, 0, W, H}, 0, win, 0);
		return new float[] {win[0], H - win[1]};
	}

	void touch(View target, int action, long down, float... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for(int i = 0; i < n; ++i)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		MotionEvent e = MotionEvent.obtain(down, m_time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
		m_time += 50;
	}

	void drag(float x1, float y1, float x2, float y2)
	{
		m_time += 1000;
		long down = m_time;
		touch(view, MotionEvent.ACTION_DOWN, down, x1, y1);
		touch(view, MotionEvent.ACTION_MOVE, down, x2, y2);
		touch(view, MotionEvent.ACTION_UP, down, x2, y2);
	}

	/** Two fingers from the first spread to the second. */
	void pinch(float spreadFrom, float spreadTo)
	{
		m_time += 1000;
		long down = m_time;
		float cx = W / 2f, cy = H / 2f;
		touch(view, MotionEvent.ACTION_DOWN, down, cx - spreadFrom / 2, cy);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down,
				cx - spreadFrom / 2, cy, cx + spreadFrom / 2, cy);
		touch(view, MotionEvent.ACTION_MOVE, down, cx - spreadTo / 2, cy, cx + spreadTo / 2, cy);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down,
				cx - spreadTo / 2, cy, cx + spreadTo / 2, cy);
		touch(view, MotionEvent.ACTION_UP, down, cx - spreadTo / 2, cy);
	}

	void doubleTap(float[] p)
	{
		m_time += 1000;
		long down = m_time;
		touch(view, MotionEvent.ACTION_DOWN, down, p);
		touch(view, MotionEvent.ACTION_UP, down, p);
		down = m_time + 50;
		m_time = down;
		touch(view, MotionEvent.ACTION_DOWN, down, p);
		touch(view, MotionEvent.ACTION_UP, down, p);
		idle();
	}
}
