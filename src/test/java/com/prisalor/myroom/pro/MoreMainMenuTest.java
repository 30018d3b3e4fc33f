/*
 * Checks that four rows of the plan editor's More dialog each start the expected activity,
 * building a new empty PlanActivity for every row so each check reads only the intent its own row
 * started.
 */
package com.prisalor.myroom.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreMainMenuTest
{
	/**
	 * The new extra opens the editor on an empty plan.
	 */
	static PlanActivity newPlan()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class).putExtra("new", true);
		return Robolectric.buildActivity(PlanActivity.class, intent).setup().get();
	}

	private static String startedByRow(int row)
	{
		PlanActivity plan = newPlan();
		shadowOf(plan).clickMenuItem(R.id.more);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog more = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView rows = more.getListView();
		// The dialog must list exactly Items.num rows, so that the Items constants used below are
		// valid row positions.
		assertEquals(Items.num, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the class name of the component the clicked row started.
		Intent started = shadowOf(plan).getNextStartedActivity();
		return started.getComponent().getClassName();
	}

	@Test
	public void rowsOpenSettingsTemplatesSummaryAndHelp()
	{
		assertEquals(Settings.class.getName(), startedByRow(Items.SETTINGS));
		assertEquals(TemplatesGallery.class.getName(), startedByRow(Items.TEMPLATES));
		assertEquals(ViewSummaryInformation.class.getName(), startedByRow(Items.DETAILS));
		assertEquals(ShowHelp.class.getName(), startedByRow(Items.HELP));
	}
}
