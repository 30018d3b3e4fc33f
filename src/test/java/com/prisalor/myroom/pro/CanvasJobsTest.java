/*
 * Robolectric tests that load the sample project, open CanvasActivity on wall 1, plane 0, and
 * drive it by clicking its real buttons, choosing from its dialogs and dispatching touch events.
 * The asserts read the CanvasView's item list and selected item, the finger painter's drawn
 * strokes, and what done writes into the model and the archive directory. Each test gets a fresh
 * activity from openCanvasOnAWall. click and touch idle the main looper after every action so that
 * posted work has run before the asserts. click also draws a frame, because items load their
 * images while drawn. The nested MediaProvider answers the gallery's media query with one file
 * path.
 */
package com.prisalor.myroom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Painting and texturing a wall in CanvasActivity, opened for a wall as the 3D view opens it. */
@RunWith(RobolectricTestRunner.class)
public class CanvasJobsTest
{
	/**
	 * All three are set afresh by openCanvasOnAWall before each test; view is the activity's
	 * CanvasView, whose mCanvasItems and mSelItem the asserts read directly.
	 */
	MyApplication app;
	CanvasActivity canvas;
	CanvasView view;

	@Before
	public void openCanvasOnAWall()
	{
		// loadSample also points the server URL at a closed loopback port and clears any
		// furniture, so every test opens the canvas on the same sample with no network.
		app = PlanDriver.loadSample();
		app.g_projectName = "Painted";
		// Wall 1, plane 0 is where done stores this canvas: the tests read that plane's canvas and
		// texture content and expect the file TextureContent_1_0.jpg.
		app.setSelectedWallIndex(1);
		app.setSelectedPlaneIndex(0);
		// setup() runs create, start and resume, so the views exist for findViewById; nothing has
		// been drawn yet, which is why click and the tests draw frames themselves.
		canvas = Robolectric.buildActivity(CanvasActivity.class).setup().get();
		view = (CanvasView) canvas.findViewById(R.id.canvas_view);
	}

	/**
	 * Clicks a view, runs everything queued on the main looper, then draws one frame so a newly
	 * added item has loaded its image before the test inspects it.
	 */
	void click(int id)
	{
		canvas.findViewById(id).performClick();
		PlanDriver.idle();
		frame();
	}

