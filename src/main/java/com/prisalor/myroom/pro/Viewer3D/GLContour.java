/*
 * Turns a list of plan triangles into a flat horizontal surface at a given height and draws it
 * with OpenGL ES 1.0 vertex arrays. The constructor fills direct float buffers with positions,
 * optional per-triangle colors, and texture coordinates stretched over the shape's bounding box.
 * loadTexture must run with the GL context current before draw can texture the surface; until then
 * draw renders it untextured.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLUtils;

import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.TextureContent;
import com.prisalor.myroom.pro.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLContour
{
	private static final String TAG = "MyRoom";
	private int[] m_textureIds = new int[1];
	boolean mColorTria = false;
	boolean m_hasTexture = false;
	TextureContent m_textureContent;
	Activity m_context;
	MyApplication myApp = MyApplication.getInstance();
	/**
	 * Compared with MyApplication.m_iFloor to decide whether the texture is mirrored.
	 */
	int m_iWall;
	
	private FloatBuffer mVertexBuffer; 
	private FloatBuffer mColorBuffer; 
	private FloatBuffer mTexBuffer; 
	private int m_nTria;
	
	public GLContour(Activity context, TextureContent textureContent, int iWall, PointF arrTria[][], float fHeight)
	{
		m_context = context;
		m_textureContent = textureContent;
		m_iWall = iWall;
		// Each entry of arrTria holds the three corners of one triangle, so buffers are sized per
		// triangle: 9 position floats, 12 color floats and 6 texture floats.
		m_nTria = arrTria.length;
		// init vertex data
		ByteBuffer vbb = ByteBuffer.allocateDirect(m_nTria * 9 * 4); 		// # of tria * # of vertexes * 3 * 4 size of float 
		// Buffers handed to GL pointer calls must use native byte order.
		vbb.order(ByteOrder.nativeOrder()); 
		mVertexBuffer = vbb.asFloatBuffer(); 
		
		// init color data
		ByteBuffer cbb = ByteBuffer.allocateDirect(m_nTria * 12 * 4); 		// # of tria * # of vertexes * 4 * 4 size of float 
		cbb.order(ByteOrder.nativeOrder()); 
		mColorBuffer = cbb.asFloatBuffer(); 
		
		float fRed = 0;
		float fGreen = 0;
		float fBlue = 0;
		PointF ptCur;
		for (int i = 0; i < m_nTria; i++)
		{
			// With mColorTria set, all three corners of a triangle share one random color.
			if (mColorTria)
			{
				fRed = Utils.getRandomColor();
				fGreen = Utils.getRandomColor();
				fBlue = Utils.getRandomColor();				
			}
			for (int j = 0; j < 3; j++)
			{
				ptCur = arrTria[i][j];
				mVertexBuffer.put(ptCur.x); //x 
				mVertexBuffer.put(fHeight); //y 
				// Plan y maps to negated Z, matching GLCamera's 2D mapping.
				mVertexBuffer.put(-ptCur.y); //z 
				
				if (mColorTria)
				{
					mColorBuffer.put(fRed); 
					mColorBuffer.put(fGreen); 
					mColorBuffer.put(fBlue);
					mColorBuffer.put(1.0f);
				}
			}
		}
		
		// put advanced the positions, and GL reads from the current position, so both buffers are
		// rewound.
		mVertexBuffer.position(0); 
		mColorBuffer.position(0); 
		
		// Calculate texture coords
		float fLeft = Float.MAX_VALUE, fTop = Float.MAX_VALUE;
		float fRight = -Float.MAX_VALUE, fBottom = -Float.MAX_VALUE;
		for (int i = 0; i < m_nTria; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				ptCur = arrTria[i][j];
					
				fLeft = Math.min(fLeft, ptCur.x);
				fTop = Math.min(fTop, ptCur.y);				
				fRight = Math.max(fRight, ptCur.x);
				fBottom = Math.max(fBottom, ptCur.y);				
			}
		}
		float fWidth = fRight - fLeft;
		float fHeight2 = fBottom - fTop;
		
		ByteBuffer tbb = ByteBuffer.allocateDirect(m_nTria * 6 * 4); 		// # of tria * # of vertexes * 2 * 4 size of float 
		tbb.order(ByteOrder.nativeOrder()); 
		mTexBuffer = tbb.asFloatBuffer(); 
		for (int i = 0; i < m_nTria; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				ptCur = arrTria[i][j];
				// Coordinates are scaled to 0..1 across the bounding box: with x running from 2 to
				// 6, a corner at x 3 gets 0.25.
				float x = (ptCur.x - fLeft) / fWidth;
				float y = (ptCur.y - fTop) / fHeight2;
				mTexBuffer.put(x);
				mTexBuffer.put(y);
			}
		}
		mTexBuffer.position(0);
		
		
	}
	
	public void loadTexture (GL10 gl)
	{
		m_hasTexture = false;
		if (m_textureContent != null)
		{
			Bitmap bmp = m_textureContent.getBitmap(m_context);
			
			if (bmp == null)
				bmp = myApp.getDefaultBitmap(m_context);
			
			// mirror the texture for this wall type
			if (m_iWall == MyApplication.m_iFloor && bmp != null)
			{
				Bitmap bmpMirror = Utils.MirrorBitmap(bmp, m_context);
				// The unmirrored bitmap is no longer needed once the mirrored copy exists.
				bmp.recycle();
				bmp = bmpMirror;
			}
			
			// Generate and bind a texture to contour
            gl.glGenTextures(1, m_textureIds, 0);
            // The new texture is bound first, so the wrap settings act on it.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textureIds[0]);
            // Create Nearest Filtered Texture
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

           
            // Minification picks the nearest texel while magnification blends texels, so close-up
            // surfaces look smooth.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            m_hasTexture = true;
            
            // texImage2D has already copied the pixels into GL, so the bitmap can be released.
            bmp.recycle();
		}
	}
	
	public void draw(GL10 gl)
	{
		if (m_hasTexture)
		{
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textureIds[0]);
		       
			// Enable the texture coord array
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		    // Tell OpenGL where to find the texCoordArray              
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		}
        else
        	gl.glDisable(GL10.GL_TEXTURE_2D);
		
		// Enable the vertex and color state 
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); 
		if (mColorTria)
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY); 
		// Clockwise winding counts as front-facing for these triangles.
		gl.glFrontFace(GL10.GL_CW); 
		
		//Point to our buffers 
		if (mColorTria)
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer); 
		// A white current color leaves texture colors untinted under the default modulate mode.
		gl.glColor4f(1, 1, 1, 1);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer); 
		
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, m_nTria * 3); 
		
		// Client states are switched off again so the next object drawn does not inherit these
		// arrays.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); 
		if (m_hasTexture)
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if (mColorTria)
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY); 
	}
}
