/*
 * Builds and draws, with OpenGL ES 1.0, the mesh of a straight wall with door openings cut into
 * it. The constructor orders the wall ends and door centres along the wall. It then splits the
 * wall into full-height pieces between doors and a lintel piece above each opening, and fills
 * direct float buffers with their vertices and texture coordinates. CreatePlanes adds three reveal
 * faces per door to a separate pair of buffers. loadTexture creates the two texture ids that draw
 * binds, so it must run on the GL thread before draw.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLUtils;
import android.util.FloatMath;

import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.Settings;
import com.prisalor.myroom.pro.TextureContent;
import com.prisalor.myroom.pro.Utils;
import com.prisalor.myroom.pro.WallLocation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Door extends Wall {
	/**
	 * Unit vector along the wall, from the first to the last sorted point, in plan (x, y)
	 * coordinates.
	 */
	public PointF m_direction = new PointF();
	/**
	 * Index 0 is the wall texture and index 1 the reveal texture; both are created in loadTexture.
	 */
	private int[] 					m_textureIds = new int[2];
	private boolean	m_hasTexture;
	
	/**
	 * Reveal geometry holds 18 vertices per door (3 faces of 6), with 3 floats each, appended in
	 * door order by CreatePlanes.
	 */
	private FloatBuffer m_doorPlanesBuffer;
	private FloatBuffer m_verticesBuffer;
	private FloatBuffer m_textureBuffer;
	private FloatBuffer m_planesTextureBuffer;
	/**
	 * Half the wall thickness; reveal faces sit this far to each side of the wall line, so
	 * together they span the full thickness.
	 */
	private float mThick;
	private float m_doorWidth;
	private float m_doorHeight;
	private float[][] m_doorVertices;
	private float[][] vertices;
	private float[][] m_planesTextureVertices;
	private float[][] textureCoords;
	
	/**
	 * Wall mesh vertex count: 12 per door (side piece plus lintel) and 6 for the closing piece.
	 */
	private int m_nVertices;
	/**
	 * The caller's vector is stored, not copied, and draw reads its size. It must still hold as
	 * many doors as were used here to fill the reveal buffer.
	 */
	public Vector<PointF> m_doors;
	final String TAG = "MyRoom";
	boolean mReverse = false;  
	
	public Door(Activity context, PointF[] points, TextureContent textureContent, 
			int iWall, int iPlane, PointF p, float height, Vector<PointF> doors, 
			float thick, int material) { 
		super(context);
		
		m_context = context;
		// A wall on the left plane has its texture mirrored in loadTexture.
		mReverse = (iPlane == WallLocation.iLeftPlane);
		m_textureContent = textureContent;
		 
		MyApplication.getInstance(); 
		
		m_iWall = iWall;
		m_iPlane = iPlane;
		m_height = height;
		m_material = material;
		mThick = thick / 2;
		m_doorWidth = Settings.getDoorWidth(context);
		m_doorHeight = Settings.getDoorHeight(context);
		// Clamping keeps the door no taller than the wall, so each lintel spans upward from door
		// height to the wall top.
		m_doorHeight = Math.min(m_doorHeight, m_height);
		mPoints = points; 
		m_doors = doors;
		int nDoors = doors.size();
		m_doorVertices = new float[6][3]; 
		m_planesTextureVertices = new float[6][2];

		int N = nDoors + 2;
		Vector<PointF> V = new Vector<PointF>();

		V.add(points[0]); 
		for(int i = 0; i < nDoors; i++)
			V.add(doors.get(i));
		V.add(points[1]);
		
		PointF[] P = new PointF[N]; 

		// Sort wall ends and door centres by distance from the first wall point
		int index = 0;
		// Each pass moves the nearest remaining point into P. Strict less-than keeps the earliest
		// point on ties, so points[0] (distance 0, added first) always lands in P[0].
		while(!V.isEmpty())
		{
			float dist, distMin = Float.MAX_VALUE;
			int iMin = 0;
			for(int i = 0; i < V.size(); i++)
			{
				dist = Utils.getDistance(points[0], V.get(i));
				if(dist < distMin)
				{
					distMin = dist;
					iMin = i;
				}
			}
			P[index] = V.get(iMin);
			index++;
			V.remove(iMin);
		}
		
		
		// The two outer sorted points must differ, because L divides both components.
		float Ax = P[N - 1].x - P[0].x;
		float Ay = P[N - 1].y - P[0].y;
		float L = Utils.getLength(Ax, Ay);
		Ax /= L;
		Ay /= L;
		m_direction.x = Ax;
		m_direction.y = Ay;
		
		// Half the door width along the wall direction, used to step from a door centre to each of
		// its jambs.
		float Dx = m_doorWidth * Ax / 2;
		float Dy = m_doorWidth * Ay / 2;
		
		// Tx/Ty lists the cut points along the wall: the start, the two jambs of each door in
		// order, then the end. Example: a wall from x 0 to 4 with one 1-wide door centred at 2
		// gives 0, 1.5, 2.5, 4.
		N = 2 + nDoors * 2;
		float[] Tx = new float[N];
		float[] Ty = new float[N];
		
		// Wall length, which scales the horizontal texture coordinate to the range 0..1.
		float W = Utils.getDistance(points[1], points[0]);
		
		Tx[0] = P[0].x;
		Ty[0] = P[0].y;
		int j = 1;
		int k = 1;
		for(int i = 0; i < nDoors; i++)
		{
			Tx[j] = P[k].x - Dx;
			Ty[j] = P[k].y - Dy;
			Tx[j + 1] = P[k].x + Dx;
			Ty[j + 1] = P[k].y + Dy; 
			j += 2; 
			k += 1;
		}
		Tx[j] = P[k].x;
		Ty[j] = P[k].y; 

		m_nVertices = 6 * (2 * nDoors + 1);

		vertices = new float[m_nVertices][3];
		textureCoords = new float[m_nVertices][2];

		// 3 planes per door, 6 vertices per plane
		ByteBuffer mByteBufferPlanes = ByteBuffer.allocateDirect(nDoors * 3 * 6 * 3 * 4);
		mByteBufferPlanes.order(ByteOrder.nativeOrder());
        m_doorPlanesBuffer = mByteBufferPlanes.asFloatBuffer(); 
        
		ByteBuffer mByteBufferTexturePlanes = ByteBuffer.allocateDirect(nDoors * 3 * 6 * 2 * 4);
		mByteBufferTexturePlanes.order(ByteOrder.nativeOrder());
        m_planesTextureBuffer = mByteBufferTexturePlanes.asFloatBuffer();

        j = 0;
        int i;
        // Each pass covers one door. Vertices 0-5 are the full-height piece from the previous cut
        // to the door's first jamb, and 6-11 are the lintel over the opening, from door height to
        // the wall top; each group of six is two triangles. With the example cuts, pass i=0 spans
        // 0..1.5 with a lintel over 1.5..2.5, and leaves i=2 for the closing piece.
        for(i = 0; i < N - 2; i += 2)
		{
			vertices[j][0] = Tx[i];
			vertices[j][1] = m_height;
			// Plan y maps to negative z in 3D, and 3D y is height above the floor.
			vertices[j][2] = -Ty[i];

			vertices[j + 1][0] = Tx[i];
			vertices[j + 1][1] = 0;
			vertices[j + 1][2] = -Ty[i];

			vertices[j + 2][0] = Tx[i + 1];
			vertices[j + 2][1] = 0;
			vertices[j + 2][2] = -Ty[i + 1];

			vertices[j + 3][0] = Tx[i + 1];
			vertices[j + 3][1] = 0;
			vertices[j + 3][2] = -Ty[i + 1];

			vertices[j + 4][0] = Tx[i + 1];
			vertices[j + 4][1] = m_height;
			vertices[j + 4][2] = -Ty[i + 1];

			vertices[j + 5][0] = Tx[i];
			vertices[j + 5][1] = m_height;
			vertices[j + 5][2] = -Ty[i];

			vertices[j + 6][0] = Tx[i + 1];
			vertices[j + 6][1] = m_height;
			vertices[j + 6][2] = -Ty[i + 1];

			vertices[j + 7][0] = Tx[i + 1];
			vertices[j + 7][1] = m_doorHeight;
			vertices[j + 7][2] = -Ty[i + 1];

			vertices[j + 8][0] = Tx[i + 2];
			vertices[j + 8][1] = m_doorHeight;
			vertices[j + 8][2] = -Ty[i + 2];

			vertices[j + 9][0] = Tx[i + 2];
			vertices[j + 9][1] = m_doorHeight;
			vertices[j + 9][2] = -Ty[i + 2];

			vertices[j + 10][0] = Tx[i + 2];
			vertices[j + 10][1] = m_height;
			vertices[j + 10][2] = -Ty[i + 2];

			vertices[j + 11][0] = Tx[i + 1];
			vertices[j + 11][1] = m_height;
			vertices[j + 11][2] = -Ty[i + 1];

			j += 12;
			
			// Appends this door's reveals, between its two jambs, to the planes buffers.
			CreatePlanes(Tx[i + 1], Ty[i + 1], Tx[i + 2], Ty[i + 2]);
		}  
		
		// CreatePlanes fills the buffers with relative puts, so they are rewound here before GL
		// reads them.
		m_doorPlanesBuffer.position(0);
		m_planesTextureBuffer.position(0);
        
		// After the loop i is N - 2, so this piece runs from the last jamb to the wall end; with
		// no doors the loop is skipped and it covers the whole wall.
		vertices[j][0] = Tx[i];
		vertices[j][1] = m_height;
		vertices[j][2] = -Ty[i];

		vertices[j + 1][0] = Tx[i];
		vertices[j + 1][1] = 0;
		vertices[j + 1][2] = -Ty[i];

		vertices[j + 2][0] = Tx[i + 1];
		vertices[j + 2][1] = 0;
		vertices[j + 2][2] = -Ty[i + 1];

		vertices[j + 3][0] = Tx[i + 1];
		vertices[j + 3][1] = 0;
		vertices[j + 3][2] = -Ty[i + 1];

		vertices[j + 4][0] = Tx[i + 1];
		vertices[j + 4][1] = m_height;
		vertices[j + 4][2] = -Ty[i + 1];

		vertices[j + 5][0] = Tx[i];
		vertices[j + 5][1] = m_height;
		vertices[j + 5][2] = -Ty[i];

		// u is the plan distance from vertex 0 (the first wall point) divided by the wall length,
		// and v is 0 at the wall top and 1 at the floor. Example: on a 4-long, 2.5-high wall with
		// 2-high doors, a lintel vertex 1.5 along at door height gets (0.375, 0.2).
		for(i = 0; i < m_nVertices; i++)
		{ 
			textureCoords[i][0] = Utils.getLength(vertices[i][0] - vertices[0][0], vertices[i][2] - vertices[0][2]) / W;   
			textureCoords[i][1] = (height - vertices[i][1]) / height; 
		}

		ByteBuffer vbb = ByteBuffer.allocateDirect(m_nVertices * 3 * 4); 
		vbb.order(ByteOrder.nativeOrder());
        m_verticesBuffer = vbb.asFloatBuffer(); 
        
		for(i = 0; i < m_nVertices; i++)
		{
			for(j = 0; j < 3; j++)
				m_verticesBuffer.put(vertices[i][j]);
		}
		m_verticesBuffer.position(0);
		
		ByteBuffer tbb = ByteBuffer.allocateDirect(m_nVertices * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
        m_textureBuffer = tbb.asFloatBuffer();
        
		for(i = 0; i < m_nVertices; i++)
		{
			for(j = 0; j < 2; j++)
				m_textureBuffer.put(textureCoords[i][j]);
		}
        m_textureBuffer.position(0);
	}


	/**
	 * Appends the three reveal faces of one opening whose jambs sit at (Tx0, Ty0) and (Tx1, Ty1).
	 * There is one upright face at each jamb spanning the wall thickness from floor to door
	 * height, and one horizontal face at door height across the opening. The jamb points must
	 * differ, because the normal is divided by their distance.
	 */
	private void CreatePlanes(float Tx0, float Ty0, float Tx1, float Ty1)
	{
		  // (A, B) is the segment direction turned by 90 degrees; once normalised it points across
		  // the wall.
		  float A = Ty1 - Ty0;
		  float B = Tx0 - Tx1;
		  float Nx = A / FloatMath.sqrt(A * A + B * B);
		  float Ny = B / FloatMath.sqrt(A * A + B * B);

		  PointF leftTop, leftBottom, rightBottom, rightTop;
		  
		  // Top and Bottom here name the two sides of the wall line, offset by half the thickness
		  // each way; they are not heights.
		  leftTop = new PointF(Tx0 + mThick * Nx, Ty0 + mThick * Ny);
		  leftBottom = new PointF(Tx0 - mThick * Nx, Ty0 - mThick * Ny);
		  rightTop = new PointF(Tx1 + mThick * Nx, Ty1 + mThick * Ny);
		  rightBottom = new PointF(Tx1 - mThick * Nx, Ty1 - mThick * Ny);

		//--------------------------------------------------------------------
		  m_doorVertices[0][0] = leftBottom.x;
		  m_doorVertices[0][1] = m_doorHeight;
		  m_doorVertices[0][2] = -leftBottom.y;

		  m_doorVertices[1][0] = leftBottom.x;
		  m_doorVertices[1][1] = 0;
		  m_doorVertices[1][2] = -leftBottom.y;

		  m_doorVertices[2][0] = leftTop.x;
		  m_doorVertices[2][1] = 0;
		  m_doorVertices[2][2] = -leftTop.y;
		  
		  m_doorVertices[3][0] = leftTop.x;
		  m_doorVertices[3][1] = 0;
		  m_doorVertices[3][2] = -leftTop.y;
		  
		  m_doorVertices[4][0] = leftTop.x;
		  m_doorVertices[4][1] = m_doorHeight;
		  m_doorVertices[4][2] = -leftTop.y;

		  m_doorVertices[5][0] = leftBottom.x;
		  m_doorVertices[5][1] = m_doorHeight;
		  m_doorVertices[5][2] = -leftBottom.y;

		  // On the jamb faces u runs across the wall thickness, and v is 0 at door height and 1 at
		  // the floor. The horizontal face reuses the same six pairs.
		  m_planesTextureVertices[0][0] = 0;
		  m_planesTextureVertices[0][1] = 0;

		  m_planesTextureVertices[1][0] = 0;
		  m_planesTextureVertices[1][1] = 1;

		  m_planesTextureVertices[2][0] = 1;
		  m_planesTextureVertices[2][1] = 1;

		  m_planesTextureVertices[3][0] = 1;
		  m_planesTextureVertices[3][1] = 1;

		  m_planesTextureVertices[4][0] = 1;
		  m_planesTextureVertices[4][1] = 0;

		  m_planesTextureVertices[5][0] = 0;
		  m_planesTextureVertices[5][1] = 0;

		  // Positions and texture coordinates go to parallel buffers, so each vertex's three
		  // floats and two floats advance together.
		  for(int i = 0; i < 6; i++)
		  {
			  for(int j = 0; j < 3; j++)
				  m_doorPlanesBuffer.put(m_doorVertices[i][j]);
			  for(int j = 0; j < 2; j++)
				  m_planesTextureBuffer.put(m_planesTextureVertices[i][j]);
		  }

		//-------------------------------------------------------------------------
		  m_doorVertices[0][0] = rightBottom.x;
		  m_doorVertices[0][1] = m_doorHeight;
		  m_doorVertices[0][2] = -rightBottom.y;

		  m_doorVertices[1][0] = rightBottom.x;
		  m_doorVertices[1][1] = 0;
		  m_doorVertices[1][2] = -rightBottom.y;

		  m_doorVertices[2][0] = rightTop.x;
		  m_doorVertices[2][1] = 0;
		  m_doorVertices[2][2] = -rightTop.y;
		  
		  m_doorVertices[3][0] = rightTop.x;
		  m_doorVertices[3][1] = 0;
		  m_doorVertices[3][2] = -rightTop.y;
		  
		  m_doorVertices[4][0] = rightTop.x;
		  m_doorVertices[4][1] = m_doorHeight;
		  m_doorVertices[4][2] = -rightTop.y;

		  m_doorVertices[5][0] = rightBottom.x;
		  m_doorVertices[5][1] = m_doorHeight;
		  m_doorVertices[5][2] = -rightBottom.y;

		  for(int i = 0; i < 6; i++)
		  {
			  for(int j = 0; j < 3; j++)
				  m_doorPlanesBuffer.put(m_doorVertices[i][j]);
			  for(int j = 0; j < 2; j++)
				  m_planesTextureBuffer.put(m_planesTextureVertices[i][j]);
		  }

		//---------------------------------------------------------------------------
		  m_doorVertices[0][0] = leftBottom.x;
		  m_doorVertices[0][1] = m_doorHeight;
		  m_doorVertices[0][2] = -leftBottom.y;

		  m_doorVertices[1][0] = rightBottom.x;
		  m_doorVertices[1][1] = m_doorHeight;
		  m_doorVertices[1][2] = -rightBottom.y;

		  m_doorVertices[2][0] = rightTop.x;
		  m_doorVertices[2][1] = m_doorHeight;
		  m_doorVertices[2][2] = -rightTop.y;
		  
		  m_doorVertices[3][0] = rightTop.x;
		  m_doorVertices[3][1] = m_doorHeight;
		  m_doorVertices[3][2] = -rightTop.y;
		  
		  m_doorVertices[4][0] = leftTop.x;
		  m_doorVertices[4][1] = m_doorHeight;
		  m_doorVertices[4][2] = -leftTop.y;

		  m_doorVertices[5][0] = leftBottom.x;
		  m_doorVertices[5][1] = m_doorHeight;
		  m_doorVertices[5][2] = -leftBottom.y;

		  for(int i = 0; i < 6; i++)
		  {
			  for(int j = 0; j < 3; j++)
				  m_doorPlanesBuffer.put(m_doorVertices[i][j]);
			  for(int j = 0; j < 2; j++)
				  m_planesTextureBuffer.put(m_planesTextureVertices[i][j]);
		  }

	}

	@Override
	public void loadTexture(GL10 gl, boolean bTile)
	{
		// The door reveals always get the default bitmap as texture id 1, fetched once the wall
		// texture is uploaded and recycled.
		Bitmap texture = null;
		Bitmap planesTexture = null;
		m_hasTexture = false;
		
		if(m_textureContent != null)
		{
			texture = m_textureContent.getBitmap(m_context);
		}
		else
			texture = myApp.getDefaultBitmap(m_context);
		
		// Mirroring is applied to the bitmap before upload, and the unmirrored bitmap is recycled
		// at once.
		if (mReverse && texture != null)
		{
			Bitmap mirror = Utils.MirrorBitmap(texture, m_context);
			texture.recycle();
			texture = mirror;
		}
		
		// Stores the tiling choice in the inherited tileTexture field, which then picks REPEAT or
		// CLAMP_TO_EDGE wrapping.
		tileTexture = bTile;
		
		// The wall texture is bound first, so the wrap parameters set just below apply to it.
		gl.glGenTextures(2, m_textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textureIds[0]);
		
		if(tileTexture)
		{
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		}
		else
		{
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		}
		
		// Create Nearest Filtered Texture
		//-- Texture wall --//
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		// m_hasTexture only becomes true after an upload, so draw renders the wall untextured when
		// no bitmap was obtained.
		if(texture != null)
		{
			// Use the Android GLUtils to specify a two-dimensional texture image 
			// from our bitmap
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
			m_hasTexture = true;
			texture.recycle();
		}
		
		//-- Texture plane --//
		planesTexture = myApp.getDefaultBitmap(m_context);
		// No wrap parameters are set on the reveal texture, so it keeps GL's default repeat
		// wrapping.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textureIds[1]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		if(planesTexture != null)
		{
			// Use the Android GLUtils to specify a two-dimensional texture image 
			// from our bitmap
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, planesTexture, 0);
			planesTexture.recycle();		
		}
	}
	
	/**
	 * Sets the current colour to opaque white, then draws the wall mesh with texture 0, or
	 * untextured if loadTexture uploaded none. It then draws the reveal faces with texture 1.
	 */
	@Override
	public void draw(GL10 gl)
	{
		// Enable the vertex and texture state
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glFrontFace(GL10.GL_CCW);
		
		if (m_hasTexture) {
			// Specifies the location and data format of an array of texture
			// coordinates to use when rendering.
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textureIds[0]);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_textureBuffer);
		} else 
			gl.glDisable(GL10.GL_TEXTURE_2D);
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f); 
		
		// Point out where the vertex buffer is.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_verticesBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, m_nVertices);
		//----------------------------- Planes ------------------------------------
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textureIds[1]);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_planesTextureBuffer);
	
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_doorPlanesBuffer);
		// 18 vertices per door, as three faces of two triangles each, matching what CreatePlanes
		// wrote.
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 18 * m_doors.size());
		
		
		//-------------------------------------------------------------------------

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
