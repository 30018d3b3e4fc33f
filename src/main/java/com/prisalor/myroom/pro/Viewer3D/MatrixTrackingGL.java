/*
 * Wraps a GL10 so that every call reaches the real context, while the float matrix calls are also
 * replayed on three Java-side stacks of 16-float column-major matrices, one per matrix mode.
 * glMatrixMode chooses which stack later calls edit. Push clones the top and pop drops it. Each
 * transform builds its own matrix and multiplies the top by it on the right, as OpenGL does.
 * getMatrix hands a top back to MatrixGrabber, since GL10 offers no way to query it.
 */
package com.prisalor.myroom.pro.Viewer3D;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL wrapper both 3D activities hand to GLSurfaceView: it forwards every call to the
 * wrapped GL and keeps its own copy of the modelview, projection and texture matrix stacks
 * (column-major, as OpenGL), which MatrixGrabber reads.
 */
class MatrixTrackingGL implements GL10
{
	private GL10 mgl;
	/**
	 * Starts at GL_MODELVIEW, OpenGL's initial matrix mode; only glMatrixMode changes it.
	 */
	private int mMode = GL10.GL_MODELVIEW;
	/**
	 * Each stack starts with one identity entry and never drops below one, so top() always finds
	 * an element.
	 */
	private ArrayList<float[]> mModelView = stack();
	private ArrayList<float[]> mProjection = stack();
	private ArrayList<float[]> mTexture = stack();

	public MatrixTrackingGL(GL gl)
	{
		// The cast throws ClassCastException unless the given GL also implements GL10.
		mgl = (GL10) gl;
	}

	/**
	 * Returns a fresh stack holding a single identity matrix, the state OpenGL starts each stack
	 * in.
	 */
	private static ArrayList<float[]> stack()
	{
		ArrayList<float[]> s = new ArrayList<float[]>();
		s.add(identity());
		return s;
	}

	/**
	 * Column-major identity: the diagonal sits at indices 0, 5, 10 and 15, and a translation later
	 * goes in 12, 13 and 14.
	 */
	private static float[] identity()
	{
		float[] m = new float[16];
		m[0] = m[5] = m[10] = m[15] = 1;
		return m;
	}

	/**
	 * Any mode other than projection or texture falls through to the modelview stack.
	 */
	private ArrayList<float[]> current()
	{
		if(mMode == GL10.GL_PROJECTION)
			return mProjection;
		if(mMode == GL10.GL_TEXTURE)
			return mTexture;
		return mModelView;
	}

	/**
	 * The returned array is the live stack entry, so writing into it changes the tracked matrix.
	 */
	private float[] top()
	{
		ArrayList<float[]> s = current();
		return s.get(s.size() - 1);
	}

	/** Replaces the top of the current stack by top * m, as every GL matrix call does. */
	private void multiply(float[] m)
	{
		// Index c*4+row addresses column c, row row, so a[k*4+row] is a(row,k) and m[c*4+k] is
		// m(k,c). The product goes into the scratch array r because a is read through the whole
		// loop; writing into a directly would mix old and new values.
		float[] a = top();
		float[] r = new float[16];
		for(int c = 0; c < 4; ++c)
			for(int row = 0; row < 4; ++row)
			{
				float sum = 0;
				for(int k = 0; k < 4; ++k)
					sum += a[k * 4 + row] * m[c * 4 + k];
				r[c * 4 + row] = sum;
			}
		System.arraycopy(r, 0, a, 0, 16);
	}

	/** Copies the top of the stack of mode (GL_MODELVIEW or GL_PROJECTION) into m. */
	void getMatrix(int mode, float[] m)
	{
		// Any mode other than GL_PROJECTION reads the modelview stack.
		ArrayList<float[]> s = mode == GL10.GL_PROJECTION ? mProjection : mModelView;
		System.arraycopy(s.get(s.size() - 1), 0, m, 0, 16);
	}

