package com.prisalor.myroom.pro.Viewer3D;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

import glstandin.StandInGL10;

public class MatrixTrackingGLTest
{
	@Test
	public void grabberReadsTheProductOfATranslateAndARotate()
	{
		MatrixTrackingGL gl = new MatrixTrackingGL(new StandInGL10());
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-1, 1, -1, 1, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(1, 2, 3);
		gl.glPushMatrix();
		gl.glRotatef(90, 0, 1, 0);

		MatrixGrabber mg = new MatrixGrabber();
		mg.getCurrentState(gl);
		// Column-major: a quarter turn about y maps x to -z and z to x, then the translation.
		assertArrayEquals(new float[] {0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 2, 3, 1}, mg.mModelView, 1e-6f);
		assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1}, mg.mProjection, 1e-6f);

		gl.glPopMatrix();
		mg.getCurrentModelView(gl);
		assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1}, mg.mModelView, 1e-6f);
	}
}
