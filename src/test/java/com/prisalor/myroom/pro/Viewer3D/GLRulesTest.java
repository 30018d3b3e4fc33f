package com.prisalor.myroom.pro.Viewer3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.prisalor.myroom.pro.ContainerExternObjects;
import com.prisalor.myroom.pro.ExternObject;
import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.WallLocation;

@RunWith(RobolectricTestRunner.class)
public class GLRulesTest
{
	/** A walking probe that crosses the plane at p, from 0.3 inside the room to 0.2 outside. */
	static float[][] probeThrough(PointF p, RectF room)
	{
		float nx = room.centerX() - p.x, ny = room.centerY() - p.y;
		float len = (float) Math.hypot(nx, ny);
		nx /= len;
		ny /= len;
		return new float[][] {{p.x + nx * 0.3f, p.y + ny * 0.3f}, {p.x - nx * 0.2f, p.y - ny * 0.2f}};
	}

	@Test
	public void wallsStopTheWalkAndDoorsLetItThrough()
	{
		MyApplication app = GLDriver.loadSample();
		GLInteriorActivity activity = Robolectric.buildActivity(GLInteriorActivity.class).setup().get();
		GLDriver d = new GLDriver(activity.m_view);
		RectF room = app.calcBoundingBox();
		Door door = null;
		Wall wall = null;
		for(Wall w : d.renderer.m_room.GetWalls())
		{
			if(w.m_iPlane != WallLocation.iLeftPlane)
				continue;
			if(w instanceof Door)
				door = (Door) w;
			else
				wall = w;
		}
		PointF middle = new PointF((wall.mPoints[0].x + wall.mPoints[1].x) / 2, (wall.mPoints[0].y + wall.mPoints[1].y) / 2);
		assertTrue(d.renderer.CollisionDetected(probeThrough(middle, room)));
		assertFalse(d.renderer.CollisionDetected(probeThrough(door.m_doors.get(0), room)));
	}

	@Test
	public void theNearestOfTwoObjectsInTheRayGivesTheDistance()
	{
		GLDriver.loadSample();
		GLExteriorActivity activity = Robolectric.buildActivity(GLExteriorActivity.class).setup().get();
		GLDriver d = new GLDriver(activity.m_view);
		ContainerExternObjects furniture = ContainerExternObjects.getInstance();
		ExternObject near = furniture.get(0);
		ExternObject far = new ExternObject(near);
		assertTrue(far.Parse(activity));
		near.position(1, 0, -1);
		far.position(3, 0, -1);
		furniture.add(far);
		d.frame();

		float[][] ray = {{0, 0.45f, -1 + near.center().z}, {10, 0.45f, -1 + near.center().z}};
		float[] dist = new float[1];
		ExternObject hit = ReflectionHelpers.callInstanceMethod(d.renderer, "ObjectIntersect",
				ClassParameter.from(Activity.class, activity), ClassParameter.from(float[][].class, ray),
				ClassParameter.from(float[].class, dist));
		assertSame(near, hit);
		assertEquals(0.75f + near.center().x, dist[0], 1e-3);
	}
}