	public void glMatrixMode(int mode)
	{
		mgl.glMatrixMode(mode);
		// Recorded after forwarding; current() consults it on every later matrix call.
		mMode = mode;
	}

	public void glLoadIdentity()
	{
		mgl.glLoadIdentity();
		// Overwrites the top entry in place instead of swapping a new array into the list.
		System.arraycopy(identity(), 0, top(), 0, 16);
	}

	public void glPushMatrix()
	{
		mgl.glPushMatrix();
		// Pushes a clone, because a shared array would let edits to the new top also change the
		// saved entry below it.
		current().add(top().clone());
	}

	public void glPopMatrix()
	{
		mgl.glPopMatrix();
		ArrayList<float[]> s = current();
		// The bottom entry is never removed, so extra pops leave the tracked stack at one entry
		// and top() keeps working.
		if(s.size() > 1)
			s.remove(s.size() - 1);
	}

	public void glTranslatef(float x, float y, float z)
	{
		mgl.glTranslatef(x, y, z);
		// Translation matrix: identity with x, y and z in the last column. Example: translating an
		// identity top by (2, 0, 0) leaves 2 at index 12.
		float[] m = identity();
		m[12] = x;
		m[13] = y;
		m[14] = z;
		multiply(m);
	}

	public void glRotatef(float angle, float x, float y, float z)
	{
		mgl.glRotatef(angle, x, y, z);
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		// A zero axis has no direction, so the tracked copy is left unchanged.
		if(len == 0)
			return;
		x /= len;
		y /= len;
		z /= len;
		// Rotation about the unit axis in the axis-angle form, written column-major, with angle in
		// degrees as glRotatef takes it. Example: 90 degrees about z gives c 0 and s 1, so m[1] is
		// 1 and m[4] is -1, turning x into y.
		float c = (float) Math.cos(Math.toRadians(angle));
		float s = (float) Math.sin(Math.toRadians(angle));
		float t = 1 - c;
		float[] m = identity();
		m[0] = x * x * t + c;
		m[1] = y * x * t + z * s;
		m[2] = x * z * t - y * s;
		m[4] = x * y * t - z * s;
		m[5] = y * y * t + c;
		m[6] = y * z * t + x * s;
		m[8] = x * z * t + y * s;
		m[9] = y * z * t - x * s;
		m[10] = z * z * t + c;
		multiply(m);
	}

	public void glScalef(float x, float y, float z)
	{
		mgl.glScalef(x, y, z);
		// The scale factors go on the diagonal; the last diagonal entry stays 1.
		float[] m = identity();
		m[0] = x;
		m[5] = y;
		m[10] = z;
		multiply(m);
	}

	public void glMultMatrixf(float[] m, int offset)
	{
		mgl.glMultMatrixf(m, offset);
		// The 16 floats from offset are copied out, so multiply never reads the caller's array.
		float[] copy = new float[16];
		System.arraycopy(m, offset, copy, 0, 16);
		multiply(copy);
	}

	public void glMultMatrixf(FloatBuffer m)
	{
		float[] copy = new float[16];
		// duplicate has its own position, so reading 16 floats here leaves m's position where the
		// wrapped call expects it. Reading before forwarding means the copy does not depend on
		// what the wrapped call does to that position.
		m.duplicate().get(copy);
		mgl.glMultMatrixf(m);
		multiply(copy);
	}

	public void glLoadMatrixf(float[] m, int offset)
	{
		mgl.glLoadMatrixf(m, offset);
		System.arraycopy(m, offset, top(), 0, 16);
	}

	public void glLoadMatrixf(FloatBuffer m)
	{
		// Reads straight into the live top entry through a duplicate, keeping m's position
		// unchanged for the wrapped call.
		m.duplicate().get(top());
		mgl.glLoadMatrixf(m);
	}

