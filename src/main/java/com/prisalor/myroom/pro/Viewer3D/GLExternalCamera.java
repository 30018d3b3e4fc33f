/*
 * A top-down camera that hovers above the room's center and turns the scene around the point it
 * looks at. It keeps its own Position, ViewDir and ViewPoint arrays, separate from GLCamera's,
 * which is why get2DPosition and get3DPosition are overridden to read these. Rotations only add up
 * angles, which Render applies each frame after gluLookAt.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLU;

import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.Utils;

import javax.microedition.khronos.opengles.GL10;

public class GLExternalCamera extends GLCamera
{
	private float[] startViewDir;
	private float[] startPosition;
	private float[] ViewDir;
	private float[] Position;
	private float[] ViewPoint;
	private double alpha;
	private double beta;
	
	public GLExternalCamera(GLRenderer myRoomRenderer) {
		super(myRoomRenderer);
	}
	
	@Override
	public void Init(Context context)
	{
		startViewDir = new float[3];
		startPosition = new float[3];
		ViewDir = new float[3];
		Position = new float[3];
		ViewPoint = new float[3];
		
		startViewDir[0] = 0;
		startViewDir[1] = -10;
		startViewDir[2] = -1;
		
		startPosition[0] = 0;
		startPosition[1] = 10;
		startPosition[2] = 1;
		
		MyApplication app = MyApplication.getInstance();
		// Calc views dir
		for (int i = 0; i < 3; i++)
		{
			ViewDir[i] = startViewDir[i]; 
		}
		// Calc initial position to global and set it
		for (int i = 0; i < 3; i++)
		{
			Position[i] = startPosition[i];
		}
		
		RectF boundingBox = app.calcBoundingBox();
		
		if (boundingBox != null)
		{
			float fRoomCenterX = (boundingBox.left + boundingBox.right) / 2;
			// Plan y maps to negated Z: a box running from 0 to 6 in y gives a center Z of -3.
			float fRoomCenterZ = -(boundingBox.top + boundingBox.bottom) / 2;
			
			Position[0] = fRoomCenterX;
			Position[1] = startPosition[1];
			Position[2] = fRoomCenterZ;
			
			ViewPoint[0] = fRoomCenterX;
			ViewPoint[1] = 1;
			ViewPoint[2] = fRoomCenterZ;
			
			// Calc views dir
			for (int i = 0; i < 3; i++)
			{
				// Looking from height 10 down to height 1 above the center gives (0, -9, 0), which
				// is normalized to (0, -1, 0).
				ViewDir[i] = ViewPoint[i] - Position[i]; 
			}			
		}
		ViewDir = Utils.Normalize(ViewDir);
	}
	
	@Override
	public void Render(GL10 gl)
	{
		// The view points straight down, so +Y cannot serve as the up vector; -Z is used instead.
		GLU.gluLookAt(gl, Position[0], Position[1], Position[2],
				ViewPoint[0], ViewPoint[1], ViewPoint[2],
				0.0f, 0.0f, -1.0f);
		
		// Translating to ViewPoint, rotating, and translating back spins the scene about the
		// viewed point.
		gl.glTranslatef(ViewPoint[0], ViewPoint[1], ViewPoint[2]);
		gl.glRotatef((float)-alpha, 1, 0, 0);
		gl.glRotatef((float)-beta, 0, 1, 0);
		gl.glTranslatef(-ViewPoint[0], -ViewPoint[1], -ViewPoint[2]);
	}
	
	@Override
	public void RotateX(float Angle)
	{
		// Unlike the base camera, pitch is not limited here.
		alpha += Angle;
	}
	
	@Override
	public void RotateY(float Angle)
	{
		beta += Angle;
	}
	
	@Override
	public void MoveForward(float dist, boolean collisionDetected)
	{
		for (int i = 0; i < 3; i++)
		{
			// Only Position moves, by half of dist along ViewDir, so steps zoom toward or away
			// from the fixed ViewPoint. collisionDetected is ignored.
			Position[i] += ViewDir[i] * dist / 2; 
		}
	}
	
	@Override
	public void get2DPosition(float[] pos)
	{
		pos[0] = Position[0];
		pos[1] = -Position[2];
	}
	
	
	@Override
	public void get3DPosition(float[] pos)
	{
		for (int i = 0; i < 3; i++)
		{
			pos[i] = Position[i];
		}
	}
	
	@Override
	public void Save()
	{
		
	}
	
	@Override
	public void Restore()
	{
		
	}

}
