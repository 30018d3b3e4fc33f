package com.prisalor.myroom.pro;

import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Live camera preview for CameraAPI. The camera is opened while the surface lives, so the
 * shutter can call camera.takePicture at any time, and released when the surface goes.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	static final String TAG = "MyRoom";
	Camera camera;

	CameraPreview(Context context)
	{
		super(context);
		getHolder().addCallback(this);
		// The camera pushes its frames straight into this surface; older Android versions need
		// this type for a camera preview.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		// The camera is held only while the surface exists; the shutter's takePicture needs it
		// open.
		camera = Camera.open();
		try
		{
			camera.setPreviewDisplay(holder);
		}
		catch(IOException e)
		{
			Log.e(TAG, "CameraPreview: cannot show the preview", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		// surfaceChanged follows surfaceCreated, so the display is set before the preview starts.
		if(camera != null)
			camera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if(camera == null)
			return;
		// Stop before release, then clear the field, so a later surfaceChanged or destroy skips
		// the camera.
		camera.stopPreview();
		camera.release();
		camera = null;
	}
}
