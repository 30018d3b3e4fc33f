package com.prisalor.myroom.pro.Viewer3D;

import java.util.ArrayList;

import android.graphics.PointF;

/**
 * Triangulates a simple polygon (the room outline) by ear clipping. The outline may repeat its
 * first point as the last one and may run either way round; the triangles cover it exactly.
 */
public class EarCut
{
	private ArrayList<PointF> m_points = new ArrayList<PointF>();

	public EarCut(double[][] vertices)
	{
		for(double[] v : vertices)
			m_points.add(new PointF((float) v[0], (float) v[1]));
		int n = m_points.size();
		// Exact float comparison: only a closing point equal to the first is dropped, so no
		// zero-length edge remains.
		if(n > 1 && m_points.get(0).equals(m_points.get(n - 1).x, m_points.get(n - 1).y))
			m_points.remove(n - 1);
	}

	/**
	 * Returns the triangles, each three points; an empty array when the outline has fewer than
	 * three corners.
	 */
	public PointF[][] run()
	{
		ArrayList<PointF> poly = new ArrayList<PointF>(m_points);
		ArrayList<PointF[]> triangles = new ArrayList<PointF[]>();
		// Work counter-clockwise, so that an ear is a corner that turns left.
		if(signedArea(poly) < 0)
			java.util.Collections.reverse(poly);

		while(poly.size() > 3)
		{
			int n = poly.size();
			int ear = -1;
			for(int i = 0; i < n && ear < 0; ++i)
			{
				PointF a = poly.get((i + n - 1) % n), b = poly.get(i), c = poly.get((i + 1) % n);
				// A straight or right-turning corner cannot be an ear.
				if(cross(a, b, c) <= 0)
					continue;
				boolean empty = true;
				for(int j = 0; j < n && empty; ++j)
				{
					PointF p = poly.get(j);
					// Points are compared by identity, so a different point lying on a, b or c
					// still blocks the ear; inside counts the edges too.
					if(p != a && p != b && p != c && inside(p, a, b, c))
						empty = false;
				}
				if(empty)
					ear = i;
			}
			if(ear < 0)
			{
				// Only straight or folded corners are left: drop one, it adds no area.
				poly.remove(flattest(poly));
				continue;
			}
			triangles.add(new PointF[] {poly.get((ear + n - 1) % n), poly.get(ear), poly.get((ear + 1) % n)});
			poly.remove(ear);
		}
		// The last three points make a triangle only if they enclose area.
		if(poly.size() == 3 && cross(poly.get(0), poly.get(1), poly.get(2)) != 0)
			triangles.add(new PointF[] {poly.get(0), poly.get(1), poly.get(2)});
		// Fewer than three corners leave the list empty.
		return triangles.toArray(new PointF[triangles.size()][]);
	}

	private static int flattest(ArrayList<PointF> poly)
	{
		int n = poly.size(), best = 0;
		float min = Float.MAX_VALUE;
		for(int i = 0; i < n; ++i)
		{
			float c = Math.abs(cross(poly.get((i + n - 1) % n), poly.get(i), poly.get((i + 1) % n)));
			if(c < min)
			{
				min = c;
				best = i;
			}
		}
		return best;
	}

	private static float signedArea(ArrayList<PointF> poly)
	{
		float area = 0;
		for(int i = 0; i < poly.size(); ++i)
		{
			PointF p = poly.get(i), q = poly.get((i + 1) % poly.size());
			// Shoelace sum; positive for a counter-clockwise outline with y up.
			area += p.x * q.y - q.x * p.y;
		}
		return area / 2;
	}

	/** Twice the signed area of a, b, c: positive when they turn left. */
	private static float cross(PointF a, PointF b, PointF c)
	{
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	/**
	 * True also on an edge or corner of the triangle.
	 */
	private static boolean inside(PointF p, PointF a, PointF b, PointF c)
	{
		return cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0;
	}
}
