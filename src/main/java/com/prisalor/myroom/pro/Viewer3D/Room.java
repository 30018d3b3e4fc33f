/*
 * Holds the 3D room geometry (walls, floor and ceiling) and draws and textures it through GL10.
 * AddFloorCeiling builds the floor and ceiling from a triangulated room contour from
 * MyApplication. That gives two floor layers, an untextured one at height 0 and a textured one
 * 0.02 above, plus a ceiling at the height from Settings. When no triangles are available, it
 * builds them from the rectangles of the floor and ceiling wall locations instead. Ceiling
 * geometry is skipped in draw and loadTexture while the activity shows the external view.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.Settings;
import com.prisalor.myroom.pro.TextureContent;
import com.prisalor.myroom.pro.WallLocation;

import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Room
{
	final static String TAG = "MyRoom";
	Vector<Wall>  mWalls = new Vector<Wall>();
	
	GLContour m_floorContour[] = new GLContour[2];
	GLContour m_ceilingContour;
	
  Floor  m_floor;
  Floor  m_ceiling;
  
  int textureIds[];
  FloatBuffer textureBuffer; // buffer holding the texture coordinates
  
  GLActivity mContext;
  private MyApplication mApp;
   
  
  public Room(GLActivity context)
  {
  	Log.d(TAG, "Room constructor");
  	mContext = context;
    mApp = MyApplication.getInstance();
  }
  
  
	public void draw(GL10 gl)
	{
		int size = mWalls.size();
		int i = 0;
		
		// Walls are drawn first, then the rectangle floor and ceiling, then any contour layers.
		for(i = 0; i < size; i++)
		{
			mWalls.get(i).draw(gl);
		}
		
		if(m_floor != null)
			m_floor.draw(gl);
		
		if(m_ceiling != null && !mContext.isExternalView())
			m_ceiling.draw(gl);
		
		for(i = 0; i < 2; ++i)
		{
			if(m_floorContour[i] != null)
				m_floorContour[i].draw(gl);
		}
		
		if(m_ceilingContour != null && !mContext.isExternalView())
			m_ceilingContour.draw(gl);
	}


	public void add(Wall wall)
	{
		mWalls.add(wall);
	}


	public void clear()
	{
		mWalls.clear();
	}
	
	
	public Vector<Wall> GetWalls()
	{
		return mWalls;
	}
	
	public void loadTexture(GL10 gl)
	{
		if(m_ceiling != null && !mContext.isExternalView())
			m_ceiling.loadTexture(gl, false);
		if(m_floor != null)
			m_floor.loadTexture(gl, true);
		
		// Only floor layer 1 loads a texture, because layer 0 was built with null texture content.
		if(m_floorContour[1] != null)
			m_floorContour[1].loadTexture(gl);
		if(m_ceilingContour != null && !mContext.isExternalView())
			m_ceilingContour.loadTexture(gl);
		
		int size = mWalls.size();
		for(int i = 0; i < size; i++)
		{
			mWalls.get(i).loadTexture(gl, false);
		}
	}


	public void AddFloorCeiling(Context context)
	{
		// The contour is computed on first need. If there is still no contour, or the
		// triangulation returns an empty array, the rectangle fallback is used.
		if(!mApp.isContour()) mApp.CalcContour();
		PointF [][] arrTria = null;
		boolean tria = false;
		
		if(mApp.isContour())
		{
			arrTria = mApp.triaContour();
			if(arrTria.length > 0)
				tria = true;
		}
		if(tria)
		{
			TextureContent textureContent = mApp.getTextureContent(context, MyApplication.m_iFloor);
			m_floorContour[0] = new GLContour(mContext, null, MyApplication.m_iFloor, arrTria, 0);
			// This textured layer sits 0.02 above the untextured base layer built just before it.
			m_floorContour[1] = new GLContour(mContext, textureContent, MyApplication.m_iFloor, arrTria, 0.02f);
			
			TextureContent ceilingTextureContent = mApp.getTextureContent(context, MyApplication.m_iCeiling);
			m_ceilingContour = new GLContour(mContext, ceilingTextureContent, MyApplication.m_iCeiling, arrTria, Settings.getHeight(context));
		}
		else
		{
				PointF points[] = new PointF[4];
				
				WallLocation wl = mApp.getWallLocationAt(MyApplication.m_iFloor);
		    if(wl != null)
		    {
		    	RectF rect = wl.getRect();
		    	// The corners are passed in the order top-left, top-right, bottom-left,
		    	// bottom-right.
		    	points[0] = new PointF(rect.left,  rect.top);
		    	points[1] = new PointF(rect.right, rect.top);
		    	points[2] = new PointF(rect.left,  rect.bottom);
		    	points[3] = new PointF(rect.right, rect.bottom);
		    }
		    TextureContent textureContent = mApp.getTextureContent(context, MyApplication.m_iFloor);
		    
		    m_floor = new Floor(mContext, points, textureContent, 0, MyApplication.m_iFloor);
		    
				// The points array is reused; when there is no ceiling location, the floor's
				// corners are still in it.
				wl = mApp.getWallLocationAt(MyApplication.m_iCeiling);
		    if(wl != null)
		    {
		    	RectF rect = wl.getRect();
		    	points[0] = new PointF(rect.left,  rect.top);
		    	points[1] = new PointF(rect.right, rect.top);
		    	points[2] = new PointF(rect.left,  rect.bottom);
		    	points[3] = new PointF(rect.right, rect.bottom);
		    }
		    textureContent = mApp.getTextureContent(context, MyApplication.m_iCeiling);
		    
		    m_ceiling = new Floor(mContext, points, textureContent, Settings.getHeight(context), MyApplication.m_iCeiling);
		}
	}
}
