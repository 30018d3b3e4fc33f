/*
 * Builds a horizontal polygon at a given height from plan points and draws it through the
 * inherited Wall drawing code. The constructor fills direct buffers for the vertices, four fixed
 * corner texture coordinates and four upward normals. A NullPointerException at any step ends
 * construction silently, leaving every later buffer unset.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.app.Activity;
import android.graphics.PointF;
import android.util.Log;

import com.prisalor.myroom.pro.TextureContent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class Floor extends Wall {
	float mHeight; 
	public Floor(Activity context, PointF[] mPoints, TextureContent textureContent,
			float height, int iWall) {
		super(context); 
		try {
			m_context = context;
			m_textureContent = textureContent;
			mHeight = height;
			m_iWall = iWall;
	
			// Every point becomes a vertex at y = height, with plan y negated into z. Texture
			// coordinates and normals are written for exactly four entries, so they line up with
			// the vertices only for a four-point outline.
			m_vertices = new float[mPoints.length][3]; 
			int nPoints = mPoints.length;
			for(int i = 0; i < nPoints; i++)
			{
				m_vertices[i][0] = mPoints[i].x;
				m_vertices[i][1] = height;
				m_vertices[i][2] = -mPoints[i].y;
			}
			
			ByteBuffer vbb = ByteBuffer.allocateDirect(nPoints * 3 * 4); 
			vbb.order(ByteOrder.nativeOrder());
	        m_verticesBuffer = vbb.asFloatBuffer(); 
	        
			for(int i = 0; i < nPoints; i++)
			{
				for(int j = 0; j < 3; j++)
					m_verticesBuffer.put(m_vertices[i][j]);
			}
			m_verticesBuffer.position(0);
	
			// The texture corners are in point order: points 0 and 1 take v = 1, and points 2 and
			// 3 take v = 0.
			m_textureCoords[0][0] = 0; m_textureCoords[0][1] = 1;
			m_textureCoords[1][0] = 1; m_textureCoords[1][1] = 1;
			m_textureCoords[2][0] = 0; m_textureCoords[2][1] = 0;
			m_textureCoords[3][0] = 1; m_textureCoords[3][1] = 0;
			
			ByteBuffer tbb = ByteBuffer.allocateDirect(m_textureCoords.length * 2 * 4);
			tbb.order(ByteOrder.nativeOrder());
	        m_textureBuffer = tbb.asFloatBuffer();
	        
			for(int i = 0; i < 4; i++)
			{
				for(int j = 0; j < 2; j++)
					m_textureBuffer.put(m_textureCoords[i][j]);
			}
	        m_textureBuffer.position(0);
	        
	        for(int i = 0; i < 4; i++)
			{
	        	m_normals[i][0] = 0; 
	        	m_normals[i][1] = 1; 
	        	m_normals[i][2] = 0; 
			}
	        
			ByteBuffer nbb = ByteBuffer.allocateDirect(12 * 4);
			nbb.order(ByteOrder.nativeOrder());
	        m_normalsBuffer = nbb.asFloatBuffer();
	        
			for(int i = 0; i < 4; i++)
			{
				for(int j = 0; j < 3; j++)
					m_normalsBuffer.put(m_normals[i][j]);
			}
			m_normalsBuffer.position(0);
		} catch (NullPointerException ex) {}
	}
	
	@Override
	public void draw(GL10 gl)
	{
		// A NullPointerException from the inherited draw is logged rather than thrown, so the
		// frame goes on.
		try {
			super.draw(gl);
		} catch(NullPointerException e) {
			Log.d("MyRoom", "Floor.draw(): NullPointerException");
		}
	}
	
	public float getHeight()
	{
		return mHeight;
	}
	
}
