/*
 * Opens each layout-backed activity the way the app starts it, then asserts that the view ids or
 * preference keys its code looks up are present. open builds an activity from an explicit intent
 * through Robolectric's full setup. has reports each missing id by screen name and resource name.
 * CanvasActivity is opened only after a room exists with wall 0 and plane 0 selected.
 */
package com.prisalor.myroom.pro;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.prisalor.myroom.pro.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.pro.Viewer3D.GLInteriorActivity;

/** Each layout-backed screen opens as the app opens it and holds the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	@Before
	public void mountStorage()
	{
		// Every test starts with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static <T extends Activity> T open(Class<T> c, Intent intent)
	{
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> c)
	{
		// The explicit intent names the activity itself, as a start from inside the app would.
		return open(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	static void has(Activity a, int... ids)
	{
		for(int id : ids)
		{
			View v = a.findViewById(id);
			// A failure names the screen and the missing id, for example "PlanActivity lacks
			// undo_btn".
			assertNotNull(a.getClass().getSimpleName() + " lacks " + a.getResources().getResourceEntryName(id), v);
		}
	}

	@Test
	public void everyScreenOpensWithItsViews()
	{
		PlanActivity plan = open(PlanActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class).putExtra("new", true));
		has(plan, R.id.plan_room_view, R.id.paint_button, R.id.undo_btn, R.id.dimension_view_layout,
				R.id.length_edit, R.id.btn_done, R.id.status_bar, R.id.exterior_view_btn, R.id.scale_txt);

		GLExteriorActivity exterior = open(GLExteriorActivity.class);
		has(exterior, R.id.screenShot, R.id.interior_view_btn, R.id.blue_print_view_btn);
		has(open(GLInteriorActivity.class), R.id.screenShot, R.id.exterior_view_btn);

		MyApplication app = MyApplication.getInstance();
		// The canvas works on a selected plane, so a room is created and wall 0, plane 0 are
		// selected before it opens.
		app.InitEmptyRoom(exterior);
		app.setSelectedWallIndex(0);
		app.setSelectedPlaneIndex(0);
		has(open(CanvasActivity.class), R.id.canvas_view, R.id.pick_color_btn, R.id.textureGalleryBtn,
				R.id.tile_btn, R.id.blur_btn, R.id.done_button);

		has(open(LoadProjectActivity.class), R.id.tab1, R.id.tab2, R.id.listView, R.id.btnOK, R.id.btnDelete);
		has(open(TemplatesGallery.class), R.id.templatesListView, R.id.btnOK);
		has(open(ViewSummaryInformation.class), R.id.listview);
		has(open(ShowHelp.class), R.id.webviewHelp);
		has(open(ShareActivity.class), R.id.txtEmail, R.id.btnOK);
		Settings settings = open(Settings.class);
		for(String key : new String[] {"height", "thickness", "door_width", "door_height", "units"})
			assertNotNull(key, settings.findPreference(key));
		// SaveDataDlg puts its field in an alert dialog instead of its own layout, so the field is
		// looked up on that dialog.
		open(SaveDataDlg.class);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.project_name_edit));
	}
}
