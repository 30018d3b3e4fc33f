/*
 * Renders a 3D room with OpenGL ES 1.x and turns touch input into camera moves and picking. On
 * surface creation it rebuilds the room from the application's wall locations, adding a Wall for
 * each plane or a Door where the plane has door openings, then adds the floor and ceiling and
 * loads textures for the room and external objects. Each frame resets the projection and camera
 * matrices, grabs them, and draws the room and objects. Taps are unprojected with those grabbed
 * matrices into world rays, which are tested against walls, floor, ceiling and objects. Room and
 * camera are shared through the MyApplication singleton.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.FloatMath;
import android.util.Log;
import android.widget.Toast;

import com.prisalor.myroom.pro.CanvasActivity;
import com.prisalor.myroom.pro.ContainerExternObjects;
import com.prisalor.myroom.pro.ExternObject;
import com.prisalor.myroom.pro.Music;
import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.Plane;
import com.prisalor.myroom.pro.R;
import com.prisalor.myroom.pro.TextureContent;
import com.prisalor.myroom.pro.Utils;
import com.prisalor.myroom.pro.WallLocation;
import com.prisalor.objloader.Number3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer
{
    /**
     * Six floats holding the two endpoints of m_ray, built by buildRayVertices and drawn by
     * drawRay; Save and Restore pass it through the application object.
     */
    private FloatBuffer m_rayVertexBuffer;
    /**
     * Last pick ray: [0] is the tap unprojected at window depth 0 (near plane), [1] at depth 1
     * (far plane), each as world x, y, z.
     */
    private float[][] m_ray;
    private static final String TAG = "MyRoom";
 	public GLActivity mContext;
 	/**
 	 * Viewport size set by onSurfaceChanged; the height is kept at 1 or more there.
 	 */
 	int nScreenHeight;
 	int nScreenWidth;
 	final double PIdiv180 = Math.PI / 180.0;
 	
 	Room m_room;
 	GLCamera m_camera;
 	
    int fov = 60;
    
    /**
     * Holds the modelview and projection read back at the end of InitMatrices; getViewRay
     * unprojects with these, so picking uses the matrices of the last frame or surface change.
     */
    private MatrixGrabber matrixGrabber = new MatrixGrabber(); 
    MyApplication app;

	/**
	 * Publishes the room and camera into the application singleton so other screens reach the same
	 * instances; the camera is initialised before any GL surface exists.
	 */
	public GLRenderer( GLActivity context )
    {
    	Log.d( TAG, "GLRenderer.constructor" );
		mContext = context;
		m_room = new Room( context );
				
        m_camera = new GLCamera( this );
         
        m_camera.Init( context );
        
        app = MyApplication.getInstance();
        app.m_Room = m_room;
        app.mCamera = m_camera;
        
        m_externalView = false;
    }

	/**
	 * Last object hit point, the same Number3d instance that TestRayIntersect filled.
	 */
	private Number3d m_point;
    @Override
    public void onDrawFrame( GL10 gl )
    {
		// Clear the screen and depth buffer.  
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);    	       

		// Both matrices are reloaded from identity each frame, so the camera transform never
		// accumulates across frames.
		InitMatrices( gl );
		
		m_room.draw(gl);
		
		drawExternObjects(gl);
		
	    Music.stop(mContext);

		// The flag is cleared only after a successful capture, so after an OutOfMemoryError the
		// capture is retried on the next frame.
		if (m_screenShot)
		{
			try 
			{
				Bitmap bmp = Utils.SavePixels( 0, 0, nScreenWidth, nScreenHeight, gl);
				new ScreenShot( bmp, mContext );
				m_screenShot = false;
			} 
			catch (OutOfMemoryError e) 
			{
				// onDrawFrame runs on the GL thread, so the toast is posted to the UI thread.
				mContext.runOnUiThread(new Runnable() 
				   {
				       public void run() 
				       {
				    	   Toast.makeText(mContext, R.string.outOfMemory, Toast.LENGTH_SHORT).show();
				       }
				   });
			}
		}
    }
    
	/**
	 * Draws every object of the shared container in index order, on top of the view matrix left by
	 * InitMatrices.
	 */
	private void drawExternObjects( GL10 gl ) 
	{
		ContainerExternObjects container = ContainerExternObjects.getInstance();
		for (int i = 0; i < container.size(); i++) 
		{
			ExternObject obj = container.get( i );
			obj.draw( gl );
		}
	}

	// for debug only
	@SuppressWarnings("unused")
	private void drawRay(GL10 gl) 
	{
		gl.glPushMatrix();
		gl.glTranslatef(m_ray[0][0], m_ray[0][1], m_ray[0][2]);
		
		gl.glPopMatrix();
		
		// Draws m_ray as a red line of width 2 from the world-space endpoints in the vertex
		// buffer.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_rayVertexBuffer);
			
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);			
		
		gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
		
		gl.glLineWidth(2.0f);
		
		gl.glDrawArrays(GL10.GL_LINES, 0, 2);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Near and far clip distances passed to gluPerspective; geometry outside this depth range is
	 * clipped.
	 */
	private float zNear = 0.1f;
	private float zFar = 1000.0f;
	float aspect = 1.0f;

	private void InitMatrices(GL10 gl) 
	{
		// For 1280 by 720 this gives about 1.78; the height clamp in onSurfaceChanged keeps the
		// divisor nonzero.
		aspect = (float) nScreenWidth/nScreenHeight;
		
		gl.glViewport(0, 0, nScreenWidth, nScreenHeight);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		GLU.gluPerspective(gl, fov, aspect, zNear, zFar);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		gl.glLoadIdentity();
		
		m_camera.Render(gl);
		
		// Read after the camera transform, so the grabbed modelview is the view matrix that
		// getViewRay needs.
		matrixGrabber.getCurrentState(gl);
	}
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {      
    	Log.d( TAG, "GLRenderer.onSurfaceCreated" );

		gl.glClearDepthf(1.0f); 					// Depth Buffer Setup
		
 	    gl.glEnable(GL10.GL_DEPTH_TEST); 		 			// Enables Depth Testing
 	    gl.glDepthFunc(GL10.GL_LEQUAL); 					// The Type Of Depth Testing
 	 	      
 	    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); //Really Nice Perspective Calculations

 	    gl.glShadeModel(GL10.GL_SMOOTH); // Select Smooth Shading
 	        
 	    gl.glDisable(GL10.GL_DITHER); 		//disable dithering
 	    
 	    gl.glEnable(GL10.GL_COLOR_MATERIAL);
 	    
 	    // Setup Blending
	    gl.glEnable(GL10.GL_BLEND); // Turn Blending On
	    // Standard alpha blending: source weighted by its alpha, destination by one minus it.
	    gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);   
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);   
        // A w of 1 makes LIGHT0 a point light at (-2, 2, 2); GL transforms it by the modelview
        // current at this call and it is not set again per frame.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
        
        gl.glEnable(GL10.GL_LIGHT0);
        gl.glEnable(GL10.GL_LIGHTING);

        // The surface can be created more than once, so the room is emptied first to keep walls
        // from being added twice; textures are then loaded into the new context below.
        m_room.clear();
		
    	int nWalls = app.getNumWalls();

    	for (int iWall = 0; iWall < nWalls; iWall++)
    	{
    		WallLocation wl = app.getWallLocationAt( iWall );
	    	float height = wl.getHeight();
	    	int material = wl.getMaterial();

    		Plane[] planes = wl.getPlanes();
    		for (int iPlane = 0; iPlane < planes.length; iPlane++)
    		{
    			Plane aPlane = planes[ iPlane ];
		   		TextureContent textureContent = aPlane.getTextureContent();
    			PointF[] points = aPlane.getPoints();
    			Vector< PointF > doors = aPlane.getDoors();
    			PointF eye = aPlane.getEye();
    			// A plane with no door openings becomes a plain Wall; otherwise a Door, which also
    			// takes the openings and the wall thickness.
    			if (doors.isEmpty())
    			{
    				m_room.add( new Wall( mContext, points, textureContent, iWall, iPlane, eye, height, material ) );
    			}
    			else
    			{
    				m_room.add( new Door( mContext, points, textureContent, iWall, iPlane, eye, height, doors, wl.getThickness(), material ) );
    			}
    		}
    	}

    	m_room.AddFloorCeiling( mContext );

    	m_room.loadTexture(gl); 
    	
        loadTextureExternObjects( gl );
	}

	private void loadTextureExternObjects( GL10 gl ) 
	{
		ContainerExternObjects container = ContainerExternObjects.getInstance();
		
		for (int i = 0; i < container.size(); i++) 
		{
			ExternObject obj = container.get( i );
			obj.loadTexture( mContext, gl );
		}
	}

	@Override
	public void onSurfaceChanged( GL10 gl, int width, int height ) 
	{
		// A height of 0 becomes 1 so the aspect division in InitMatrices cannot divide by zero.
		int nHeight = height == 0 ? 1: height;
		
		nScreenWidth = width;
		nScreenHeight = nHeight;
		
		InitMatrices( gl );
	}
	
	/**
	 * Unprojects a screen point at window depth 0 (near) or 1 (far) into world coordinates. The
	 * viewport origin stays at 0,0, and y is flipped because touch y grows downward: a tap at y
	 * 100 on a 720-high screen becomes 620. The result is divided by w when w is nonzero.
	 */
	public float[] getViewRay( float[] tap, float depth )
	{
		//viewport
		int[] vp = new int[4];
				
		vp[2] = nScreenWidth;
		vp[3] = nScreenHeight;

		//unProject tap point at the given depth
		float[] mVector = new float[4];
		float[] mModelView = matrixGrabber.mModelView;
		float[] mProjection = matrixGrabber.mProjection;
		GLU.gluUnProject(tap[0], nScreenHeight - tap[1], depth, mModelView, 0, mProjection, 0, vp, 0, mVector, 0); // Unproject the cursor coords into the matrixgrabbed matrix into mVector
		if (mVector[3] != 0.0f)
		{
		    mVector[0] = mVector[0] / mVector[3];
		    mVector[1] = mVector[1] / mVector[3];
		    mVector[2] = mVector[2] / mVector[3];
		}	
		
		return mVector;
	}

	public void Reset() 
	{
		m_camera.Init( mContext );
	}
	
	/**
	 * The 2D map view is redrawn so it shows the new camera heading.
	 */
	public void RotateX( float fYaw )
	{
		m_camera.RotateX( fYaw );
		
		mContext.redrawMapView();		
	}
	
	public void RotateY( float fPitch )
	{
		m_camera.RotateY( fPitch );

		mContext.redrawMapView();
	}
	
	/**
	 * Builds a floor-plan probe in (x, -z) from the camera along its heading, reaching 0.5 past
	 * the step in the direction of motion. With RotateY 0 and deltaZ 1, k is 1 and the end is (x,
	 * -(z + 1.5)); with deltaZ -1 the length is -1.5. A deltaZ of 0 gives k -1 and a probe of
	 * -0.5. The camera decides how to react to the collision flag.
	 */
	public void MoveForward( float deltaZ )
	{
		float[][] ray = new float[2][2];
		
		int k;
		
		if (deltaZ > 0)
			k = 1;
		else
			k = -1;
		
		float offset = 0.5f;
		
		float[] position = m_camera.Position;
		
		//add some space between view and wall
		float rotateY = m_camera.RotateY;
		ray[0][0] =  position[0];
		ray[0][1] = -position[2];
		ray[1][0] =  (float) (position[0] + Math.sin( rotateY * PIdiv180 ) * (k * offset + deltaZ));
		ray[1][1] = -(float) (position[2] + Math.cos( rotateY * PIdiv180 ) * (k * offset + deltaZ));

		boolean bCollision = CollisionDetected( ray );
				
		m_camera.MoveForward( deltaZ, bCollision );
	}		

	/**
	 * Tests only walls on the left or right plane, using their first two points as a segment, and
	 * returns true at the first blocking hit.
	 */
	public boolean CollisionDetected(float[][] rayProj) 
	{
		Vector<Wall> walls = m_room.GetWalls();
		float[] t1 = new float[1];
		float[] t2 = new float[1];
		float[][] line = new float[2][2];

		for (int i = 0; i < walls.size(); i++)
		{
			Wall wall = walls.get(i);
			if (wall.m_iPlane == WallLocation.iLeftPlane || wall.m_iPlane == WallLocation.iRightPlane)
			{
				for (int j = 0; j < 2; j++) 
				{
					line[j][0] = wall.mPoints[j].x;
					line[j][1] = wall.mPoints[j].y;
				}
				PointF p = new PointF();
				// Fills t1 with the position along the wall segment, t2 with the position along
				// the probe, and p with the crossing point.
				if (Utils.LineIntersection(line, rayProj, t1, t2, p))
				{
					// Hits anywhere along the probe (t2 from 0 to 1) block movement; the wall
					// segment must be hit within its own endpoints (t1 from 0 to 1).
					if (t1[0] >= 0 && t1[0] <= 1 && t2[0] >= 0 && t2[0] <= 1)
					{
						if (wall instanceof Door) 
						{
							Door aDoor = (Door) wall;
							// A hit inside a door opening lets the camera pass this wall; the
							// other walls are still checked.
							if (Utils.pointInsideOfDoor( mContext, p, aDoor ))
							{
								continue;
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the nearest left or right plane wall crossed by the floor-plan pick ray and writes
	 * its distance, or null and Float.MAX_VALUE. Hits inside door openings, hits beyond the floor
	 * hit, and hits where the ray passes above the wall are skipped.
	 */
	private Wall WallIntersect(float[][] rayProj, float distFloor, float[] distance) 
	{
		Vector<Wall> walls = m_room.GetWalls();
		float[] t1 = new float[1];
		float[] t2 = new float[1];
		float[][] line = new float[2][2];

		float res = Float.MAX_VALUE;
		Wall wallres = null;
		
		for (int i = 0; i < walls.size(); i++)
		{
			Wall wall = walls.get(i);
			if (wall.m_iPlane == WallLocation.iLeftPlane || wall.m_iPlane == WallLocation.iRightPlane)
			{
				for (int j = 0; j < 2; j++) 
				{
					line[j][0] = wall.mPoints[j].x;
					line[j][1] = wall.mPoints[j].y;
				}
				PointF p = new PointF();
				if (Utils.LineIntersection(line, rayProj, t1, t2, p))
				{
					if (t1[0] >= 0 && t1[0] <= 1 && t2[0] >= 0 && t2[0] <= 1)
					{
						if (wall instanceof Door) 
						{
							Door aDoor = (Door) wall;
							if (Utils.pointInsideOfDoor( mContext, p, aDoor ))
							{
								continue;
							}
						}
						// Floor-plan distance from the ray start to the crossing point.
						float fX = p.x - rayProj[0][0];
						float fY = p.y - rayProj[0][1];
						float var = fX * fX + fY * fY;
						float dist = FloatMath.sqrt( var );
						if (dist > distFloor)
						{
							continue;
						}
						
						// The ray height at the wall is interpolated from its start height down to
						// 0 at the floor hit: start 1.6, floor 4, wall 1 gives 1.6 × 3 / 4 = 1.2.
						// With no floor hit the start height is used; a floor distance of 0 leaves
						// it 0.
						float wallHeigth = 0;
						if (distFloor == Float.MAX_VALUE)
						{
							wallHeigth = m_ray[0][1];
						}
						else if (distFloor < Float.MAX_VALUE && distFloor != 0)
						{
							wallHeigth = m_ray[0][1] * (distFloor - dist) / distFloor;
						}
						
						if (wallHeigth > wall.m_height)
						{
							continue;
						}
						
						if (dist < res)
						{
							res = dist;
							wallres = wall;
						}
					}
				}
			}
		}
		
		distance[0] = res;
		
		return wallres;
	}
	
	public void get2DCameraPosition( float[] pos )
	{
		m_camera.get2DPosition( pos );
	}

	public void set2DCameraPosition(float[] pos) 
	{
		m_camera.set2DPosition( pos );
	}

	public void get2DCameraViewDir( float[] pos )
	{
		m_camera.get2DViewDir( pos );
	}
	
	/**
	 * Set through setScreenShot and read and cleared on the GL thread in onDrawFrame.
	 */
	boolean m_screenShot;

	private float[] lightAmbient = {0.7f, 0.7f, 0.7f, 0.0f};
	private float[] lightDiffuse = {0.7f, 0.7f, 0.7f, 0.7f};
	private float[] lightSpecular = {1.0f, 1.0f, 1.0f, 1.0f};
    // Light Position
    private float[] lightPosition = {-2.0f, 2.0f, 2.0f, 1.0f};

	private boolean m_externalView;
	
	public void setScreenShot(boolean screenShot) 
	{
		m_screenShot = screenShot;
	}
	
	/**
	 * The current camera saves its state before the external camera replaces it. Each switch
	 * builds a fresh camera and publishes and initialises it; switching back does not call Restore
	 * here.
	 */
	public void setExternalView( boolean externalView )
	{
		m_externalView = externalView;
		if (m_externalView)
		{
			m_camera.Save();
			m_camera = new GLExternalCamera( this );
		}
		else
		{
			m_camera = new GLCamera( this );
		}

		MyApplication app = MyApplication.getInstance();
		app.mCamera = m_camera;
		m_camera.Init( mContext );
	}

	public boolean isExternalView() 
	{
		return m_externalView;
	}
	
	/**
	 * The camera state and the last pick ray are kept on the application object, from which
	 * Restore copies them back.
	 */
	public void Save()
	{
		m_camera.Save();

		MyApplication app = MyApplication.getInstance();
		app.m_rayVertexBuffer = m_rayVertexBuffer;
		app.m_ray = m_ray;
	}

	public void Restore()
	{
		m_camera.Restore();
		
		MyApplication app = MyApplication.getInstance();
		m_rayVertexBuffer = app.m_rayVertexBuffer;
		m_ray = app.m_ray;
	}

	private void calcRay( float[] tap ) 
	{
		float p1[] = getViewRay( tap, 0 );
		float p2[] = getViewRay( tap, 1 );

		float vec[] = new float[3]; 
		
		for (int i = 0; i < 3; i++) 
		{
			vec[i] = p2[i] - p1[i];
		}

		// A new array on each call, so references taken earlier, such as by Save, keep the
		// previous ray.
		m_ray = new float[2][3];
		
		for (int i = 0; i < 3; i++) 
		{
			m_ray[0][i] = p1[i];
		}

		for (int i = 0; i < 3; i++) 
		{
			m_ray[1][i] = p2[i];
		}
	}

	/**
	 * Casts both drag points onto the floor and keeps only the drag direction: the vector is
	 * normalised and scaled to a fixed step of 0.1 in external view or 0.04 otherwise, whatever
	 * the drag length.
	 */
	public void PanObject( PointF ptStart, PointF ptStop ) 
	{
		if (app._selectedObject != null)
		{
			float[] tap;

			tap = new float[2];
			tap[0] = ptStart.x;
			tap[1] = ptStart.y;
			
			calcRay( tap );
			
			Number3d p1 = Utils.FloorIntersect( m_ray );

			tap = new float[2];
			tap[0] = ptStop.x;
			tap[1] = ptStop.y;			
			
			calcRay( tap );

			Number3d p2 = Utils.FloorIntersect( m_ray );
			
			Number3d vec = Number3d.subtract( p2, p1 );
			vec.normalize();
			
			if (isExternalView())
			{
				vec.multiply( 0.1f );
			}
			else
			{
				vec.multiply( 0.04f );
			}
			
			app._selectedObject.PanObject( mContext, vec );
		}
	}

	/**
	 * Picks what a double tap hits: the nearest of wall, floor, ceiling and object. A nearest
	 * object is selected; tapping empty space after a selection only deselects; otherwise the
	 * chosen wall, floor or ceiling index is stored and the editor opens.
	 */
	public void onDoubleTap( Activity context, float[] tap )
	{
		MyApplication app = MyApplication.getInstance();
		
		calcRay( tap );
		
		//for debug
		buildRayVertices();

		int iWall = -1;
		int iPlane = -1;
		
		float[] distFloor = new float[1];
		distFloor[0] = Float.MAX_VALUE;

		float[] distCeiling = new float[1];
		distCeiling[0] = Float.MAX_VALUE;

		float[] distWall = new float[1];
		distWall[0] = Float.MAX_VALUE;
	
		boolean floorIntersect = Utils.FloorIntersect( m_ray, distFloor);
		boolean ceilingIntersect = false;
		
		WallLocation ceiling = null;
		
		// The ceiling is only tested in the first-person view.
		if (!isExternalView())
		{
			ceiling = app.getCeiling();
			
			if (ceiling != null)
			{
				ceilingIntersect = Utils.CeilingIntersect(mContext, m_ray, distCeiling);
			}
		}

		float [][] rayProj = new float[2][2];
		rayProj[0][0] =  m_ray[0][0];
		rayProj[0][1] = -m_ray[0][2];
		rayProj[1][0] =  m_ray[1][0];
		rayProj[1][1] = -m_ray[1][2];

		// The wall test uses the floor distance as FloorIntersect left it, before the resets
		// below.
		Wall wall = WallIntersect( rayProj, distFloor[0], distWall );
		
		WallLocation floor = app.getFloor();
		if (floor == null || !floorIntersect)
		{
			distFloor[0] = Float.MAX_VALUE;
		}
		if (ceiling == null || !ceilingIntersect)
		{
			distCeiling[0] = Float.MAX_VALUE;
		}
		
		float[] distObject = new float[1];
		distObject[0] = Float.MAX_VALUE;

		ExternObject oldSelectedObject = app._selectedObject;
		if (oldSelectedObject != null)
		{
			oldSelectedObject.selected( false );
		}

		app._selectedObject = ObjectIntersect( context, m_ray, distObject );
		
		// Smallest of the four distances: wall 3, floor 5, object 2 picks the object. On ties the
		// wall wins, then floor, then ceiling.
		float min = Math.min(distWall[0], distFloor[0]);
		min = Math.min(min, distCeiling[0]);
		min = Math.min(min, distObject[0]);
		
		if (wall != null && min == distWall[0])
		{
			iWall = wall.m_iWall;
			iPlane = wall.m_iPlane;
		}
		else if (min != Float.MAX_VALUE && min == distFloor[0])
		{
			// floor index
			iWall = MyApplication.m_iFloor;
		}
		else if (min != Float.MAX_VALUE && min == distCeiling[0])
		{
			// ceiling index
			iWall = MyApplication.m_iCeiling;
		}
	
		// An object hit counts only when it is the nearest; if it is not, the else branch opens
		// the editor for the nearer surface.
		if (app._selectedObject != null && min != Float.MAX_VALUE && min == distObject[0])
		{
			app._selectedObject.selected( true );
		}
		else if (app._selectedObject == null && oldSelectedObject != null)
		{
			oldSelectedObject.selected( false );
		}
		else
		{
			app.setSelectedWallIndex( iWall );
			app.setSelectedPlaneIndex( iPlane );
	    	
	    	WallLocation wl = app.getWallLocationAt( iWall );
	    	
			// The editor activity is started only when the chosen index resolves to a wall
			// location.
			if (wl != null)
			{ 	
		    	Intent i = new Intent( mContext, CanvasActivity.class );
		    	mContext.startActivity(i);
			}
		}
	}

	private void buildRayVertices()
	{
		// Two points of three floats of 4 bytes make 24 bytes; a direct buffer in native order is
		// what glVertexPointer reads.
		ByteBuffer vbb = ByteBuffer.allocateDirect( 2 * 3 * 4 );
		vbb.order( ByteOrder.nativeOrder() );
		m_rayVertexBuffer  = vbb.asFloatBuffer();

		for (int i = 0; i < 3; i++) 
		{
			m_rayVertexBuffer.put(m_ray[0][i]);
		}

		for (int i = 0; i < 3; i++) 
		{
			m_rayVertexBuffer.put(m_ray[1][i]);
		}
		
		// Rewinds so GL reads from the first vertex.
		m_rayVertexBuffer.position( 0 );
	}
	
	/**
	 * Deselects every object and tests each against the ray; the dist array is rewritten by each
	 * test, so the nearest distance is tracked separately. The dot product is only logged. Returns
	 * null and Float.MAX_VALUE when nothing is hit.
	 */
	private ExternObject ObjectIntersect( Activity context, float[][] ray, float[] dist )
	{
		float minDalta = Float.MAX_VALUE;
		ExternObject selObj = null;
		
		ContainerExternObjects container = ContainerExternObjects.getInstance();
		
		Number3d point = new Number3d();
		
		Number3d line = new Number3d( ray[1][0] - ray[0][0], ray[1][1] - ray[0][1], ray[1][2] - ray[0][2] );
		line.normalize();
		for (int i = 0; i < container.size(); i++) 
		{
			ExternObject obj = container.get( i );

			obj.selected( false );

			if (obj.TestRayIntersect( context, ray, dist, point ))
			{
				m_point = point;
				Number3d p = new Number3d( point.x - ray[0][0], point.y - ray[0][1], point.z - ray[0][2] );
				p.normalize();
				
				float dotProduct = Number3d.dot( line, p );
				Log.d( TAG, "dotProduct=" + dotProduct );

				if (dist[0] < minDalta)
				{
					minDalta = dist[0];
					selObj = obj;
				}
			}
		}
		// The caller compares the nearest object's distance with the walls, floor and ceiling.
		dist[0] = minDalta;
		return selObj;
	}

	public void Pan(float deltaX, float deltaY) 
	{
		m_camera.Pan(deltaX, deltaY);
	}
}
