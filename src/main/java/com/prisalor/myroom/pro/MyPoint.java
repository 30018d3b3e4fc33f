package com.prisalor.myroom.pro;

import android.graphics.PointF;

/**
 * Point whose equals treats coordinates within 0.001 as equal.
 */
class MyPoint extends PointF
{
	public MyPoint(float x, float y)
	{
		super(x,y);
	}
	public MyPoint(PointF p)
	{
		super(p.x,p.y);
	}
	
	@Override
	public boolean equals(Object o)
	{
		final float eps = 0.001f;
		// hashCode is left as PointF's, so near-equal points may hash differently; the points are
		// only looked up in vectors.
		if (!(o instanceof PointF))
			return false;
		PointF p = (PointF) o;
		
		return (Math.abs(x - p.x) < eps && Math.abs(y - p.y) < eps);
	}
}
