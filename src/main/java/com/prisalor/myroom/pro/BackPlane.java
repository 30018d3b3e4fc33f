/*
 * Replaces the points set by Plane.Create with a segment centred on the second input point,
 * reaching m_thick times (Nx, Ny) in both directions.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.PointF;

class BackPlane extends Plane{
	@Override
	public void Create (Context ctx, PointF[] points, float thick ) {
		super.Create(ctx, points, thick);
		mPoints = new PointF[2];
		mPoints[0] = new PointF();
		mPoints[0].x = points[1].x - Nx * m_thick ;
		mPoints[0].y = points[1].y - Ny * m_thick ;
		mPoints[1] = new PointF();
		mPoints[1].x = points[1].x + Nx * m_thick;
		mPoints[1].y = points[1].y + Ny * m_thick;
	}
}
