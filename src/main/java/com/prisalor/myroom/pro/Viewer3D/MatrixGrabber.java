package com.prisalor.myroom.pro.Viewer3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the current matrices from the MatrixTrackingGL that the 3D activities install; a plain
 * GL10 cannot give them back. The copies keep their values until the next grab.
 */
public class MatrixGrabber
{
	public float[] mModelView = new float[16];
	public float[] mProjection = new float[16];

	/** Copies the projection and modelview matrices; the matrix mode is left at GL_MODELVIEW. */
	public void getCurrentState(GL10 gl)
	{
		// Projection first, so the matrix mode ends at GL_MODELVIEW.
		getCurrentProjection(gl);
		getCurrentModelView(gl);
	}

	public void getCurrentModelView(GL10 gl)
	{
		((MatrixTrackingGL) gl).getMatrix(GL10.GL_MODELVIEW, mModelView);
		// This call goes to the wrapped GL and the tracker alike.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	private void getCurrentProjection(GL10 gl)
	{
		((MatrixTrackingGL) gl).getMatrix(GL10.GL_PROJECTION, mProjection);
	}
}