	/** Draws the canvas as the next frame would; items load their images there. */
	void frame()
	{
		// The offscreen bitmap matches the view's size, so this needs the view laid out;
		// createBitmap throws on a zero width or height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The texture button, then a category: its grid of textures. */
	GridView texturesOf(int category)
	{
		click(R.id.textureGalleryBtn);
		ListView categories = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The category row is clicked through a view from the list's own adapter, with the index
		// passed as both position and id.
		categories.performItemClick(categories.getAdapter().getView(category, null, categories), category, category);
		// The textures grid can appear only after work on other threads, so awaitDialog polls
		// until a showing dialog holds it.
		return (GridView) PlanJobsTest.awaitDialog(R.id.textures_gridview).findViewById(R.id.textures_gridview);
	}

	@Test
	public void aTextureFromTheGalleryIsAddedAndTheToolsActOnIt()
	{
		// In category 2, position 4 is captioned red bricks; clicking it adds exactly one item,
		// which becomes the selection.
		GridView textures = texturesOf(2);
		assertEquals(canvas.getString(R.string.red_bricks),
				((TextView) textures.getAdapter().getView(4, null, textures).findViewById(R.id.texGridText)).getText().toString());
		textures.performItemClick(textures.getAdapter().getView(4, null, textures), 4, 4);
		PlanDriver.idle();
		frame();
		assertEquals(1, view.mCanvasItems.size());
		CanvasItem bricks = view.mSelItem;
		assertNotNull(bricks);

		// A selected image item shows the image tool panel; each tool button below acts on that
		// selected item.
		assertEquals(View.VISIBLE, canvas.findViewById(R.id.canvas_image_tool_panel).getVisibility());
		click(R.id.tile_btn);
		assertTrue(bricks.m_tile);
		click(R.id.blur_btn);
		assertTrue(bricks.m_isBlur);
		// Rotate swaps the item's size: a 200 by 100 item becomes 100 by 200, checked to within
		// 0.001.
		float w = bricks.mWidth, h = bricks.mHeight;
		click(R.id.rotateImageBtn);
		assertEquals(w, bricks.mHeight, 1e-3);
		assertEquals(h, bricks.mWidth, 1e-3);
		click(R.id.stretch_btn);
		// Delete empties the list and undo brings the one item back.
		click(R.id.deleteImageBtn);
		assertEquals(0, view.mCanvasItems.size());
		click(R.id.undo_btn);
		assertEquals(1, view.mCanvasItems.size());
		// Twelve zoom-outs in a row; mZoom is read by reflection and must stay above zero.
		for(int i = 0; i < 12; ++i)
			view.ZoomOut();
		assertTrue("zooming out keeps the canvas shown", (float) ReflectionHelpers.getField(view, "mZoom") > 0);
	}

	@Test
	public void aLoweredItemStaysSelectedAndDoneKeepsTheItemsForTheNextVisit()
	{
		// Two textures are added one after the other, so the second (position 3) is on top and
		// selected.
		GridView textures = texturesOf(2);
		textures.performItemClick(textures.getAdapter().getView(4, null, textures), 4, 4);
		textures = texturesOf(2);
		textures.performItemClick(textures.getAdapter().getView(3, null, textures), 3, 3);
		PlanDriver.idle();
		frame();
		CanvasItem top = view.mSelItem;
		// Lowering the top item moves it to index 0 of mCanvasItems, and the selection must stay
		// on that same object.
		click(R.id.downImageBtn);
		assertSame(top, view.mSelItem);
		assertSame(top, view.mCanvasItems.get(0));

		// Done stores the items in the wall plane's canvas content, and each stored item must
		// still hold its bitmap.
		click(R.id.done_button);
		for(CanvasItem item : app.getWallLocationAt(1).getPlanes()[0].getCanvasContent().getCanvasItems())
			assertNotNull("the stored items keep their images", item.mBitmap);
		// A second CanvasActivity on the same wall shows the two stored items.
		ActivityController<CanvasActivity> again = Robolectric.buildActivity(CanvasActivity.class).setup();
		assertEquals(2, ((CanvasView) again.get().findViewById(R.id.canvas_view)).mCanvasItems.size());
		// recreate rebuilds the activity as a screen turn does; the count must stay 2 rather than
		// the items being added a second time.
		again.recreate();
		assertEquals("a turned screen shows each item once", 2,
				((CanvasView) again.get().findViewById(R.id.canvas_view)).mCanvasItems.size());
	}

	@Test
	public void thePicturesCaptionsNameTheirPictures()
	{
		// Category 5 is checked twice: through the shown caption, and through a separate
		// TextureGalleryAdapter whose getDescId(4), after setGallery(5), gives the same string
		// resource.
		GridView pictures = texturesOf(5);
		assertEquals(canvas.getString(R.string.aivasovsky_ships),
				((TextView) pictures.getAdapter().getView(4, null, pictures).findViewById(R.id.texGridText)).getText().toString());
		TextureGalleryAdapter gallery = new TextureGalleryAdapter(canvas);
		gallery.setGallery(5);
		assertEquals(canvas.getString(R.string.aivasovsky_ships), canvas.getString(gallery.getDescId(4)));
	}

	@Test
	public void aPickedColourIsWrittenAsTheWallsTextureOnDone()
	{
		click(R.id.pick_color_btn);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the colour picker without changing anything adds one colour item to the
		// canvas.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlanDriver.idle();
		frame();
		assertEquals(1, view.mCanvasItems.size());

		click(R.id.done_button);
		// For wall 1, plane 0, done writes the texture as TextureContent_1_0.jpg in the archive
		// directory.
		File texture = new File(app.ArchiveDir(canvas), "TextureContent_1_0.jpg");
		assertTrue(texture.exists());
		Bitmap written = BitmapFactory.decodeFile(texture.getPath());
		// A bit count of 1 means a power of two: 512 has one set bit, while 500 has six.
		assertEquals(Integer.bitCount(written.getWidth()), 1);
		assertEquals(Integer.bitCount(written.getHeight()), 1);
		// The plane's texture content must point at the written file.
		assertEquals(texture.getPath(), app.getWallLocationAt(1).getPlanes()[0].getTextureContent().getBmpPath());
	}

	@Test
	public void theBrushPaintsInThePickedColourAndTheEraserClears()
	{
		click(R.id.paint_button);
		Dialog brush = ShadowDialog.getLatestDialog();
		assertTrue(brush instanceof ColorPickerDialog);
		// The colour wheel is the first child of the picker dialog's content view.
		View wheel = ((android.view.ViewGroup) brush.findViewById(android.R.id.content)).getChildAt(0);
		// After the two presses, the release at (100, 100) is expected to set the view's paint
		// colour to red and dismiss the picker.
		touch(wheel, MotionEvent.ACTION_DOWN, 190, 100);
		touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
		touch(wheel, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(Color.RED, view.getPaintColor());
		assertFalse(brush.isShowing());

		// The finger painter is read by reflection; its mCanvas is where strokes are drawn,
		// inspected through a ShadowCanvas.
		FingerPainter painter = ReflectionHelpers.getField(view, "mFingerPainter");
		touch(view, MotionEvent.ACTION_DOWN, 60, 60);
		touch(view, MotionEvent.ACTION_MOVE, 120, 60);
		touch(view, MotionEvent.ACTION_UP, 120, 60);
		ShadowCanvas strokes = shadowOf(painter.mCanvas);
		assertTrue(strokes.hasDrawnPath());
		// The last path paint recorded is the newest stroke; red with no Xfermode is a plain paint
		// stroke.
		Paint stroke = strokes.getDrawnPathPaint(strokes.getPathPaintHistoryCount() - 1);
		assertEquals(Color.RED, stroke.getColor());
		assertNull(stroke.getXfermode());

		click(R.id.eraser_button);
		touch(view, MotionEvent.ACTION_DOWN, 60, 60);
		touch(view, MotionEvent.ACTION_MOVE, 120, 60);
		touch(view, MotionEvent.ACTION_UP, 120, 60);
		// After the eraser button the same gesture's newest stroke must carry a transfer mode,
		// unlike the brush stroke.
		Paint eraser = strokes.getDrawnPathPaint(strokes.getPathPaintHistoryCount() - 1);
		assertNotNull("the eraser clears what it passes", eraser.getXfermode());
	}

	@Test
	public void galleryAndCameraHandOffAndTheirPictureIsAdded() throws Exception
	{
		click(R.id.canvas_gallery_button);
		// The gallery button starts an activity for result whose EXTRA_INTENT wraps the
		// ACTION_PICK request.
		Intent pick = shadowOf(canvas).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		File picture = new File(app.MyRoomDir(canvas), "picked.png");
		// A 32 x 16 PNG is written where the provider will report it.
		Utils.writeBitmap(Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888), picture.getPath(), null);
		// Registered under the media store authority, MediaProvider receives the activity's query
		// for the returned content URI and answers with this file's path.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		media.path = picture.getPath();
		shadowOf(canvas).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7").build()));
		assertEquals(1, view.mCanvasItems.size());

		// Starting the camera with a file:// EXTRA_OUTPUT makes the platform scan the file, which
		// Robolectric can't; the photo comes back as the camera app returns it.
		Bitmap photo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		// A data extra carries the photo bitmap itself, which becomes the second item.
		canvas.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(2, view.mCanvasItems.size());
		// Without a data extra the photo is read from the temp file named after the package, so it
		// is written there before the result arrives.
		Utils.writeBitmap(photo, app.getTempFile(canvas, canvas.getPackageName()).getPath(), null);
		canvas.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("orientation", 0));
		assertEquals("a full-size photo is read from its file", 3, view.mCanvasItems.size());
	}

