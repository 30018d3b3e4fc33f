/*
 * Builds one flat rectangle of a room model (a wall strip or the top surface) from 2D plan points
 * and draws it with OpenGL ES 1.x. The full constructor maps plan coordinates into 3D, with plan y
 * becoming negative z and height going along y. It fills fixed texture coordinates and one face
 * normal, then copies vertices, texture coordinates and normals into native-order direct buffers.
 * loadTexture must run on the GL thread before draw can texture the quad. It uploads a bitmap,
 * records the texture id and sets m_hasTexture. draw binds that texture if present, sets material
 * and pointers, and renders the four vertices as a triangle strip.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLUtils;

import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.Settings;
import com.prisalor.myroom.pro.TextureContent;
import com.prisalor.myroom.pro.Utils;
import com.prisalor.myroom.pro.WallLocation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Wall {  

	final String TAG = "MyRoom"; 
	
	/**
	 * Wall and plane indices stay -1 until the full constructor assigns them; m_iPlane decides
	 * texture source, vertex layout and horizontal flip.
	 */
	public int m_iWall = -1;
	public int m_iPlane = -1;	
	
	protected FloatBuffer m_verticesBuffer;
    protected FloatBuffer m_textureBuffer;
	protected FloatBuffer m_normalsBuffer;
	
	protected float[][] m_textureCoords;
	protected float[][] m_normals;
	
	/** The OpenGL ES texture id */
	private int mTexture[] = new int[1]; 
	
	protected Activity m_context;
	protected float m_height;
    
	// поверхность задана 4 точками (часть или вся стена). 
	// по ним идентифицируем плоскость
	public PointF[] mPoints; 
	
	/**
	 * Ambient, diffuse and specular RGBA colours handed to glMaterialfv for both faces on every
	 * draw.
	 */
	float material_ka[] = {0.105882f, 0.058824f, 0.113725f, 1.0f};
    float material_kd[] = {0.427451f, 0.470588f, 0.541176f, 1.0f};
    float material_ks[] = {0.333333f, 0.333333f, 0.521569f, 1.0f};
    float shininess   = 9.84615f;
    
    protected boolean tileTexture = true;
    
    protected float[][] m_vertices;  
    protected int m_material;
    protected TextureContent m_textureContent;
    
    private boolean m_hasTexture = false;
    
    boolean mReverse = false;
    	    
    MyApplication myApp = MyApplication.getInstance();

    /**
     * Only sets the height from Settings and allocates the arrays; m_context, points and buffers
     * stay null, so draw skips the pointer calls guarded by null checks.
     */
    public Wall(Activity context) {
    	m_height = Settings.getHeight(context);
    	Init();
    }
    
    public Wall(Activity context, PointF[] points, TextureContent textureContent, 
    		int iWall, int iPlane, PointF centerPointF, float height, int material) {
    	
    	try {    		   			
			Init();
			
			mPoints = points;

			// Left-plane surfaces get their texture s coordinates swapped, flipping the image
			// horizontally.
			mReverse = iPlane == WallLocation.iLeftPlane;
			
			m_context = context;
			m_textureContent = textureContent;
			m_iWall = iWall;
			m_iPlane = iPlane;
			m_height = height;
			m_material = material;
			
			// Walls use only points[0] and points[1]. Example: points (0,0),(3,0) and height 2.5
			// give vertices (0,0,0),(3,0,0),(0,2.5,0),(3,2.5,0). These are bottom-left,
			// bottom-right, top-left and top-right in strip order.
			if (m_iPlane != WallLocation.iTopPlane) {			
				m_vertices[0][0] = points[0].x; m_vertices[0][1] = 0; m_vertices[0][2] = -points[0].y;
				m_vertices[1][0] = points[1].x; m_vertices[1][1] = 0; m_vertices[1][2] = -points[1].y;
				m_vertices[2][0] = points[0].x; m_vertices[2][1] = m_height;  m_vertices[2][2] = -points[0].y;			
				m_vertices[3][0] = points[1].x; m_vertices[3][1] = m_height;  m_vertices[3][2] = -points[1].y;
			}
			else { // top
				// The top surface uses all four points at ceiling height; they must be given in
				// triangle-strip order (0,1,2 then 1,2,3), not around the outline, or the quad
				// folds.
				m_vertices[0][0] = points[0].x; m_vertices[0][1] = m_height; m_vertices[0][2] = -points[0].y;
				m_vertices[1][0] = points[1].x; m_vertices[1][1] = m_height; m_vertices[1][2] = -points[1].y;
				m_vertices[2][0] = points[2].x; m_vertices[2][1] = m_height; m_vertices[2][2] = -points[2].y;
				m_vertices[3][0] = points[3].x; m_vertices[3][1] = m_height; m_vertices[3][2] = -points[3].y;
			}			       				
			
			// Unflipped: bottom vertices get t=1 and top vertices t=0, so the bitmap's first row
			// lands at the top edge. s runs 0 at points[0] to 1 at points[1], and mReverse swaps
			// it to 1 and 0.
			if (!mReverse)
				m_textureCoords[0][0] = 0; 
			else
				m_textureCoords[0][0] = 1; 			    		
	        m_textureCoords[0][1] = 1;
	
	        if (!mReverse)
	        	m_textureCoords[1][0] = 1; 
			else
				m_textureCoords[1][0] = 0; 
			
	        m_textureCoords[1][1] = 1;
	        
	        if (!mReverse)
	        	m_textureCoords[2][0] = 0; 
			else
				m_textureCoords[2][0] = 1; 
	        
	        m_textureCoords[2][1] = 0;
	        
	        if (!mReverse) 
	        	m_textureCoords[3][0] = 1; 
			else
				m_textureCoords[3][0] = 0; 
	        
	        m_textureCoords[3][1] = 0;
			       
			float[] normal = new float[3];
			float[][] tl = new float[3][3];
			int i;
			for (i=0;i<3;i++) tl[0][i] = m_vertices[0][i];
			for (i=0;i<3;i++) tl[1][i] = m_vertices[1][i];
			for (i=0;i<3;i++) tl[2][i] = m_vertices[2][i];
						
			// The normal comes from the first triangle only (vertices 0,1,2). For the wall
			// example, the edges are (3,0,0) and (0,2.5,0), normalised to (1,0,0) and (0,1,0).
			// That winding order sets the direction.
			calcNormal(tl, normal);	
			
			// The same normal is copied to all four vertices, giving the quad flat lighting.
			for (i=0;i<4;i++) m_normals[i][0] = normal[0];
			for (i=0;i<4;i++) m_normals[i][1] = normal[1];
			for (i=0;i<4;i++) m_normals[i][2] = normal[2];
	             
	        //
			// Buffers to be passed to gl*Pointer() functions
	        // must be direct, i.e., they must be placed on the
	        // native heap where the garbage collector cannot
	        // move them.
	        //
	        // Buffers with multi-byte datatypes (e.g., short, int, float)
	        // must have their byte order set to native order
	        // 
	        ByteBuffer vbb = ByteBuffer.allocateDirect(72);
	        vbb.order(ByteOrder.nativeOrder());
	        m_verticesBuffer = vbb.asFloatBuffer();
	  		 
	        for (i=0; i<4; i++)
	        	for (int j=0; j<3; j++)
	        		m_verticesBuffer.put(m_vertices[i][j]);
	
	        // Rewinds to 0 after filling; the gl*Pointer calls read from the buffer's current
	        // position, which would otherwise sit past the written data.
	        m_verticesBuffer.position(0);
	        
	        ByteBuffer tbb = ByteBuffer.allocateDirect(m_textureCoords.length * 2 * 4);
	        tbb.order(ByteOrder.nativeOrder());
	        m_textureBuffer = tbb.asFloatBuffer();
	  		 
	        for (i=0; i<4; i++)
	        	for (int j=0; j<2; j++)
	        		m_textureBuffer.put(m_textureCoords[i][j]);
	
	        m_textureBuffer.position(0); 
	        
	        // Four vertices times three floats times four bytes; the texture buffer above is sized
	        // the same way with two floats per vertex.
	        ByteBuffer nbb = ByteBuffer.allocateDirect(4 * 3 * 4);
	        nbb.order(ByteOrder.nativeOrder());
	        m_normalsBuffer = nbb.asFloatBuffer();
	  		 
	        for (i=0; i<4; i++)
	        	for (int j=0; j<3; j++)
	        		m_normalsBuffer.put(m_normals[i][j]);
	
	        m_normalsBuffer.position(0); 
    	}
    	catch(Exception e)
    	{
    	}
    }
    
    private void Init() {
        m_vertices = new float[4][3];
        m_textureCoords = new float[4][2];
        m_normals = new float[4][3];
    }
    
    /**
     * Takes the two edges from vertex 0 to vertices 1 and 2, normalises each, and writes their
     * cross product into normal, so swapping vertex 1 and 2 reverses it.
     */
    private void calcNormal( float[][] m_vertices, float[] normal )
    {
        int i;
                         
        float v1[]   = new float[3];     // vector 1    (x, y, z)
        float v2[]   = new float[3];     // vector 2    (x, y, z)
        
        for (i=0;i<3;i++) 
        	v1[i] = m_vertices[1][i] - m_vertices[0][i];
        
        for (i=0;i<3;i++) 
        	v2[i] = m_vertices[2][i] - m_vertices[0][i];
        
        v1 = Utils.Normalize(v1);
        v2 = Utils.Normalize(v2);
        // Now find the perpendicular vector to x and y using Cross Product: x cross y = z
        Utils.CrossProd( v1, v2, normal );   

    } 
    
    public void draw(GL10 gl) {
        // m_hasTexture is set only by a successful loadTexture, so without one the quad is drawn
        // with texturing disabled and lit only by material and colour.
        if (m_hasTexture) {
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);    
	        
	        if (m_textureBuffer != null)
	        	gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_textureBuffer);	        
        }
        else { // если нет текстуры - например стена торцевая, которую просто закрасили
        	gl.glDisable(GL10.GL_TEXTURE_2D);
        }
        
        // не знаю, нужны ли эти два строчки... дополнительные проверки
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); 
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        
        // Counter-clockwise winding is front-facing; the material is set for both faces so
        // lighting works from either side.
        gl.glFrontFace(GL10.GL_CCW);

	    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, material_ka, 0); 
	    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, material_kd, 0); 
	    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, material_ks, 0);
        
        // Point to our vertex buffer
        if (m_verticesBuffer != null)
        	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_verticesBuffer);
        if (m_normalsBuffer != null)
        	gl.glNormalPointer(GL10.GL_FLOAT, 0, m_normalsBuffer);
        
        // White vertex colour so the texture or material colours are not tinted.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                
        // Draw the vertices as triangle strip
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, m_vertices.length);        

        // All three arrays are turned off after drawing so the next object starts from a clean
        // client state, even if texture coordinates were never enabled.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY); 
    }
    
    public void loadTexture(GL10 gl, boolean tileTexture) {   
		
    	// Reset first, so a call that finds no bitmap leaves the quad untextured.
    	m_hasTexture = false;
    	
    	Bitmap bmp = null;    	

    	if (m_textureContent != null) {
    		// Only left and right planes use the assigned texture content; every other plane, and
    		// any wall without content, gets the application's default bitmap.
    		if ((m_iPlane == WallLocation.iLeftPlane) || (m_iPlane == WallLocation.iRightPlane))
    			bmp = m_textureContent.getBitmap(m_context); 
    		else
				bmp = myApp.getDefaultBitmap(m_context);
    	}
    	else
			bmp = myApp.getDefaultBitmap(m_context);
	
    	if (bmp != null) {
			// The new texture is bound before its wrap parameters are set, so they apply to it.
			this.tileTexture = tileTexture;
	    	
	    	// Each call generates a new texture name into mTexture[0], replacing the id draw will
	    	// bind.
	    	gl.glGenTextures(1, mTexture, 0); // Create Texture	    
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
	        
	        if (tileTexture) {
	        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);	        
	        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	        }
	        else {
	        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);	        
	        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	        }   
	        
	        // Create Nearest Filtered Texture
	        // Different possible texture parameters, e.g. GL10.GL_LINEAR_MIPMAP_NEAREST
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
	        // Minification picks the nearest texel and magnification interpolates; no mipmaps are
	        // built, so a mipmap min filter would need them uploaded too.
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	     
	    	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);	    
	    	
	    	m_hasTexture = true;
	    	
	    	// The bitmap is recycled once GL has its copy, so the caller's Bitmap object can no
	    	// longer be drawn from.
	    	bmp.recycle();
    	}
    }    
}
