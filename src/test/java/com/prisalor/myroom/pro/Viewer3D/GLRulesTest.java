package com.prisalor.myroom.pro.Viewer3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.prisalor.myroom.pro.ContainerExternObjects;
import com.prisalor.myroom.pro.ExternObject;
import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.Utils;
import com.prisalor.myroom.pro.WallLocation;

import glstandin.StandInGL10;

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

		// A door on a wall that runs along y, the opening 0.8 wide around (2, 3).
		door.m_direction.set(0, 1);
		door.m_doors.set(0, new PointF(2, 3));
		assertTrue(Utils.pointInsideOfDoor(activity, new PointF(2.001f, 3.2f), door));
		assertFalse(Utils.pointInsideOfDoor(activity, new PointF(2.001f, 3.6f), door));
	}

	/** Keeps the state that GL calls leave: the client arrays on, and each texture's S wrap. */
	static class StateGL extends StandInGL10
	{
		final Set<Integer> arrays = new HashSet<>();
		final Map<Integer, Float> wrapS = new HashMap<>();
		int bound;

		@Override
		public void glBindTexture(int target, int texture)
		{
			bound = texture;
		}

		@Override
		public void glTexParameterf(int target, int name, float value)
		{
			if(name == GL10.GL_TEXTURE_WRAP_S)
				wrapS.put(bound, value);
		}

		@Override
		public void glEnableClientState(int array)
		{
			arrays.add(array);
		}

		@Override
		public void glDisableClientState(int array)
		{
			arrays.remove(array);
		}
	}

	@Test
	public void texturesGetTheirOwnWrapAndAContourLeavesNoArrayOn()
	{
		GLDriver.loadSample();
		GLInteriorActivity activity = Robolectric.buildActivity(GLInteriorActivity.class).setup().get();
		StateGL state = new StateGL();
		GLDriver d = new GLDriver(activity.m_view, state);
		Wall wall = null;
		for(Wall w : d.renderer.m_room.GetWalls())
			if(!(w instanceof Door))
				wall = w;
		state.glBindTexture(GL10.GL_TEXTURE_2D, 999);
		wall.loadTexture(d.gl, true);
		int[] name = ReflectionHelpers.getField(wall, "mTexture");
		assertEquals(GL10.GL_REPEAT, state.wrapS.get(name[0]), 0);
		assertFalse(state.wrapS.containsKey(999));

		GLContour floor = d.renderer.m_room.m_floorContour[1];
		assertTrue(floor.m_hasTexture);
		state.arrays.clear();
		floor.draw(d.gl);
		assertEquals(new HashSet<Integer>(), state.arrays);
	}

	@Test
	public void aSavedViewIsKeptThroughTheExteriorIntoTheInterior()
	{
		MyApplication app = GLDriver.loadSample();
		double x = Math.toRadians(10);
		app.putCamera(new float[] {1, 1.5f, -1}, new float[] {(float) Math.cos(x), (float) Math.sin(x), 0}, 10, 90);
		Robolectric.buildActivity(GLExteriorActivity.class).setup();
		GLInteriorActivity activity = Robolectric.buildActivity(GLInteriorActivity.class).setup().get();
		float[] dir = new float[2];
		new GLDriver(activity.m_view).renderer.m_camera.get2DViewDir(dir);
		assertEquals(Math.cos(x), dir[0], 1e-3);
		assertEquals(0, dir[1], 1e-3);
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
