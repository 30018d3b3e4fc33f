package com.prisalor.myroom.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives PlanActivity as a user does: touches in plan metres, clicks on its real views. */
public class PlanDriver
{
	final PlanActivity activity;
	final PlanView view;
	/**
	 * Event times start here and only grow, so every gesture is later than the one before.
	 */
	private long m_time = 10000;

	PlanDriver()
	{
		// Storage must show as mounted before the activity is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class).putExtra("new", true);
		activity = Robolectric.buildActivity(PlanActivity.class, intent).setup().get();
		view = (PlanView) activity.findViewById(R.id.plan_room_view);
	}

	/**
	 * No server in these jobs: requests fail at once on a closed loopback port. No furniture is
	 * left from an earlier test.
	 */
	public static void offline()
	{
		MyApplication.myURL = "http://127.0.0.1:9/api.php";
		ContainerExternObjects.getInstance().clear();
	}

	/** Loads the shipped sample (a 4 x 5 m room with a door and a chair) as the app does. */
	public static MyApplication loadSample()
	{
		offline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		MyApplication app = MyApplication.getInstance();
		// A sample that fails to load stops the test here, not at some later assert.
		if(!app.loadSample(host))
			throw new AssertionError("sample not loaded");
		return app;
	}

	/** The 3D object button, then a category: the dialog of its objects once it shows. */
	android.app.Dialog objectGrid(int category)
	{
		click(R.id.obj3dBtn);
		android.widget.ListView categories = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
		categories.performItemClick(categories.getAdapter().getView(category, null, categories), category, category);
		return PlanJobsTest.awaitDialog(R.id.extern_objects_gridview);
	}

	/** A new plan with a closed 4 x 5 m room drawn in it; the pencil stays on. */
	static PlanDriver room()
	{
		PlanDriver plan = new PlanDriver();
		plan.click(R.id.paint_button);
		plan.drawOutline(0, 0, 4, 0, 4, 5, 0, 5);
		return plan;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while worker threads finish. */
	public static void await(java.util.function.BooleanSupplier condition)
	{
		// The loop polls up to 400 times at 25 ms each, about 10 s, idling the main looper so that
		// results posted from workers are delivered.
		for(int i = 0; i < 400 && !condition.getAsBoolean(); ++i)
		{
			idle();
			try
			{
				Thread.sleep(25);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		// The condition is checked again after the loop, so a result that arrives during the last
		// idle still counts.
		if(!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	void click(int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	private void send(int action, float x, float y, long down)
	{
		// Points are given in plan metres and converted to view pixels, so tests keep working at
		// any zoom or pan.
		PointF p = view.modelToView(new PointF(x, y));
		MotionEvent e = MotionEvent.obtain(down, m_time, action, p.x, p.y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		m_time += 50;
	}

	/** Presses at one point of the plan and releases at another, in plan metres. */
	void drag(float x1, float y1, float x2, float y2)
	{
		// Each gesture starts a second after the previous event, keeping successive taps apart in
		// time.
		m_time += 1000;
		long down = m_time;
		send(MotionEvent.ACTION_DOWN, x1, y1, down);
		// The move to the end point comes before the release, so a drag ends where it is released;
		// for a tap the two points are the same.
		send(MotionEvent.ACTION_MOVE, x2, y2, down);
		send(MotionEvent.ACTION_UP, x2, y2, down);
		idle();
	}

	void tap(float x, float y)
	{
		drag(x, y, x, y);
	}

	/**
	 * With the pencil on, draws the closed outline through the given corners: a tap sets the
	 * first corner, each press and release at the next corner draws a wall to it.
	 */
	void drawOutline(float... xy)
	{
		for(int i = 0; i < xy.length; i += 2)
			tap(xy[i], xy[i + 1]);
		// Tapping the first corner again closes the outline: four corners take five taps and make
		// four walls.
		tap(xy[0], xy[1]);
	}

	void type(int id, String text)
	{
		EditText edit = (EditText) activity.findViewById(id);
		edit.setText(text);
		// The typed value takes effect only on the editor's Done action.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	/** Brings the plan's edits into the app's model, as any menu use does. */
	void updateRoom()
	{
		view.UpdateRoom();
	}
}
