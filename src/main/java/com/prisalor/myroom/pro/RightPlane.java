/*
 * Plane whose edge lies m_thick along the normal from the given segment. Create offsets both
 * endpoints and puts the eye 10 units along the normal from the first point, and setDoor offsets
 * doors in the same way.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.PointF;

class RightPlane extends Plane {
	public RightPlane() {
		super();
	}

	@Override
	public void Create (Context context, PointF[] points, float thick) {
		super.Create(context, points, thick);
		
		mPoints = new PointF[2];
		mPoints[0] = new PointF();
		// Continuing the base example, (0,0)-(10,0) with thick 20 becomes (0,-10)-(10,-10), and
		// the eye is at (0,-10).
		mPoints[0].x = points[0].x + Nx*m_thick;
		mPoints[0].y = points[0].y + Ny*m_thick;
		mPoints[1] = new PointF();
		mPoints[1].x = points[1].x + Nx*m_thick;
		mPoints[1].y = points[1].y + Ny*m_thick;

		m_eye.x = points[0].x + Nx*10;
		m_eye.y = points[0].y + Ny*10;
	}
	
	@Override
	public void setDoor(PointF doorP0) {
		PointF door = new PointF(doorP0.x + Nx*m_thick, doorP0.y + Ny*m_thick);
		mDoors.add (door);
	}
}
