// Renderer stand-in: a plain GL10 with no GPU behind it, for running the app's own renderer
// under Robolectric, where GLSurfaceView never calls it. It accepts every call and draws
// nothing; glGenTextures hands out fresh texture names, glReadPixels fills the buffer with the
// colour last given to glClearColor, and glGetError reports no error.
package glstandin;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class StandInGL10 implements GL10
{
	private int mNextTexture = 1;
	/**
	 * Packed as in glClearColor below, this starts as opaque black, whereas GL's initial clear
	 * colour is all zero, so alpha reads 255 here before any glClearColor call.
	 */
	private int mClearColor = 0xFF000000;

	public void glGenTextures(int n, int[] textures, int offset)
	{
		for(int i = 0; i < n; ++i)
			textures[offset + i] = mNextTexture++;
	}

	public void glGenTextures(int n, IntBuffer textures)
	{
		for(int i = 0; i < n; ++i)
			textures.put(textures.position() + i, mNextTexture++);
	}

	public void glClearColor(float red, float green, float blue, float alpha)
	{
		// Unlike GL, which clamps each component to [0, 1], nothing is clamped here, so a value
		// outside that range spills into the neighbouring channel's byte.
		mClearColor = (Math.round(alpha * 255) << 24) | (Math.round(blue * 255) << 16)
				| (Math.round(green * 255) << 8) | Math.round(red * 255);
	}

	/** Fills width x height RGBA pixels (GL byte order R, G, B, A) with the clear colour. */
	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels)
	{
		// An IntBuffer in native (little-endian) order reads the bytes R, G, B, A as 0xAABBGGRR.
		if(pixels instanceof IntBuffer)
		{
			// In both branches x, y, format and type are ignored: every pixel is written as four
			// RGBA bytes, whatever the caller asked for.
			IntBuffer ib = (IntBuffer) pixels;
			for(int i = 0; i < width * height; ++i)
				ib.put(ib.position() + i, mClearColor);
		}
		else if(pixels instanceof ByteBuffer)
		{
			ByteBuffer bb = (ByteBuffer) pixels;
			for(int i = 0; i < width * height; ++i)
			{
				int base = bb.position() + i * 4;
				bb.put(base, (byte) mClearColor);
				bb.put(base + 1, (byte) (mClearColor >> 8));
				bb.put(base + 2, (byte) (mClearColor >> 16));
				bb.put(base + 3, (byte) (mClearColor >> 24));
			}
		}
	}

	public int glGetError()
	{
		return GL10.GL_NO_ERROR;
	}

	public String glGetString(int name)
	{
		// Every name, valid or not, gives this one fixed string, unlike GL's per-name vendor,
		// renderer, version and extension strings.
		return "stand-in";
	}

	public void glActiveTexture(int p0)
	{
	}

	public void glAlphaFunc(int p0, float p1)
	{
	}

	public void glAlphaFuncx(int p0, int p1)
	{
	}

	public void glBindTexture(int p0, int p1)
	{
	}

	public void glBlendFunc(int p0, int p1)
	{
	}

	public void glClear(int p0)
	{
	}

	/**
	 * Empty here, so a colour set through this fixed-point call is not what glReadPixels returns,
	 * unlike GL, where it sets the clear colour.
	 */
	public void glClearColorx(int p0, int p1, int p2, int p3)
	{
	}

	public void glClearDepthf(float p0)
	{
	}

	public void glClearDepthx(int p0)
	{
	}

	public void glClearStencil(int p0)
	{
	}

	public void glClientActiveTexture(int p0)
	{
	}

	public void glColor4f(float p0, float p1, float p2, float p3)
	{
	}

	public void glColor4x(int p0, int p1, int p2, int p3)
	{
	}

	public void glColorMask(boolean p0, boolean p1, boolean p2, boolean p3)
	{
	}

	public void glColorPointer(int p0, int p1, int p2, Buffer p3)
	{
	}

	public void glCompressedTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, Buffer p7)
	{
	}

	public void glCompressedTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8)
	{
	}

	public void glCopyTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7)
	{
	}

	public void glCopyTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7)
	{
	}

	public void glCullFace(int p0)
	{
	}

	public void glDeleteTextures(int p0, int[] p1, int p2)
	{
	}

	public void glDeleteTextures(int p0, IntBuffer p1)
	{
	}

	public void glDepthFunc(int p0)
	{
	}

	public void glDepthMask(boolean p0)
	{
	}

	public void glDepthRangef(float p0, float p1)
	{
	}

	public void glDepthRangex(int p0, int p1)
	{
	}

	public void glDisable(int p0)
	{
	}

	public void glDisableClientState(int p0)
	{
	}

	public void glDrawArrays(int p0, int p1, int p2)
	{
	}

	public void glDrawElements(int p0, int p1, int p2, Buffer p3)
	{
	}

	public void glEnable(int p0)
	{
	}

	public void glEnableClientState(int p0)
	{
	}

	public void glFinish()
	{
	}

	public void glFlush()
	{
	}

	public void glFogf(int p0, float p1)
	{
	}

	public void glFogfv(int p0, float[] p1, int p2)
	{
	}

	public void glFogfv(int p0, FloatBuffer p1)
	{
	}

	public void glFogx(int p0, int p1)
	{
	}

	public void glFogxv(int p0, int[] p1, int p2)
	{
	}

	public void glFogxv(int p0, IntBuffer p1)
	{
	}

	public void glFrontFace(int p0)
	{
	}

	public void glFrustumf(float p0, float p1, float p2, float p3, float p4, float p5)
	{
	}

	public void glFrustumx(int p0, int p1, int p2, int p3, int p4, int p5)
	{
	}

	/**
	 * Writes nothing, so the caller's array keeps whatever it held, whereas GL stores the queried
	 * value.
	 */
	public void glGetIntegerv(int p0, int[] p1, int p2)
	{
	}

	public void glGetIntegerv(int p0, IntBuffer p1)
	{
	}

	public void glHint(int p0, int p1)
	{
	}

	public void glLightModelf(int p0, float p1)
	{
	}

	public void glLightModelfv(int p0, float[] p1, int p2)
	{
	}

	public void glLightModelfv(int p0, FloatBuffer p1)
	{
	}

	public void glLightModelx(int p0, int p1)
	{
	}

	public void glLightModelxv(int p0, int[] p1, int p2)
	{
	}

	public void glLightModelxv(int p0, IntBuffer p1)
	{
	}

	public void glLightf(int p0, int p1, float p2)
	{
	}

	public void glLightfv(int p0, int p1, float[] p2, int p3)
	{
	}

	public void glLightfv(int p0, int p1, FloatBuffer p2)
	{
	}

	public void glLightx(int p0, int p1, int p2)
	{
	}

	public void glLightxv(int p0, int p1, int[] p2, int p3)
	{
	}

	public void glLightxv(int p0, int p1, IntBuffer p2)
	{
	}

	public void glLineWidth(float p0)
	{
	}

	public void glLineWidthx(int p0)
	{
	}

	public void glLoadIdentity()
	{
	}

	public void glLoadMatrixf(float[] p0, int p1)
	{
	}

	public void glLoadMatrixf(FloatBuffer p0)
	{
	}

	public void glLoadMatrixx(int[] p0, int p1)
	{
	}

	public void glLoadMatrixx(IntBuffer p0)
	{
	}

	public void glLogicOp(int p0)
	{
	}

	public void glMaterialf(int p0, int p1, float p2)
	{
	}

	public void glMaterialfv(int p0, int p1, float[] p2, int p3)
	{
	}

	public void glMaterialfv(int p0, int p1, FloatBuffer p2)
	{
	}

	public void glMaterialx(int p0, int p1, int p2)
	{
	}

	public void glMaterialxv(int p0, int p1, int[] p2, int p3)
	{
	}

	public void glMaterialxv(int p0, int p1, IntBuffer p2)
	{
	}

	public void glMatrixMode(int p0)
	{
	}

	public void glMultMatrixf(float[] p0, int p1)
	{
	}

	public void glMultMatrixf(FloatBuffer p0)
	{
	}

	public void glMultMatrixx(int[] p0, int p1)
	{
	}

	public void glMultMatrixx(IntBuffer p0)
	{
	}

	public void glMultiTexCoord4f(int p0, float p1, float p2, float p3, float p4)
	{
	}

	public void glMultiTexCoord4x(int p0, int p1, int p2, int p3, int p4)
	{
	}

	public void glNormal3f(float p0, float p1, float p2)
	{
	}

	public void glNormal3x(int p0, int p1, int p2)
	{
	}

	public void glNormalPointer(int p0, int p1, Buffer p2)
	{
	}

	public void glOrthof(float p0, float p1, float p2, float p3, float p4, float p5)
	{
	}

	public void glOrthox(int p0, int p1, int p2, int p3, int p4, int p5)
	{
	}

	public void glPixelStorei(int p0, int p1)
	{
	}

	public void glPointSize(float p0)
	{
	}

	public void glPointSizex(int p0)
	{
	}

	public void glPolygonOffset(float p0, float p1)
	{
	}

	public void glPolygonOffsetx(int p0, int p1)
	{
	}

	public void glPopMatrix()
	{
	}

	public void glPushMatrix()
	{
	}

	public void glRotatef(float p0, float p1, float p2, float p3)
	{
	}

	public void glRotatex(int p0, int p1, int p2, int p3)
	{
	}

	public void glSampleCoverage(float p0, boolean p1)
	{
	}

	public void glSampleCoveragex(int p0, boolean p1)
	{
	}

	public void glScalef(float p0, float p1, float p2)
	{
	}

	public void glScalex(int p0, int p1, int p2)
	{
	}

	public void glScissor(int p0, int p1, int p2, int p3)
	{
	}

	public void glShadeModel(int p0)
	{
	}

	public void glStencilFunc(int p0, int p1, int p2)
	{
	}

	public void glStencilMask(int p0)
	{
	}

	public void glStencilOp(int p0, int p1, int p2)
	{
	}

	public void glTexCoordPointer(int p0, int p1, int p2, Buffer p3)
	{
	}

	public void glTexEnvf(int p0, int p1, float p2)
	{
	}

	public void glTexEnvfv(int p0, int p1, float[] p2, int p3)
	{
	}

	public void glTexEnvfv(int p0, int p1, FloatBuffer p2)
	{
	}

	public void glTexEnvx(int p0, int p1, int p2)
	{
	}

	public void glTexEnvxv(int p0, int p1, int[] p2, int p3)
	{
	}

	public void glTexEnvxv(int p0, int p1, IntBuffer p2)
	{
	}

	public void glTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8)
	{
	}

	public void glTexParameterf(int p0, int p1, float p2)
	{
	}

	public void glTexParameterx(int p0, int p1, int p2)
	{
	}

	public void glTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8)
	{
	}

	public void glTranslatef(float p0, float p1, float p2)
	{
	}

	public void glTranslatex(int p0, int p1, int p2)
	{
	}

	public void glVertexPointer(int p0, int p1, int p2, Buffer p3)
	{
	}

	public void glViewport(int p0, int p1, int p2, int p3)
	{
	}
}
