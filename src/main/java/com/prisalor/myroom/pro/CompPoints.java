package com.prisalor.myroom.pro;

import android.graphics.PointF;

import java.util.Comparator;

/**
 * Orders points top to bottom, then left to right, treating coordinates within 0.001 as equal.
 */
class CompPoints implements Comparator<PointF> {

	float eps = 0.001f;
	@Override
	public int compare(PointF p1, PointF p2) { //should return 0, -1 or 1
		int rez = 0;
		// With the tolerance, a chain of nearly equal points may not order consistently, which
		// sort methods can reject.
		if (p1.y - p2.y > eps) { //sort from the top to the bottom for Y
			rez = 1;
		}
		else if (p2.y - p1.y > eps) {
			rez = -1;
		}
		else { //if Y are equal - sort from the left to the right for X
			if (p1.x - p2.x > eps) {
				rez = 1;
			}
			else if (p2.x - p1.x > eps) {
				rez = -1;
			}
		}
		return rez;
	}
}
