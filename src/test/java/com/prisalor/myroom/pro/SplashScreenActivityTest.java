/*
 * Starts the app through SplashScreenActivity and checks what it shows. With the licence check
 * refused, it shows a dialog with buy and quit buttons. Past the check, it asks whether to open
 * the sample or the last project. These dialogs appear after background work, so the helpers idle
 * the main looper and poll until the wanted dialog shows, and the first test prints the dialog's
 * texts before asserting them.
 */
package com.prisalor.myroom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the launcher runs the licence check, and the licence server's stand-in refuses.
 * Run alone, this test is the program's start: it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest
{
	/** Idles the main looper until a dialog other than a progress dialog shows. */
	static AlertDialog awaitDialog() throws InterruptedException
	{
		// 200 rounds of idling plus a 25 ms sleep wait about five seconds before returning null.
		for(int i = 0; i < 200; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// A progress dialog may be the latest one while waiting, so it is passed over.
			if(d != null && d.isShowing() && !(d instanceof ProgressDialog))
				return d;
			Thread.sleep(25);
		}
		return null;
	}

	@Test
	public void launcherShowsTheLicenceRefusalAndQuitFinishes() throws Exception
	{
		// A launcher intent starts the splash the way the home screen would.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<SplashScreenActivity> controller =
				Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
		SplashScreenActivity activity = controller.get();

		AlertDialog dialog = awaitDialog();
		assertNotNull("the licence answer shows a dialog", dialog);
		ShadowAlertDialog shadow = shadowOf(dialog);
		String title = shadow.getTitle().toString();
		String message = shadow.getMessage().toString();
		String buy = dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
		String quit = dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString();
		System.out.println("Screen: " + activity.getString(R.string.app_name));
		System.out.println("Dialog title:   " + title);
		System.out.println("Dialog message: " + message);
		System.out.println("Buttons:        [" + buy + "] [" + quit + "]");

		// Each shown string must equal the app's unlicensed title, body and button texts.
		assertEquals(activity.getString(R.string.unlicensed_dialog_title), title);
		assertEquals(activity.getString(R.string.unlicensed_dialog_body), message);
		assertEquals(activity.getString(R.string.buy_button), buy);
		assertEquals(activity.getString(R.string.quit_button), quit);

		// Quit, followed by an idle for the work it posts, must finish the splash.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** The dialog whose message is the given string, once it shows. */
	static AlertDialog awaitMessage(String message)
	{
		// A one-element array holds the match because the lambda cannot assign to a local
		// variable.
		final AlertDialog[] found = new AlertDialog[1];
		PlanDriver.await(() -> {
			// Every shown dialog is scanned on each poll, and the last showing alert with the
			// message wins.
			for(android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
				if(d instanceof AlertDialog && d.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/** Past the licence check (which refuses here), the start asks what to open. */
	@Test
	public void behindTheLicenceTheStartOffersTheSampleOrTheLastProject()
	{
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		MyApplication app = MyApplication.getInstance();
		// LoadingThread is called directly to take the start past the refused licence.
		splash.LoadingThread();
		AlertDialog ask = awaitMessage(splash.getString(R.string.Do_You_Want_To_Load_Sample));
		// Accepting the sample must finish the splash and open the exterior view with four walls.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlanDriver.await(splash::isFinishing);
		assertEquals(com.prisalor.myroom.pro.Viewer3D.GLExteriorActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals(4, app.getNumWalls());

		splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		splash.LoadingThread();
		// On the second start, the test waits for the last-project question instead.
		ask = awaitMessage(splash.getString(R.string.Do_You_Want_To_Load_Last_Project));
		// Declining must show a further dialog that holds btn2.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		PlanDriver.idle();
		assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn2));
	}
}