	public void glFrustumf(float left, float right, float bottom, float top, float near, float far)
	{
		mgl.glFrustumf(left, right, bottom, top, near, far);
		// Starts from zeros, not identity: a perspective matrix has 0 in the last diagonal slot
		// and -1 at index 11, which copies -z into w. Example: left -1, right 1, bottom -1, top 1,
		// near 1, far 3 give m[0] 1, m[5] 1, m[10] -2 and m[14] -3.
		float[] m = new float[16];
		m[0] = 2 * near / (right - left);
		m[5] = 2 * near / (top - bottom);
		m[8] = (right + left) / (right - left);
		m[9] = (top + bottom) / (top - bottom);
		m[10] = -(far + near) / (far - near);
		m[11] = -1;
		m[14] = -2 * far * near / (far - near);
		multiply(m);
	}

	public void glOrthof(float left, float right, float bottom, float top, float near, float far)
	{
		mgl.glOrthof(left, right, bottom, top, near, far);
		// Orthographic matrix that maps each axis from its [min, max] range onto [-1, 1]. Example:
		// left 0 and right 4 give m[0] 0.5 and m[12] -1, so x = 4 maps to 1.
		float[] m = identity();
		m[0] = 2 / (right - left);
		m[5] = 2 / (top - bottom);
		m[10] = -2 / (far - near);
		m[12] = -(right + left) / (right - left);
		m[13] = -(top + bottom) / (top - bottom);
		m[14] = -(far + near) / (far - near);
		multiply(m);
	}

	/**
	 * From here on each call is only forwarded; none of them reads or edits the tracked stacks or
	 * the mode.
	 */
	public void glActiveTexture(int p0)
	{
		mgl.glActiveTexture(p0);
	}

	public void glAlphaFunc(int p0, float p1)
	{
		mgl.glAlphaFunc(p0, p1);
	}

	public void glAlphaFuncx(int p0, int p1)
	{
		mgl.glAlphaFuncx(p0, p1);
	}

	public void glBindTexture(int p0, int p1)
	{
		mgl.glBindTexture(p0, p1);
	}

	public void glBlendFunc(int p0, int p1)
	{
		mgl.glBlendFunc(p0, p1);
	}

	public void glClear(int p0)
	{
		mgl.glClear(p0);
	}

	public void glClearColor(float p0, float p1, float p2, float p3)
	{
		mgl.glClearColor(p0, p1, p2, p3);
	}

	public void glClearColorx(int p0, int p1, int p2, int p3)
	{
		mgl.glClearColorx(p0, p1, p2, p3);
	}

	public void glClearDepthf(float p0)
	{
		mgl.glClearDepthf(p0);
	}

	public void glClearDepthx(int p0)
	{
		mgl.glClearDepthx(p0);
	}

	public void glClearStencil(int p0)
	{
		mgl.glClearStencil(p0);
	}

	public void glClientActiveTexture(int p0)
	{
		mgl.glClientActiveTexture(p0);
	}

	public void glColor4f(float p0, float p1, float p2, float p3)
	{
		mgl.glColor4f(p0, p1, p2, p3);
	}

	public void glColor4x(int p0, int p1, int p2, int p3)
	{
		mgl.glColor4x(p0, p1, p2, p3);
	}

	public void glColorMask(boolean p0, boolean p1, boolean p2, boolean p3)
	{
		mgl.glColorMask(p0, p1, p2, p3);
	}

	public void glColorPointer(int p0, int p1, int p2, Buffer p3)
	{
		mgl.glColorPointer(p0, p1, p2, p3);
	}

