/*
 * Robolectric tests of the plan editor that build PlanActivity through PlanDriver, draw rooms by
 * simulated touches given in plan metres, and work its buttons, menu items, dialogs and settings.
 * The asserts read the PlanView's walls, the application model after updateRoom, shown text and
 * toasts, and the intents the editor starts. The @Before method takes the server offline and
 * clears furniture so each test starts from the same state. awaitDialog and awaitToast poll for UI
 * that appears only after worker threads finish.
 */
package com.prisalor.myroom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The plan editor's jobs, run through PlanActivity's real views. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest
{
	/**
	 * Set by room(); tests that build a PlanDriver directly leave it null.
	 */
	MyApplication app;

	@Before
	public void closedServer()
	{
		PlanDriver.offline();
	}

	static float length(WallLocation w)
	{
		// Straight-line length between a wall's two end points: (0, 0) to (3, 4) gives 5.
		return (float) Math.hypot(w.m_points[1].x - w.m_points[0].x, w.m_points[1].y - w.m_points[0].y);
	}

	PlanDriver room()
	{
		PlanDriver plan = PlanDriver.room();
		// Fetched after drawing, so app is the instance the new plan worked on.
		app = MyApplication.getInstance();
		return plan;
	}

	@Test
	public void newProjectOffersTemplatesOrAnOwnPlan()
	{
		PlanDriver plan = room();
		// The room is pushed into the model and the project name cleared, so the new-project menu
		// first asks about saving.
		plan.updateRoom();
		app.g_projectName = null;
		shadowOf(plan.activity).clickMenuItem(R.id.new_project);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("unnamed work is offered saving", "Save your project?", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlanDriver.idle();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.project_name_edit)).setText("Kept");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving finishes off the main thread, so this waits until the choice dialog with btn2
		// shows.
		PlanDriver.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn2) != null);
		assertEquals("Kept", app.g_projectName);
		Dialog choice = ShadowDialog.getLatestDialog();
		// btn2 starts a fresh PlanActivity with the new extra and finishes this one; building that
		// intent gives an editor with no walls.
		choice.findViewById(R.id.btn2).performClick();
		Intent next = shadowOf(plan.activity).getNextStartedActivity();
		assertEquals(PlanActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.hasExtra("new"));
		assertTrue(plan.activity.isFinishing());
		PlanActivity empty = Robolectric.buildActivity(PlanActivity.class, next).setup().get();
		assertEquals(0, ((PlanView) empty.findViewById(R.id.plan_room_view)).m_walls.size());

		// A named but modified project must be offered saving too.
		app.g_projectName = "Named";
		app.setModified(true);
		shadowOf(empty).clickMenuItem(R.id.new_project);
		assertEquals("Save your project?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void drawsAClosedRoomWithFloorAndCeiling()
	{
		PlanDriver plan = room();
		assertEquals(4, plan.view.m_walls.size());
		plan.updateRoom();
		assertEquals(4, app.getNumWalls());
		assertTrue(app.isContour());
		// A 4 x 5 m room gives a gross area of 20 m², and the rectangular contour splits into two
		// triangles.
		assertEquals(20, app.calcAreaBrutto(plan.activity), 1e-3);
		assertEquals(2, app.triaContour().length);
	}

	@Test
	public void typedLengthAndAngleMakeTheWall()
	{
		PlanDriver plan = new PlanDriver();
		plan.click(R.id.paint_button);
		plan.tap(0, 0);
		// After the first corner tap the dimension panel shows; length 4 at angle 90 gives a wall
		// 4 m long with no change in x.
		assertEquals(View.VISIBLE, plan.activity.findViewById(R.id.dimension_view_layout).getVisibility());
		plan.type(R.id.length_edit, "4");
		plan.type(R.id.angle_edit, "90");
		plan.click(R.id.btn_done);
		WallLocation wall = plan.view.m_walls.get(0);
		assertEquals(4, length(wall), 1e-3);
		assertEquals(0, wall.m_points[1].x - wall.m_points[0].x, 1e-3);
	}

	@Test
	public void editDragsACornerAndDeleteIsUndone()
	{
		PlanDriver plan = room();
		plan.click(R.id.edit_btn);
		// Dragging the corner at (4, 0) to (5, 0) moves the end of wall 0 and the start of wall 1
		// together, as they share that corner.
		plan.drag(4, 0, 5, 0);
		assertEquals(5, plan.view.m_walls.get(0).m_points[1].x, 1e-3);
		assertEquals(5, plan.view.m_walls.get(1).m_points[0].x, 1e-3);
		// This drag starts in the middle of the room, away from every corner.
		plan.drag(2, 2.5f, 3, 2.5f);
		assertEquals("a drag on empty space moves nothing", 5, plan.view.m_walls.get(0).m_points[1].x, 1e-3);

		plan.click(R.id.edit_btn);
		// Tapping (0, 2.5) on the wall at x = 0 selects it; delete removes it and undo restores
		// it.
		plan.tap(0, 2.5f);
		plan.click(R.id.delete_btn);
		assertEquals(3, plan.view.m_walls.size());
		plan.click(R.id.undo_btn);
		assertEquals(4, plan.view.m_walls.size());

		TextView scale = (TextView) plan.activity.findViewById(R.id.scale_txt);
		plan.click(R.id.btn_plus);
		// The scale text shows two decimals in the default locale: plus gives 2.00, then two
		// minuses give 0.50.
		assertEquals(String.format("%.2f (m)", 2.0f), scale.getText().toString());
		plan.click(R.id.btn_minus);
		plan.click(R.id.btn_minus);
		assertEquals(String.format("%.2f (m)", 0.5f), scale.getText().toString());

		// m_panX is static, so the pan is measured as a difference; a 1 m drag in move mode is
		// expected to shift it by 30.
		float panX = PlanView.m_panX;
		plan.click(R.id.move_button);
		plan.drag(1, 1, 2, 1);
		assertEquals(30, PlanView.m_panX - panX, 1e-3);
	}

	/** Selects the wall through (x, y) and opens its properties with a long press. */
	static AlertDialog wallProperties(PlanDriver plan, float x, float y)
	{
		// The tap must select the wall first; performLongClick returns true only when a listener
		// handled it, which opens the properties dialog.
		plan.tap(x, y);
		assertTrue(plan.view.performLongClick());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void wallPropertiesApplyHeightAndTypeAndRefuseBadNumbers()
	{
		PlanDriver plan = room();
		plan.click(R.id.paint_button);
		// (2, 0) lies on the first wall, which runs from (0, 0) to (4, 0).
		AlertDialog dialog = wallProperties(plan, 2, 0);
		((EditText) dialog.findViewById(R.id.wall_height)).setText("3.2");
		((Spinner) dialog.findViewById(R.id.wall_types_spinner)).setSelection(WallLocation.iGypsum);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlanDriver.idle();
		WallLocation wall = plan.view.m_walls.get(0);
		assertEquals(3.2f, wall.getHeight(), 1e-4);
		assertEquals(WallLocation.iGypsum, wall.getMaterial());

		dialog = wallProperties(plan, 2, 0);
		((EditText) dialog.findViewById(R.id.wall_height)).setText("high");
		((EditText) dialog.findViewById(R.id.wall_thickness)).setText("0.3");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlanDriver.idle();
		// A height that is not a number shows a toast, keeps 3.2, and the thickness typed in the
		// same dialog is not applied either, so it stays 0.1.
		assertEquals("Invalid height value: high", ShadowToast.getTextOfLatestToast());
		assertEquals(3.2f, wall.getHeight(), 1e-4);
		assertEquals(0.1f, wall.getThickness(), 1e-4);
	}

	@Test
	public void numbersShownUnderACommaLocaleReadBack()
	{
		Locale locale = Locale.getDefault();
		// Under the German locale numbers are shown with a decimal comma; finally restores the old
		// default for later tests.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			PlanDriver plan = room();
			plan.click(R.id.paint_button);
			WallLocation wall = plan.view.m_walls.get(0);
			// Confirming the dialog as shown must not raise an Invalid toast, so the shown numbers
			// parse back.
			wallProperties(plan, 2, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			PlanDriver.idle();
			assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Invalid"));

			plan.click(R.id.door_btn);
			plan.tap(1, 0);
			// Retyping the door position exactly as shown must leave the door at 1 m.
			plan.type(R.id.length_edit, ((TextView) plan.activity.findViewById(R.id.length_edit)).getText().toString());
			assertEquals(1, wall.getDoor().get(0).x, 1e-3);

			// DimensionDlg is confirmed once with 1.5 and once with an empty length; with no
			// assert here, neither press may throw.
			DimensionDlg typed = new DimensionDlg(plan.view);
			typed.setLength(1.5f);
			typed.setAngle(0);
			typed.show();
			typed.dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			typed.editLength.setText("");
			typed.show();
			typed.dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void doorsAreAddedMovedAndDeleted()
	{
		PlanDriver plan = room();
		plan.click(R.id.paint_button);
		plan.click(R.id.door_btn);
		// In door mode a tap on wall 0 at x = 1 adds one door; typing 2.5 moves it there, and a
		// tap on its new place removes it.
		plan.tap(1, 0);
		WallLocation wall = plan.view.m_walls.get(0);
		assertEquals(1, wall.getDoor().size());
		plan.type(R.id.length_edit, "2.5");
		assertEquals(2.5f, wall.getDoor().get(0).x, 1e-3);
		plan.tap(2.5f, 0);
		assertEquals(0, wall.getDoor().size());
	}

	@Test
	public void furnitureIsPlacedSelectedTurnedMovedAndDeleted()
	{
		PlanDriver plan = room();
		plan.click(R.id.paint_button);
		// Category 0's first object is picked, and the toast asks for it to be placed in the plan.
		Dialog grid = plan.objectGrid(0);
		android.widget.GridView objects = (android.widget.GridView) grid.findViewById(R.id.extern_objects_gridview);
		objects.performItemClick(objects.getAdapter().getView(0, null, objects), 0, 0);
		grid.dismiss();
		awaitToast(plan.activity.getString(R.string.placeYourObjectInPlan));

		plan.tap(2, 2);
		ContainerExternObjects furniture = ContainerExternObjects.getInstance();
		assertEquals(1, furniture.size());
		ExternObject chair = furniture.get(0);
		// Plan y maps to negative z: a tap at (2, 2) places the object at x 2, z -2.
		assertEquals(2, chair.position().x, 1e-3);
		assertEquals(-2, chair.position().z, 1e-3);

		// onDoubleTap takes view pixels, so the plan point is converted first.
		float[] tap = {plan.view.modelToView(new android.graphics.PointF(2, 2)).x,
				plan.view.modelToView(new android.graphics.PointF(2, 2)).y};
		assertTrue(plan.view.onDoubleTap(tap));
		float before = chair.rotation().y;
		// After the double tap, a drag from the object must change its rotation about y.
		plan.drag(2, 2, 3, 2);
		assertNotEquals(before, chair.rotation().y, 1e-3);

		plan.click(R.id.delete_btn);
		assertEquals(0, furniture.size());
	}

	static Dialog awaitDialog(int viewId)
	{
		// A one-element array lets the lambda keep the dialog it checked; the wait lasts until the
		// latest dialog is showing and contains viewId, for up to 400 rounds of 25 ms.
		final Dialog[] shown = new Dialog[1];
		PlanDriver.await(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing()
				&& shown[0].findViewById(viewId) != null);
		return shown[0];
	}

	static void awaitToast(String text)
	{
		PlanDriver.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void summaryListsAreaWallsAndDoors()
	{
		PlanDriver plan = room();
		plan.click(R.id.paint_button);
		plan.click(R.id.door_btn);
		plan.tap(1, 0);
		plan.updateRoom();
		Activity summary = Robolectric.buildActivity(ViewSummaryInformation.class).setup().get();
		ListView rows = (ListView) summary.findViewById(R.id.listview);
		// Rows are joined as description=amount; so one string check covers them all: total area
		// 20.00 first, four walls, and a row with amount 1 for the door.
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < rows.getAdapter().getCount(); ++i)
		{
			View row = rows.getAdapter().getView(i, null, rows);
			text.append(((TextView) row.findViewById(R.id.description)).getText()).append('=')
					.append(((TextView) row.findViewById(R.id.amount)).getText()).append(';');
		}
		assertTrue(text.toString(), text.toString().startsWith(summary.getString(R.string.totalArea) + "=" + String.format("%.2f", 20f)));
		assertTrue(text.toString(), text.toString().contains("Walls=4;"));
		assertTrue(text.toString(), text.toString().contains("=1;"));
	}

	@Test
	public void settingsChangeUnitsAndTheNewWalls()
	{
		PlanDriver plan = new PlanDriver();
		shadowOf(plan.activity).clickMenuItem(R.id.more);
		ListView more = ShadowAlertDialog.getLatestAlertDialog().getListView();
		more.performItemClick(more.getAdapter().getView(Items.SETTINGS, null, more), Items.SETTINGS, Items.SETTINGS);
		Intent intent = shadowOf(plan.activity).getNextStartedActivityForResult().intent;
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		Preference height = settings.findPreference("height");
		ListPreference units = (ListPreference) settings.findPreference("units");
		// The change listener must accept feet; setValue stores it, after which the height title
		// uses the feet wording.
		assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, "feet"));
		units.setValue("feet");
		assertEquals(settings.getString(R.string.wall_height_feet), height.getTitle().toString());
		height.getOnPreferenceChangeListener().onPreferenceChange(height, "10");
		settings.finish();
		// Once the settings result is delivered, even as cancelled, the plan editor's scale text
		// must end in (ft).
		shadowOf(plan.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);

		assertTrue(((TextView) plan.activity.findViewById(R.id.scale_txt)).getText().toString().endsWith("(ft)"));
		plan.click(R.id.paint_button);
		plan.tap(0, 0);
		assertEquals("(ft)", ((TextView) plan.activity.findViewById(R.id.length_units)).getText().toString());
		plan.type(R.id.length_edit, "10");
		plan.click(R.id.btn_done);
		WallLocation wall = plan.view.m_walls.get(0);
		// 10 ft is 3.048 m: both the typed length and the new wall's height, set to 10 in feet
		// above, are stored in metres.
		assertEquals(3.048f, length(wall), 1e-3);
		assertEquals(3.048f, wall.getHeight(), 1e-3);
	}
}
