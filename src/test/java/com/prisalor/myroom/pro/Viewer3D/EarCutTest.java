package com.prisalor.myroom.pro.Viewer3D;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EarCutTest
{
	static double area(PointF[][] triangles)
	{
		double sum = 0;
		for(PointF[] t : triangles)
			sum += Math.abs((t[1].x - t[0].x) * (t[2].y - t[0].y) - (t[1].y - t[0].y) * (t[2].x - t[0].x)) / 2;
		return sum;
	}

	@Test
	public void anLShapedOutlineIsCoveredExactlyInBothWindings()
	{
		double[][] l = {{0, 0}, {4, 0}, {4, 2}, {2, 2}, {2, 5}, {0, 5}, {0, 0}};
		PointF[][] ccw = new EarCut(l).run();
		assertEquals(4, ccw.length);
		assertEquals(14, area(ccw), 1e-6);

		double[][] cw = new double[l.length][];
		for(int i = 0; i < l.length; ++i)
			cw[i] = l[l.length - 1 - i];
		PointF[][] triangles = new EarCut(cw).run();
		assertEquals(4, triangles.length);
		assertEquals(14, area(triangles), 1e-6);
	}

	@Test
	public void nothingToCutGivesAnEmptyArray()
	{
		assertEquals(0, new EarCut(new double[][] {{0, 0}, {1, 1}, {0, 0}}).run().length);
		assertEquals(0, new EarCut(new double[0][]).run().length);
	}
}
