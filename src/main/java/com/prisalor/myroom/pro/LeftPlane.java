/*
 * Shifts both base points back by Nx and Ny times m_thick, and places m_eye 10 units behind
 * points[0].
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.PointF;

class LeftPlane extends Plane {

	@Override
	public void Create(Context context, PointF[] points, float thick)
	{
		super.Create(context, points, thick);
		
 		mPoints = new PointF[2];
		mPoints[0] = new PointF();
		mPoints[0].x = points[0].x - Nx * m_thick;
		mPoints[0].y = points[0].y - Ny * m_thick;
		mPoints[1] = new PointF();
		mPoints[1].x = points[1].x - Nx * m_thick;
		mPoints[1].y = points[1].y - Ny * m_thick;
		
		m_eye.x = points[0].x - Nx * 10;
		m_eye.y = points[0].y - Ny * 10;
	}
	
	@Override
	public void setDoor(PointF pt)
	{
		// Doors get the same thickness offset as the plane's points, so they sit on the shifted
		// line.
		PointF	aDoor = new PointF(pt.x - Nx * m_thick, pt.y - Ny * m_thick);
		
		mDoors.add(aDoor);
	}
}
