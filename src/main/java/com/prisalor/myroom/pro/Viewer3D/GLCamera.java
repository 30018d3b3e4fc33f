/*
 * Keeps a first-person camera as a position plus pitch and yaw angles in degrees, and rebuilds a
 * unit view direction from them each time an angle changes. Render aims gluLookAt from Position
 * along that direction with +Y up, and forward moves stay on the horizontal plane. Position and
 * direction are loaded from and saved to the app's stored camera. The get/set2D methods map the XZ
 * plane to the plan, where plan y is -Z.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.content.Context;
import android.opengl.GLU;

import com.prisalor.myroom.pro.MyApplication;

import javax.microedition.khronos.opengles.GL10;

public class GLCamera
{
	private float[] ViewDir = new float[3];
	public float[] Position = new float[3];
	private float[] ViewPoint = new float[3];
	
	public float RotateX;
	public float RotateY;
	
	protected final double PIdiv180 = 3.14159265358979323846 / 180;
	private MyApplication app;
	
	public GLCamera(GLRenderer myRoomRenderer) {
		super();
		app = MyApplication.getInstance();
	}
	
	public void Init(Context context)
	{
		float[] startPosition = new float[3];
		float[] startViewDir = new float[3];
		float[] rotate = new float[2];
		
		app.getCamera(startPosition, startViewDir, rotate);
		RotateX = rotate[0];
		RotateY = rotate[1];
		
		// ViewDir is computed from the stored angles and then replaced by the stored direction.
		// The angles are then taken from that direction, so the next rotate goes on from it.
		UpdateViewDir();
		
		for (int i = 0; i < 3; i++)
		{
			ViewDir[i] = startViewDir[i];
		}
		
		// asin and atan2 invert UpdateViewDir for a unit vector: direction (1, 0, 0) gives RotateX
		// 0 and RotateY 90.
		RotateX = (float) (Math.asin(ViewDir[1]) / PIdiv180);
		RotateY = (float) (Math.atan2(ViewDir[0], ViewDir[2]) / PIdiv180);
		for (int i = 0; i < 3; i++)
		{
			Position[i] = startPosition[i];
		}
	}
		
	public void Render(GL10 gl)
	{
		for (int i = 0; i < 3; i++)
			ViewPoint[i] = Position[i] + ViewDir[i];
		GLU.gluLookAt(gl, Position[0], Position[1], Position[2],
				ViewPoint[0], ViewPoint[1], ViewPoint[2],
				0.0f, 1.0f, 0.0f);
		
	}
	
	public void RotateX(float Angle)
	{
		float t = RotateX + Angle;
		// Pitch must stay strictly inside ±90 so the view never lines up with the +Y up vector. At
		// 80, a step of 15 gives 95, which is dropped and leaves the pitch at 80.
		if (t > -90 && t < 90)
		{
			RotateX = t;
			UpdateViewDir();
		}
	}
	
	public void RotateY(float Angle)
	{
		RotateY += Angle;
		UpdateViewDir();
	}
	
	public void Pan(float deltaX, float deltaY)
	{
	}
	
	private void UpdateViewDir()
	{
		ViewDir[0] = (float) (Math.cos(RotateX * PIdiv180) * Math.sin(RotateY * PIdiv180));
		ViewDir[1] = (float) (Math.sin(RotateX * PIdiv180));
		ViewDir[2] = (float) (Math.cos(RotateX * PIdiv180) * Math.cos(RotateY * PIdiv180));
	}
	
	public void MoveForward(float dist, boolean collisionDetected)
	{
		if (!collisionDetected)
		{
			UpdateViewDir();
			// Only yaw steers the step, so looking up or down never changes the camera's height.
			Position[0] += Math.sin(RotateY * PIdiv180) * dist;
			Position[2] += Math.cos(RotateY * PIdiv180) * dist;
		}
	}
	
	public void get2DPosition(float[] pos)
	{
		pos[0] = Position[0];
		// Plan y is the negated Z, so Position (2, 1.5, -3) reads as (2, 3).
		pos[1] = -Position[2];
	}
	
	public void set2DPosition(float[] pos)
	{
		Position[0] = pos[0];
		Position[2] = -pos[1];
	}
	
	public void get2DViewDir(float[] dir)
	{
		dir[0] = ViewDir[0];
		dir[1] = -ViewDir[2];
	}
	
	public void get3DPosition(float[] pos)
	{
		for (int i = 0; i < 3; i++)
		{
			pos[i] = Position[i];
		}
	}
	
	public void Save()
	{
		app.putCamera(Position, ViewDir, RotateX, RotateY);		
	}
	
	public void Restore()
	{
		float[] rotate = new float[2];
		
		app.getCamera(Position, ViewDir, rotate);
		RotateX = rotate[0];
		RotateY = rotate[1];
		
		UpdateViewDir();
	}
}