	@Test
	public void newStrokesLandOnLoadedGraffiti() throws Exception
	{
		// A painter drawn once on a 50 x 40 canvas is saved into memory, using the same 1, 0 and
		// archive version that Load gets.
		FingerPainter saved = new FingerPainter();
		saved.draw(new Canvas(Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		saved.Save(canvas, out, 1, 0, app.getArcVersion());
		out.close();
		FingerPainter painter = new FingerPainter();
		painter.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		// Loading into a painter already drawn at 100 x 100 must replace its canvas with the saved
		// 50-wide one, so later strokes land on the loaded graffiti.
		painter.Load(canvas, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1, 0, app.getArcVersion());
		assertEquals(50, painter.mCanvas.getWidth());
	}

	@Test
	public void backDiscardsTheChanges()
	{
		click(R.id.pick_color_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlanDriver.idle();
		// Back after adding a colour item must leave no texture file for wall 1, plane 0.
		canvas.onBackPressed();
		assertFalse(new File(app.ArchiveDir(canvas), "TextureContent_1_0.jpg").exists());
	}

	/** The gallery's media store: every image it is asked for is the one file at path. */
	public static class MediaProvider extends android.content.ContentProvider
	{
		/**
		 * Set by the test after setupContentProvider creates the provider; every query returns it.
		 */
		String path;

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order)
		{
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(android.net.Uri uri) { return "image/png"; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Event clock shared by every touch, advanced 50 ms per event so each event is later than the
	 * last; being static, it keeps counting across tests.
	 */
	static long time = 1000;

	static void touch(View v, int action, float x, float y)
	{
		// Down time equals event time, so each event carries its own down time; the looper is
		// idled after dispatch so posted work has run.
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		time += 50;
		v.dispatchTouchEvent(e);
		e.recycle();
		PlanDriver.idle();
	}
}
