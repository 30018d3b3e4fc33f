/*
 * Exercises the project lifecycle through the app's own activities under Robolectric: a plan is
 * drawn with PlanDriver and a menu item starts the next screen. Each started intent is then built
 * into its activity by hand, because Robolectric records a start rather than performing it.
 * Results show up in the MyApplication singleton, whose model, project name and camera the asserts
 * read. The app field is set only by room() or by a test itself, and project() reads it, so a test
 * must set it before it checks for files.
 */
package com.prisalor.myroom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.prisalor.myroom.pro.Viewer3D.GLExteriorActivity;

/** Saving, loading, the sample, templates, help, tips and leaving, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest
{
	MyApplication app;

	@Before
	public void setUp()
	{
		// Runs before every test, so each one starts from PlanDriver's offline setup.
		PlanDriver.offline();
	}

	PlanDriver room()
	{
		PlanDriver plan = PlanDriver.room();
		// The singleton is read after the room exists and kept for project() and the asserts.
		app = MyApplication.getInstance();
		return plan;
	}

	static AlertDialog latestAlert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Menu save_project, a name typed into SaveDataDlg, OK; returns the dialog's activity. */
	static SaveDataDlg save(Activity from, String name)
	{
		// The menu item starts SaveDataDlg for a result, and its intent is used to build the
		// dialog activity so that it sees the same extras.
		shadowOf(from).clickMenuItem(R.id.save_project);
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		SaveDataDlg dlg = Robolectric.buildActivity(SaveDataDlg.class, intent).setup().get();
		// SaveDataDlg shows its name field in an alert dialog, so the latest alert is the one to
		// fill in.
		AlertDialog alert = latestAlert();
		((EditText) alert.findViewById(R.id.project_name_edit)).setText(name);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the save's posted work run before the caller checks the outcome.
		PlanDriver.idle();
		return dlg;
	}

	File project(String name)
	{
		// Projects are stored as <MyRoomDir>/<name>/data/MyRoomData.dat, so "Flat A" maps to the
		// folder "Flat A".
		return new File(app.MyRoomDir(RuntimeEnvironment.getApplication()), name + "/data/MyRoomData.dat");
	}

	@Test
	public void saveWritesTheProjectAndAnEmptyNameSavesNothing()
	{
		PlanDriver plan = room();
		// The spaces and newline around the name are dropped, so the file must appear under "Flat
		// A".
		SaveDataDlg dlg = save(plan.activity, "  Flat A \n");
		PlanDriver.await(dlg::isFinishing);
		assertTrue(project("Flat A").exists());
		// The name is read back through getLastProjectName before the field is compared.
		app.getLastProjectName(plan.activity);
		assertEquals("Flat A", app.g_projectName);

		// A blank name shows the enter-name toast, leaves the dialog open and writes no file.
		dlg = save(plan.activity, " ");
		assertEquals(plan.activity.getString(R.string.enter_name_of_project), ShadowToast.getTextOfLatestToast());
		assertFalse(dlg.isFinishing());
		assertFalse(project("").exists());
	}

	@Test
	public void aSavedProjectLoadsBackAndIsDeleted()
	{
		PlanDriver plan = room();
		plan.click(R.id.paint_button);
		plan.click(R.id.door_btn);
		// One door at (2,0) and the camera set below give the save something to round-trip.
		plan.tap(2, 0);
		plan.updateRoom();
		app.putCamera(new float[] {1, 1.5f, 2}, new float[] {0, 0, -1}, 10, 20);
		PlanDriver.await(save(plan.activity, "Flat B")::isFinishing);
		// Clearing the model first proves that the walls checked later come from the file.
		app.ClearModel(plan.activity);
		assertEquals(0, app.getNumWalls());

		shadowOf(plan.activity).clickMenuItem(R.id.load_project);
		Intent intent = shadowOf(plan.activity).getNextStartedActivityForResult().intent;
		LoadProjectActivity load = Robolectric.buildActivity(LoadProjectActivity.class, intent).setup().get();
		ListView list = (ListView) load.findViewById(R.id.listView);
		// The row is looked up by name, since other saved projects can share the list.
		int row = app.getLocalProjectNames(load).indexOf("Flat B");
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		load.findViewById(R.id.btnOK).performClick();
		PlanDriver.await(load::isFinishing);
		assertEquals(4, app.getNumWalls());
		// The doors are summed over all four walls, so the check does not depend on which wall the
		// loaded door lands on.
		assertEquals(1, app.getWallLocationAt(0).getDoor().size() + app.getWallLocationAt(1).getDoor().size()
				+ app.getWallLocationAt(2).getDoor().size() + app.getWallLocationAt(3).getDoor().size());
		float[] pos = new float[3], dir = new float[3], rot = new float[2];
		app.getCamera(pos, dir, rot);
		// pos[2] and rot[1] must equal the values passed to putCamera: 2 and 20.
		assertEquals(2, pos[2], 1e-6);
		assertEquals(20, rot[1], 1e-6);

		load = Robolectric.buildActivity(LoadProjectActivity.class, intent).setup().get();
		list = (ListView) load.findViewById(R.id.listView);
		// With no row chosen, Delete must leave the list as long as the stored project names.
		load.findViewById(R.id.btnDelete).performClick();
		assertEquals("with nothing chosen the list stays", app.getLocalProjectNames(load).size(), list.getAdapter().getCount());
		row = app.getLocalProjectNames(load).indexOf("Flat B");
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		load.findViewById(R.id.btnDelete).performClick();
		assertFalse(project("Flat B").exists());
		assertEquals(-1, app.getLocalProjectNames(load).indexOf("Flat B"));
	}

	@Test
	public void loadingAFolderWithoutAProjectFails()
	{
		PlanDriver plan = room();
		// A data folder with no project file inside must make loadData return false.
		new File(app.MyRoomDir(plan.activity), "Empty/data").mkdirs();
		app.g_projectName = "Empty";
		assertFalse(app.loadData(plan.activity));
	}

	@Test
	public void theSampleOpensInTheExteriorView()
	{
		PlanDriver plan = new PlanDriver();
		app = MyApplication.getInstance();
		shadowOf(plan.activity).clickMenuItem(R.id.more);
		ListView more = latestAlert().getListView();
		// The more menu's list is clicked at Items.SAMPLE_PROJECT, which starts LoadSampleProject;
		// that activity is built here from the recorded intent.
		more.performItemClick(more.getAdapter().getView(Items.SAMPLE_PROJECT, null, more), Items.SAMPLE_PROJECT, Items.SAMPLE_PROJECT);
		Intent intent = shadowOf(plan.activity).getNextStartedActivity();
		LoadSampleProject loading = Robolectric.buildActivity(LoadSampleProject.class, intent).setup().get();
		PlanDriver.await(loading::isFinishing);
		// Once loading finishes, it hands over to the exterior 3D view with the sample's four
		// walls and one external object.
		assertEquals(GLExteriorActivity.class.getName(),
				shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Sample", app.g_projectName);
		assertEquals(4, app.getNumWalls());
		assertEquals(1, ContainerExternObjects.getInstance().size());
	}

	@Test
	public void aTemplateOpensItsWallsInThePlan()
	{
		PlanDriver plan = new PlanDriver();
		app = MyApplication.getInstance();
		shadowOf(plan.activity).clickMenuItem(R.id.more);
		ListView more = latestAlert().getListView();
		more.performItemClick(more.getAdapter().getView(Items.TEMPLATES, null, more), Items.TEMPLATES, Items.TEMPLATES);
		TemplatesGallery gallery = Robolectric.buildActivity(TemplatesGallery.class,
				shadowOf(plan.activity).getNextStartedActivity()).setup().get();
		ListView templates = (ListView) gallery.findViewById(R.id.templatesListView);
		// Row 1's radio button chooses the second template, and OK loads its five walls into the
		// model before the plan opens.
		templates.getAdapter().getView(1, null, templates).findViewById(R.id.radioBtn).performClick();
		gallery.findViewById(R.id.btnOK).performClick();
		assertEquals(5, app.getNumWalls());
		Intent next = shadowOf(gallery).getNextStartedActivity();
		PlanActivity opened = Robolectric.buildActivity(PlanActivity.class, next).setup().get();
		// The plan built from the gallery's intent must show the same five walls.
		assertEquals(5, ((PlanView) opened.findViewById(R.id.plan_room_view)).m_walls.size());
	}

	@Test
	public void aTemplateIsSavedAndTheModelKeepsItsTextures()
	{
		PlanDriver plan = new PlanDriver();
		app = MyApplication.getInstance();
		// An empty room gives the template something to save.
		app.InitEmptyRoom(plan.activity);
		SaveTemplate save = Robolectric.buildActivity(SaveTemplate.class).setup().get();
		((EditText) save.findViewById(R.id.templateName)).setText("Mine");
		save.findViewById(R.id.templateNameBtn).performClick();
		assertTrue(save.isFinishing());
		// The template file must exist and have content, and saving must leave the model's texture
		// in place.
		assertTrue(new File(app.getRootDir(save), "Templates/Mine").length() > 0);
		assertNotNull(app.getWallLocationAt(0).getPlanes()[WallLocation.iLeftPlane].getTextureContent());
	}

	@Test
	public void helpAndTipsPagesLoadAndTipsCanBeTurnedOff()
	{
		ShowHelp help = Robolectric.buildActivity(ShowHelp.class).setup().get();
		String url = shadowOf((WebView) help.findViewById(R.id.webviewHelp)).getLastLoadedUrl();
		assertEquals("file:///android_asset/raw/help.htm", url);
		assertTrue(Utils.AssetsFileExists(help, "raw/help.htm"));

		PlanDriver plan = new PlanDriver();
		// A new plan screen first shows its tips dialog, which loads the plan tips page.
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips instanceof TipsDlg);
		String tipsUrl = shadowOf((WebView) tips.findViewById(R.id.tips_view)).getLastLoadedUrl();
		assertEquals("file:///android_asset/raw/plan_tips.htm", tipsUrl);
		// Every screen with tips must have its page in the assets.
		for(String page : new String[] {"plan", "texture", "exterior", "interior"})
			assertTrue(page, Utils.AssetsFileExists(help, "raw/" + page + "_tips.htm"));
		((CheckBox) tips.findViewById(R.id.dontShowAgainBtn)).setChecked(true);
		// Ticking the box writes the preference at once, before the dialog is dismissed.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(plan.activity).getBoolean("ShowPlanActivityTips", true));
		tips.dismiss();
		Robolectric.buildActivity(PlanActivity.class).setup();
		// A second plan screen then shows no new dialog: the latest one is still the dismissed
		// tips.
		assertTrue(ShadowDialog.getLatestDialog() == tips);
	}

	@Test
	public void backAsksToSaveAndNoCloses()
	{
		PlanDriver plan = room();
		// Back does not close the plan directly; it starts SaveDataDlg with EXIT set.
		plan.activity.onBackPressed();
		Intent intent = shadowOf(plan.activity).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra("EXIT", false));
		SaveDataDlg dlg = Robolectric.buildActivity(SaveDataDlg.class, intent).setup().get();
		AlertDialog ask = latestAlert();
		assertEquals(dlg.getString(R.string.SaveProjectBeforeExiting), shadowOf(ask).getMessage().toString());
		// Declining the save finishes the dialog with RESULT_OK, and passing that result back to
		// the plan makes the plan finish.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(dlg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		shadowOf(plan.activity).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(plan.activity.isFinishing());
	}
}