	public void glCompressedTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, Buffer p7)
	{
		mgl.glCompressedTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7);
	}

	public void glCompressedTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8)
	{
		mgl.glCompressedTexSubImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8);
	}

	public void glCopyTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7)
	{
		mgl.glCopyTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7);
	}

	public void glCopyTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7)
	{
		mgl.glCopyTexSubImage2D(p0, p1, p2, p3, p4, p5, p6, p7);
	}

	public void glCullFace(int p0)
	{
		mgl.glCullFace(p0);
	}

	public void glDeleteTextures(int p0, int[] p1, int p2)
	{
		mgl.glDeleteTextures(p0, p1, p2);
	}

	public void glDeleteTextures(int p0, IntBuffer p1)
	{
		mgl.glDeleteTextures(p0, p1);
	}

	public void glDepthFunc(int p0)
	{
		mgl.glDepthFunc(p0);
	}

	public void glDepthMask(boolean p0)
	{
		mgl.glDepthMask(p0);
	}

	public void glDepthRangef(float p0, float p1)
	{
		mgl.glDepthRangef(p0, p1);
	}

	public void glDepthRangex(int p0, int p1)
	{
		mgl.glDepthRangex(p0, p1);
	}

	public void glDisable(int p0)
	{
		mgl.glDisable(p0);
	}

	public void glDisableClientState(int p0)
	{
		mgl.glDisableClientState(p0);
	}

	public void glDrawArrays(int p0, int p1, int p2)
	{
		mgl.glDrawArrays(p0, p1, p2);
	}

	public void glDrawElements(int p0, int p1, int p2, Buffer p3)
	{
		mgl.glDrawElements(p0, p1, p2, p3);
	}

	public void glEnable(int p0)
	{
		mgl.glEnable(p0);
	}

	public void glEnableClientState(int p0)
	{
		mgl.glEnableClientState(p0);
	}

	public void glFinish()
	{
		mgl.glFinish();
	}

	public void glFlush()
	{
		mgl.glFlush();
	}

	public void glFogf(int p0, float p1)
	{
		mgl.glFogf(p0, p1);
	}

	public void glFogfv(int p0, float[] p1, int p2)
	{
		mgl.glFogfv(p0, p1, p2);
	}

	public void glFogfv(int p0, FloatBuffer p1)
	{
		mgl.glFogfv(p0, p1);
	}

	public void glFogx(int p0, int p1)
	{
		mgl.glFogx(p0, p1);
	}

	public void glFogxv(int p0, int[] p1, int p2)
	{
		mgl.glFogxv(p0, p1, p2);
	}

	public void glFogxv(int p0, IntBuffer p1)
	{
		mgl.glFogxv(p0, p1);
	}

	public void glFrontFace(int p0)
	{
		mgl.glFrontFace(p0);
	}

	public void glFrustumx(int p0, int p1, int p2, int p3, int p4, int p5)
	{
		mgl.glFrustumx(p0, p1, p2, p3, p4, p5);
	}

	public void glGenTextures(int p0, int[] p1, int p2)
	{
		mgl.glGenTextures(p0, p1, p2);
	}

	public void glGenTextures(int p0, IntBuffer p1)
	{
		mgl.glGenTextures(p0, p1);
	}

	/**
	 * Returns the wrapped context's error flag, since the tracking code itself raises no GL
	 * errors.
	 */
	public int glGetError()
	{
		return mgl.glGetError();
	}

	public void glGetIntegerv(int p0, int[] p1, int p2)
	{
		mgl.glGetIntegerv(p0, p1, p2);
	}

	public void glGetIntegerv(int p0, IntBuffer p1)
	{
		mgl.glGetIntegerv(p0, p1);
	}

	public String glGetString(int p0)
	{
		return mgl.glGetString(p0);
	}

	public void glHint(int p0, int p1)
	{
		mgl.glHint(p0, p1);
	}

	public void glLightModelf(int p0, float p1)
	{
		mgl.glLightModelf(p0, p1);
	}

	public void glLightModelfv(int p0, float[] p1, int p2)
	{
		mgl.glLightModelfv(p0, p1, p2);
	}

	public void glLightModelfv(int p0, FloatBuffer p1)
	{
		mgl.glLightModelfv(p0, p1);
	}

	public void glLightModelx(int p0, int p1)
	{
		mgl.glLightModelx(p0, p1);
	}

	public void glLightModelxv(int p0, int[] p1, int p2)
	{
		mgl.glLightModelxv(p0, p1, p2);
	}

	public void glLightModelxv(int p0, IntBuffer p1)
	{
		mgl.glLightModelxv(p0, p1);
	}

	public void glLightf(int p0, int p1, float p2)
	{
		mgl.glLightf(p0, p1, p2);
	}

	public void glLightfv(int p0, int p1, float[] p2, int p3)
	{
		mgl.glLightfv(p0, p1, p2, p3);
	}

	public void glLightfv(int p0, int p1, FloatBuffer p2)
	{
		mgl.glLightfv(p0, p1, p2);
	}

	public void glLightx(int p0, int p1, int p2)
	{
		mgl.glLightx(p0, p1, p2);
	}

	public void glLightxv(int p0, int p1, int[] p2, int p3)
	{
		mgl.glLightxv(p0, p1, p2, p3);
	}

	public void glLightxv(int p0, int p1, IntBuffer p2)
	{
		mgl.glLightxv(p0, p1, p2);
	}

	public void glLineWidth(float p0)
	{
		mgl.glLineWidth(p0);
	}

	public void glLineWidthx(int p0)
	{
		mgl.glLineWidthx(p0);
	}

	/**
	 * Fixed-point matrix calls such as this one go to the real context only; the tracked copies
	 * change only through the float matrix calls above.
	 */
	public void glLoadMatrixx(int[] p0, int p1)
	{
		mgl.glLoadMatrixx(p0, p1);
	}

	public void glLoadMatrixx(IntBuffer p0)
	{
		mgl.glLoadMatrixx(p0);
	}

	public void glLogicOp(int p0)
	{
		mgl.glLogicOp(p0);
	}

	public void glMaterialf(int p0, int p1, float p2)
	{
		mgl.glMaterialf(p0, p1, p2);
	}

	public void glMaterialfv(int p0, int p1, float[] p2, int p3)
	{
		mgl.glMaterialfv(p0, p1, p2, p3);
	}

	public void glMaterialfv(int p0, int p1, FloatBuffer p2)
	{
		mgl.glMaterialfv(p0, p1, p2);
	}

	public void glMaterialx(int p0, int p1, int p2)
	{
		mgl.glMaterialx(p0, p1, p2);
	}

	public void glMaterialxv(int p0, int p1, int[] p2, int p3)
	{
		mgl.glMaterialxv(p0, p1, p2, p3);
	}

	public void glMaterialxv(int p0, int p1, IntBuffer p2)
	{
		mgl.glMaterialxv(p0, p1, p2);
	}

	public void glMultMatrixx(int[] p0, int p1)
	{
		mgl.glMultMatrixx(p0, p1);
	}

	public void glMultMatrixx(IntBuffer p0)
	{
		mgl.glMultMatrixx(p0);
	}

	public void glMultiTexCoord4f(int p0, float p1, float p2, float p3, float p4)
	{
		mgl.glMultiTexCoord4f(p0, p1, p2, p3, p4);
	}

	public void glMultiTexCoord4x(int p0, int p1, int p2, int p3, int p4)
	{
		mgl.glMultiTexCoord4x(p0, p1, p2, p3, p4);
	}

	public void glNormal3f(float p0, float p1, float p2)
	{
		mgl.glNormal3f(p0, p1, p2);
	}

	public void glNormal3x(int p0, int p1, int p2)
	{
		mgl.glNormal3x(p0, p1, p2);
	}

	public void glNormalPointer(int p0, int p1, Buffer p2)
	{
		mgl.glNormalPointer(p0, p1, p2);
	}

	public void glOrthox(int p0, int p1, int p2, int p3, int p4, int p5)
	{
		mgl.glOrthox(p0, p1, p2, p3, p4, p5);
	}

	public void glPixelStorei(int p0, int p1)
	{
		mgl.glPixelStorei(p0, p1);
	}

	public void glPointSize(float p0)
	{
		mgl.glPointSize(p0);
	}

	public void glPointSizex(int p0)
	{
		mgl.glPointSizex(p0);
	}

	public void glPolygonOffset(float p0, float p1)
	{
		mgl.glPolygonOffset(p0, p1);
	}

	public void glPolygonOffsetx(int p0, int p1)
	{
		mgl.glPolygonOffsetx(p0, p1);
	}

	public void glReadPixels(int p0, int p1, int p2, int p3, int p4, int p5, Buffer p6)
	{
		mgl.glReadPixels(p0, p1, p2, p3, p4, p5, p6);
	}

	public void glRotatex(int p0, int p1, int p2, int p3)
	{
		mgl.glRotatex(p0, p1, p2, p3);
	}

	public void glSampleCoverage(float p0, boolean p1)
	{
		mgl.glSampleCoverage(p0, p1);
	}

	public void glSampleCoveragex(int p0, boolean p1)
	{
		mgl.glSampleCoveragex(p0, p1);
	}

	public void glScalex(int p0, int p1, int p2)
	{
		mgl.glScalex(p0, p1, p2);
	}

	public void glScissor(int p0, int p1, int p2, int p3)
	{
		mgl.glScissor(p0, p1, p2, p3);
	}

	public void glShadeModel(int p0)
	{
		mgl.glShadeModel(p0);
	}

	public void glStencilFunc(int p0, int p1, int p2)
	{
		mgl.glStencilFunc(p0, p1, p2);
	}

	public void glStencilMask(int p0)
	{
		mgl.glStencilMask(p0);
	}

	public void glStencilOp(int p0, int p1, int p2)
	{
		mgl.glStencilOp(p0, p1, p2);
	}

	public void glTexCoordPointer(int p0, int p1, int p2, Buffer p3)
	{
		mgl.glTexCoordPointer(p0, p1, p2, p3);
	}

	public void glTexEnvf(int p0, int p1, float p2)
	{
		mgl.glTexEnvf(p0, p1, p2);
	}

	public void glTexEnvfv(int p0, int p1, float[] p2, int p3)
	{
		mgl.glTexEnvfv(p0, p1, p2, p3);
	}

	public void glTexEnvfv(int p0, int p1, FloatBuffer p2)
	{
		mgl.glTexEnvfv(p0, p1, p2);
	}

	public void glTexEnvx(int p0, int p1, int p2)
	{
		mgl.glTexEnvx(p0, p1, p2);
	}

	public void glTexEnvxv(int p0, int p1, int[] p2, int p3)
	{
		mgl.glTexEnvxv(p0, p1, p2, p3);
	}

	public void glTexEnvxv(int p0, int p1, IntBuffer p2)
	{
		mgl.glTexEnvxv(p0, p1, p2);
	}

	public void glTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8)
	{
		mgl.glTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8);
	}

	public void glTexParameterf(int p0, int p1, float p2)
	{
		mgl.glTexParameterf(p0, p1, p2);
	}

	public void glTexParameterx(int p0, int p1, int p2)
	{
		mgl.glTexParameterx(p0, p1, p2);
	}

	public void glTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8)
	{
		mgl.glTexSubImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8);
	}

	public void glTranslatex(int p0, int p1, int p2)
	{
		mgl.glTranslatex(p0, p1, p2);
	}

	public void glVertexPointer(int p0, int p1, int p2, Buffer p3)
	{
		mgl.glVertexPointer(p0, p1, p2, p3);
	}

	/**
	 * The viewport is not part of the tracked state; MatrixGrabber reads only the modelview and
	 * projection matrices.
	 */
	public void glViewport(int p0, int p1, int p2, int p3)
	{
		mgl.glViewport(p0, p1, p2, p3);
	}
}
