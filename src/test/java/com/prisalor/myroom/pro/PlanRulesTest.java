/*
 * Checks plan rules without the full app flow: how deep undo goes, that a door keeps its position
 * when its wall is lengthened, that a copied wall's planes are its own, and exact matching in the
 * line and segment helpers. The door and copy tests drive a PlanDriver over a live plan view. The
 * undo and geometry tests call UndoBuffer and Utils directly.
 */
package com.prisalor.myroom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest
{
	@Test
	public void undoRingGivesEveryStateBackAfterMoreThanTwentySteps()
	{
		UndoBuffer buffer = new UndoBuffer();
		// Twenty-three steps go in and only the newest twenty are read back, newest first: the
		// first Get must return steps[22] and the last one steps[3].
		Undo[] steps = new Undo[23];
		for(int i = 0; i < steps.length; ++i)
		{
			steps[i] = new Undo(null);
			buffer.Put(steps[i]);
		}
		for(int i = steps.length - 1; i >= steps.length - 20; --i)
			assertSame("step " + i, steps[i], buffer.Get());
	}

	@Test
	public void aDeletedDoorTakesItsDistanceAlong()
	{
		PlanDriver plan = new PlanDriver();
		plan.click(R.id.paint_button);
		plan.drawOutline(0, 0, 4, 0, 4, 5, 0, 5);
		plan.click(R.id.paint_button);
		plan.click(R.id.door_btn);
		// Taps at 1, then 3, then 1 again on the first wall must leave exactly one door, as
		// asserted below.
		plan.tap(1, 0);
		plan.tap(3, 0);
		plan.tap(1, 0);
		WallLocation wall = plan.view.m_walls.get(0);
		assertEquals(1, wall.getDoor().size());

		plan.click(R.id.edit_btn);
		// Dragging the corner at (4,0) out to (5,0) lengthens that wall from 4 to 5, and the
		// remaining door must still sit at x 3.
		plan.drag(4, 0, 5, 0);
		assertEquals(3, wall.getDoor().get(0).x, 1e-3);
	}

	@Test
	public void aCopiedWallChangesItsOwnPlanesOnly()
	{
		PlanDriver plan = PlanDriver.room();
		WallLocation wall = plan.view.m_walls.get(0);
		// The point is copied by value, so a later change to the shared object would still show up
		// as a difference.
		PointF inner = new PointF(wall.getPlanes()[WallLocation.iLeftPlane].getPoints()[0].x,
				wall.getPlanes()[WallLocation.iLeftPlane].getPoints()[0].y);
		WallLocation copy = new WallLocation(wall);
		copy.setThickness(plan.activity, 0.5f);
		copy.setDoor(new PointF(1, 0));
		// After the copy's thickness and door change, the original's inner plane keeps its first
		// point and has no doors.
		assertEquals(inner, wall.getPlanes()[WallLocation.iLeftPlane].getPoints()[0]);
		assertEquals(0, wall.getPlanes()[WallLocation.iLeftPlane].getDoors().size());
		assertEquals(1, copy.getPlanes()[WallLocation.iLeftPlane].getDoors().size());
	}

	@Test
	public void slantedLinesAndSegmentsAreMatchedExactly()
	{
		PointF[] diagonal = {new PointF(0, 0), new PointF(2, 3)};
		assertTrue("a line through the origin equals itself",
				Utils.testEqualLines(diagonal, new PointF[] {new PointF(0, 0), new PointF(2, 3)}));
		// The same slope moved up by 1 must not count as the same line.
		assertFalse(Utils.testEqualLines(diagonal, new PointF[] {new PointF(0, 1), new PointF(2, 4)}));

		PointF a = new PointF(0, 0), b = new PointF(4, 2);
		// (2,1) is the midpoint of (0,0)-(4,2), while (2,1.5) lies half a unit above it.
		assertTrue(Utils.isPointOnSegment(a, b, new PointF(2, 1)));
		assertFalse("a point off the segment", Utils.isPointOnSegment(a, b, new PointF(2, 1.5f)));
	}
}
