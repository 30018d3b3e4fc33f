/*
 * Replaces the base points with a pair straddling points[0], offset on each side by Nx and Ny
 * times m_thick.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.PointF;

class FrontPlane extends Plane {

	@Override
	public void Create(Context context, PointF[] points, float thick)
	{
		super.Create(context, points, thick);
		
 		mPoints = new PointF[2];
 		mPoints[0] = new PointF();
 		mPoints[0].x = points[0].x - Nx * m_thick;
 		mPoints[0].y = points[0].y - Ny * m_thick;
 		mPoints[1] = new PointF();
 		mPoints[1].x = points[0].x + Nx * m_thick;
 		mPoints[1].y = points[0].y + Ny * m_thick;
	}
}
