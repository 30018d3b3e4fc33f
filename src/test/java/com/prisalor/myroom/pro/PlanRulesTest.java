package com.prisalor.myroom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
		plan.tap(1, 0);
		plan.tap(3, 0);
		plan.tap(1, 0);
		WallLocation wall = plan.view.m_walls.get(0);
		assertEquals(1, wall.getDoor().size());

		plan.click(R.id.edit_btn);
		plan.drag(4, 0, 5, 0);
		assertEquals(3, wall.getDoor().get(0).x, 1e-3);
	}
}
