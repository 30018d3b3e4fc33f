package com.prisalor.myroom.pro.Viewer3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.prisalor.myroom.pro.CanvasActivity;
import com.prisalor.myroom.pro.ContainerExternObjects;
import com.prisalor.myroom.pro.ExternObject;
import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.R;

/** The exterior and interior views, run through their renderer on the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GLJobsTest
{
	static GLDriver exterior()
	{
		GLExteriorActivity activity = Robolectric.buildActivity(GLExteriorActivity.class).setup().get();
		return new GLDriver(activity.m_view);
	}

	static GLDriver interior(GLInteriorActivity activity)
	{
		return new GLDriver(activity.m_view);
	}

	@Test
	public void exteriorBuildsTheRoomAndTheCameraTurnsAndZooms()
	{
		GLDriver.loadSample();
		GLDriver d = exterior();
		Room room = d.renderer.m_room;
		MyApplication app = MyApplication.getInstance();
		assertEquals(app.getNumWalls() * app.getWallLocationAt(0).getPlanes().length, room.GetWalls().size());
		int doors = 0;
		for(Wall w : room.GetWalls())
			if(w instanceof Door)
				doors++;
		assertEquals(2, doors);
		assertNotNull(room.m_floorContour[1]);
		assertNotNull(room.m_ceilingContour);
		assertEquals(1, ContainerExternObjects.getInstance().size());

		GLCamera camera = d.renderer.m_camera;
		double beta = ReflectionHelpers.getField(camera, "beta");
		d.drag(400, 240, 500, 240);
		assertNotEquals(beta, (double) ReflectionHelpers.getField(camera, "beta"), 1e-6);

		float[] before = new float[3], after = new float[3];
		camera.get3DPosition(before);
		d.pinch(100, 300);
		camera.get3DPosition(after);
		assertTrue("zooming in moves the camera down towards the room", after[1] < before[1]);
		d.frame();
	}

	@Test
	public void walkingStopsAtAWallAndTheMapMovesTheCamera() throws Exception
	{
		MyApplication app = GLDriver.loadSample();
		GLInteriorActivity activity = Robolectric.buildActivity(GLInteriorActivity.class).setup().get();
		GLDriver d = interior(activity);
		GLCamera camera = d.renderer.m_camera;
		float start = camera.Position[2];

		d.touch(activity.forwardButton, MotionEvent.ACTION_DOWN, 1, 10, 10);
		float last = Float.NaN;
		for(int i = 0; i < 100 && camera.Position[2] != last; ++i)
		{
			last = camera.Position[2];
			Thread.sleep(300);
		}
		d.touch(activity.forwardButton, MotionEvent.ACTION_UP, 1, 10, 10);
		assertTrue("it walked", camera.Position[2] != start);
		float[] pos = new float[2];
		camera.get2DPosition(pos);
		assertTrue("it stopped inside the room: " + pos[0] + "," + pos[1], app.calcBoundingBox().contains(pos[0], pos[1]));

		activity.mapCheckBox.performClick();
		assertTrue(activity.m_mapView.isVisible());
		assertEquals(activity.getString(R.string.MapIndoorLocation), ShadowToast.getTextOfLatestToast());
		android.graphics.PointF onMap = new android.graphics.PointF(1, 1);
		ReflectionHelpers.callInstanceMethod(activity.m_mapView, "modelToView",
				ReflectionHelpers.ClassParameter.from(android.graphics.PointF.class, onMap));
		d.touch(activity.m_mapView, MotionEvent.ACTION_DOWN, 2, onMap.x, onMap.y);
		camera.get2DPosition(pos);
		assertEquals(1, pos[0], 0.05);
		assertEquals(1, pos[1], 0.05);
	}

	@Test
	public void aDoubleTapSelectsTheFurnitureWhichTurnsAndSlides()
	{
		MyApplication app = GLDriver.loadSample();
		GLDriver d = exterior();
		// Seen at the start's 60 degree tilt the chair stands behind a wall; a downward drag of
		// 60 / 0.5625 pixels tilts the view to straight from above.
		d.drag(400, 100, 400, 100 + 60 / 0.5625f);
		d.frame();
		ExternObject chair = ContainerExternObjects.getInstance().get(0);
		float[] p = d.screenOf(chair.position().x + chair.center().x, 0.85f, chair.position().z + chair.center().z);
		d.doubleTap(p);
		assertSame(chair, app._selectedObject);
		assertTrue(chair.selected());

		float heading = chair.rotation().y;
		d.drag(p[0], p[1], p[0] + 100, p[1]);
		assertNotEquals(heading, chair.rotation().y, 1e-3);

		float x = chair.position().x;
		d.touch(d.view, MotionEvent.ACTION_DOWN, 5, p[0], p[1]);
		d.touch(d.view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5,
				p[0], p[1], p[0] + 50, p[1]);
		d.touch(d.view, MotionEvent.ACTION_MOVE, 5, p[0] + 60, p[1], p[0] + 110, p[1]);
		assertNotEquals(x, chair.position().x, 1e-4);
		d.frame();
	}

	@Test
	public void aDoubleTapOnAWallOpensItsCanvas()
	{
		MyApplication app = GLDriver.loadSample();
		ContainerExternObjects.getInstance().clear();
		GLInteriorActivity activity = Robolectric.buildActivity(GLInteriorActivity.class).setup().get();
		GLDriver d = interior(activity);
		d.doubleTap(new float[] {GLDriver.W / 2f, GLDriver.H / 2f});
		Intent canvas = shadowOf(activity).getNextStartedActivity();
		assertEquals(CanvasActivity.class.getName(), canvas.getComponent().getClassName());
		assertTrue(app.getSelectedWallIndex() >= 0 && app.getSelectedWallIndex() < app.getNumWalls());
		assertTrue(app.getSelectedPlaneIndex() == 0 || app.getSelectedPlaneIndex() == 1);

		// Looking down, a tap picks the floor; looking up, the ceiling.
		float[] tap = {GLDriver.W / 2f + 40, GLDriver.H / 2f};
		d.drag(400, 100, 400, 200);
		d.frame();
		d.doubleTap(tap);
		assertEquals(400, app.getSelectedWallIndex());
		d.drag(400, 300, 400, 100);
		d.frame();
		d.doubleTap(tap);
		assertEquals(500, app.getSelectedWallIndex());
	}

	@Test
	public void aScreenshotIsShownSavedAndShared()
	{
		MyApplication app = GLDriver.loadSample();
		GLExteriorActivity activity = Robolectric.buildActivity(GLExteriorActivity.class).setup().get();
		GLDriver d = new GLDriver(activity.m_view);
		activity.findViewById(R.id.screenShot).performClick();
		assertEquals("Screenshot", ShadowToast.getTextOfLatestToast());
		d.frame();
		Dialog shot = ShadowDialog.getLatestDialog();
		assertNotNull(shot.findViewById(R.id.imageView));

		shot.findViewById(R.id.btnSave).performClick();
		com.prisalor.myroom.pro.PlanDriver.await(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		File[] saved = new File(app.ScreenShotRootDir(activity)).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));

		shot.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertFalse(new File(app.ArchiveDir(activity), "screenshot.png").length() == 0);
	}
}
