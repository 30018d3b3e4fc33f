/*
 * Builds a four-point outline from a two-point segment: after the base setup, each endpoint is
 * shifted by (Nx, Ny) times m_thick, once backward and once forward.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.PointF;

class TopPlane extends Plane {

	@Override
	public void Create(Context ctx, PointF [] points, float thick) {
		super.Create(ctx, points, thick);
		// Slots 0 and 1 hold the minus-offset endpoints and slots 2 and 3 the plus-offset ones;
		// this replaces whatever mPoints held before.
		mPoints = new PointF[4];
		
	    mPoints[0] = new PointF(points[0].x - Nx * m_thick, points[0].y - Ny * m_thick);
	    mPoints[1] = new PointF(points[1].x - Nx * m_thick, points[1].y - Ny * m_thick);
	    mPoints[2] = new PointF(points[0].x + Nx * m_thick, points[0].y + Ny * m_thick);
	    mPoints[3] = new PointF(points[1].x + Nx * m_thick, points[1].y + Ny * m_thick);
	}
}
