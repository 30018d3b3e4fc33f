/*
 * Runs sign-up, sharing, loading and deleting shared projects, and server furniture against a
 * local ApiServer whose data and catalogue live in temporary folders. Before each test the server
 * starts fresh, its URL is written into MyApplication.myURL, the object containers are emptied and
 * a device id is set. The app reads that id from the telephony service, so changing it lets one
 * test act as two devices. Server work runs off the main thread, so tests click a button and then
 * poll with PlanDriver.await or awaitToast for the screen or toast that reports the result.
 */
package com.prisalor.myroom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;

/** Sign-up, sharing, shared projects and server furniture against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ApiServer server;
	File catalogue;
	MyApplication app;

	@Before
	public void startServer() throws Exception
	{
		catalogue = folder.newFolder("catalogue");
		// Port 0 is passed to ApiServer, and the app is pointed at whatever url() reports.
		server = new ApiServer(0, folder.newFolder("data"), catalogue);
		MyApplication.myURL = server.url();
		// Reading the device id through TelephonyManager needs this permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		app = MyApplication.getInstance();
		// Both containers are singletons, so they are emptied here; otherwise an earlier test's
		// furniture would change counts and get(0).
		ContainerExternObjects.getInstance().clear();
		ExternObjectsData.getInstance().clear();
		device("device-1");
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** The device id the app sends: the telephony shadow's, a test's own setting. */
	static void device(String id)
	{
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// Changing this id makes the app act as a different device towards the server.
		shadowOf(tm).setDeviceId(id);
	}

	static void signUp(String device, String email)
	{
		device(device);
		// signUp must return true; the StringBuilder passed in is never read.
		assertTrue(MyApplication.getInstance().signUp(device, email, new StringBuilder()));
	}

	/** Opens the load screen on its server tab and waits for the list or the sign-up dialog. */
	static LoadProjectActivity serverTab()
	{
		LoadProjectActivity load = Robolectric.buildActivity(LoadProjectActivity.class).setup().get();
		load.findViewById(R.id.tab2).performClick();
		// Polls until tab 1 is enabled again and then until either the list has an adapter or the
		// sign-up dialog shows; while tab 1 is disabled, the poll keeps waiting.
		PlanDriver.await(() -> !load.findViewById(R.id.tab1).isEnabled() ? false
				: (((ListView) load.findViewById(R.id.listView)).getAdapter() != null || signUpDialog() != null));
		return load;
	}

	static Dialog signUpDialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog that is showing and holds the email field counts, so a dismissed or
		// unrelated dialog gives null.
		return d != null && d.isShowing() && d.findViewById(R.id.txtEmail) != null ? d : null;
	}

	@Test
	public void anUnknownDeviceSignsUpAndABadAddressGetsTheServersMessage()
	{
		serverTab();
		Dialog dialog = signUpDialog();
		assertNotNull("an unknown device is asked to sign up", dialog);
		((TextView) dialog.findViewById(R.id.txtEmail)).setText("not an address");
		dialog.findViewById(R.id.btnOK).performClick();
		// The dialog is still showing right after the click because the sign-up has not finished
		// on the main thread.
		assertTrue("the sign-up runs off the screen's thread", dialog.isShowing());
		// For a bad address, the server's message comes back as a toast.
		PlanJobsTest.awaitToast("Please enter a valid e-mail address");

		serverTab();
		dialog = signUpDialog();
		((TextView) dialog.findViewById(R.id.txtEmail)).setText("me@example.com");
		dialog.findViewById(R.id.btnOK).performClick();
		PlanJobsTest.awaitToast(RuntimeEnvironment.getApplication().getString(R.string.signUp_has_succeeded));

		// Forgetting the recorded dialogs lets signUpDialog tell whether the next tab opens a new
		// one.
		ShadowDialog.reset();
		LoadProjectActivity load = serverTab();
		assertEquals(null, signUpDialog());
		// A signed-up device with nothing shared to it sees an empty list and no sign-up dialog.
		assertEquals(0, ((ListView) load.findViewById(R.id.listView)).getAdapter().getCount());
	}

	/** Draws and names a room, and shares it from the plan's menu with the given address. */
	PlanDriver share(String project, String to)
	{
		PlanDriver plan = PlanDriver.room();
		app.g_projectName = project;
		shadowOf(plan.activity).clickMenuItem(R.id.shareModel);
		// ShareActivity is started only after the menu's background work, so the test waits until
		// the start is recorded.
		PlanDriver.await(() -> shadowOf(plan.activity).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(plan.activity).getNextStartedActivityForResult().intent;
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		((TextView) share.findViewById(R.id.txtEmail)).setText(to);
		share.findViewById(R.id.btnOK).performClick();
		assertTrue(share.isFinishing());
		// ShareActivity's result code and intent are handed back to the plan, so the plan can act
		// on the chosen address.
		shadowOf(plan.activity).receiveResult(intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		return plan;
	}

	@Test
	public void aSharedModelIsLoadedByItsRecipientAndDeleted()
	{
		// Both devices are signed up so that the sender can address the other one by email.
		signUp("device-2", "friend@example.com");
		signUp("device-1", "me@example.com");
		share("Flat C", "friend@example.com");
		PlanJobsTest.awaitToast("Model has been sent successfully");

		// From here on, the app acts as the second device, which received the share.
		device("device-2");
		// Clearing the model proves that the walls counted below came from the download.
		app.ClearModel(RuntimeEnvironment.getApplication());
		LoadProjectActivity load = serverTab();
		ListView list = (ListView) load.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.radioBtn).performClick();
		load.findViewById(R.id.btnOK).performClick();
		ReflectionHelpers.callInstanceMethod(android.app.Activity.class, load, "performPause");
		PlanDriver.await(load::isFinishing);
		assertEquals("Flat C", app.g_projectName);
		assertEquals(4, app.getNumWalls());

		load = serverTab();
		list = (ListView) load.findViewById(R.id.listView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.radioBtn).performClick();
		load.findViewById(R.id.btnDelete).performClick();
		PlanJobsTest.awaitToast("Deleting succeeded");
		// load is reassigned above, so the lambda needs this effectively final copy.
		LoadProjectActivity refreshed = load;
		// After the delete the list is refreshed, and the wait ends only once tab 2 is disabled,
		// an adapter is set and no rows remain.
		PlanDriver.await(() -> !refreshed.findViewById(R.id.tab2).isEnabled()
				&& ((ListView) refreshed.findViewById(R.id.listView)).getAdapter() != null
				&& ((ListView) refreshed.findViewById(R.id.listView)).getAdapter().getCount() == 0);
	}

	@Test
	public void anUnknownDeviceSignsUpOffTheScreensThreadWhenItShares()
	{
		PlanDriver plan = PlanDriver.room();
		app.g_projectName = "Flat E";
		shadowOf(plan.activity).clickMenuItem(R.id.shareModel);
		PlanDriver.await(() -> signUpDialog() != null);
		Dialog dialog = signUpDialog();
		((TextView) dialog.findViewById(R.id.txtEmail)).setText("me@example.com");
		dialog.findViewById(R.id.btnOK).performClick();
		// The dialog stays up after OK while the sign-up runs in the background, and ShareActivity
		// starts once the sign-up is done.
		assertTrue(dialog.isShowing());
		PlanDriver.await(() -> shadowOf(plan.activity).peekNextStartedActivityForResult() != null);
		assertEquals(ShareActivity.class.getName(),
				shadowOf(plan.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** The contacts provider: one contact and its address, in a database as on a device. */
	public static class ContactsProvider extends android.content.ContentProvider
	{
		SQLiteDatabase db;

		@Override
		public boolean onCreate()
		{
			// create(null) makes an in-memory database that lasts as long as the provider.
			db = SQLiteDatabase.create(null);
			// The two tables are named after the provider paths the app queries; contact 5 is not
			// deleted and owns the one address.
			db.execSQL("CREATE TABLE raw_contacts (contact_id INTEGER, deleted INTEGER)");
			db.execSQL("CREATE TABLE data (contact_id INTEGER, data1 TEXT)");
			db.execSQL("INSERT INTO raw_contacts VALUES (5, 0)");
			db.execSQL("INSERT INTO data VALUES (5, 'friend@example.com')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// The first path segment names the table, so a query on a .../data path reads the data
			// table; no grouping is applied.
			return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void theSignUpSuggestsTheContactsAddresses()
	{
		// The contact list is a static cache, so it is emptied here to make the app read the
		// provider again.
		MyApplication.myContactList.clear();
		// Registered under the contacts authority, this provider answers the app's contact
		// queries.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		serverTab();
		AutoCompleteTextView email = (AutoCompleteTextView) signUpDialog().findViewById(R.id.txtEmail);
		// The email field's suggestions must start with the provider's one address.
		assertEquals("friend@example.com", email.getAdapter().getItem(0));
	}

	@Test
	public void anUploadFromADeviceThatHasNotSignedUpIsReportedAsFailed()
	{
		signUp("device-1", "me@example.com");
		PlanDriver plan = new PlanDriver();
		plan.click(R.id.paint_button);
		plan.drawOutline(0, 0, 4, 0, 4, 5);
		app.g_projectName = "Flat D";
		app.SaveData(plan.activity);
		// The save was made as device-1, and the upload is then sent as device-9, which never
		// signed up.
		device("device-9");
		app.SendModel(plan.activity, "me@example.com");
		PlanJobsTest.awaitToast("Sending has failed");
	}

	/** A catalogue object with its name and icons; its zip is the caller's. */
	File catalogueObject(String id, String name) throws Exception
	{
		// Objects sit under catalogue/0/<id>, so id 42 becomes catalogue/0/42.
		File object = new File(catalogue, "0/" + id);
		object.mkdirs();
		// The scale of 0.01 is what turns the 40-unit model below into the 0.4 width asserted at
		// the end.
		Files.write(new File(object, "object.properties").toPath(), ("name=" + name + "\ndescription=A stool\nscale=0.01\n").getBytes());
		// The icons are copied from the app's resources through a path relative to the working
		// directory.
		File res = new File("src/main/res/drawable-nodpi");
		Files.copy(new File(res, "chair_icon.png").toPath(), new File(object, "smallIcon.png").toPath());
		Files.copy(new File(res, "chair.png").toPath(), new File(object, "largeIcon.png").toPath());
		// No zip is written here, so a test that adds none gets an object whose download fails.
		return object;
	}

	/** Clicks the last object of the server's furniture grid; returns its name there. */
	static String pickLastObject(PlanDriver plan)
	{
		Dialog grid = plan.objectGrid(0);
		GridView objects = (GridView) grid.findViewById(R.id.extern_objects_gridview);
		// The catalogue object just written is expected to be the grid's last item.
		int last = objects.getAdapter().getCount() - 1;
		// The cell's label is read before the click and returned for the caller to check.
		String name = ((TextView) objects.getAdapter().getView(last, null, objects).findViewById(R.id.itemText)).getText().toString();
		objects.performItemClick(objects.getAdapter().getView(last, null, objects), last, last);
		grid.dismiss();
		return name;
	}

	@Test
	public void furnitureWhoseDownloadFailsIsNotPlacedNorCounted() throws Exception
	{
		catalogueObject("43", "Broken");
		PlanDriver plan = new PlanDriver();
		pickLastObject(plan);
		PlanJobsTest.awaitToast("Parsing has faied");
		// A failed download must not be reported to the server as a use.
		assertEquals(0, server.useNotifications());
	}

	@Test
	public void furnitureFromTheServerIsDownloadedParsedAndPlaced() throws Exception
	{
		File object = catalogueObject("42", "Stool");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(object, "object.zip")));
		zip.putNextEntry(new ZipEntry("stool.obj"));
		// The x coordinates run from 0 to 40; face 1 2 3 4 uses the first four vertices, and face
		// 1 2 5 adds the vertex that is 45 up.
		zip.write(("mtllib stool.mtl\nv 0 0 0\nv 40 0 0\nv 40 0 40\nv 0 0 40\nv 0 45 0\nusemtl wood\n"
				+ "f 1 2 3 4\nf 1 2 5\n").getBytes());
		zip.putNextEntry(new ZipEntry("stool.mtl"));
		zip.write("newmtl wood\nKd 0.6 0.4 0.2\n".getBytes());
		zip.close();

		PlanDriver plan = new PlanDriver();
		assertEquals("Stool", pickLastObject(plan));
		// The place-in-plan toast marks that the download and the parse are done.
		PlanJobsTest.awaitToast(plan.activity.getString(R.string.placeYourObjectInPlan));

		assertTrue(new File(app.getDirExternObjects(plan.activity, 42), "stool.obj").exists());
		// The one successful pick must send exactly one use notification.
		assertEquals(1, server.useNotifications());
		// A tap at (2,2) places the picked stool in the plan.
		plan.tap(2, 2);
		ExternObject stool = ContainerExternObjects.getInstance().get(0);
		assertTrue(stool.remoteObject());
		// 40 units times the 0.01 scale gives a bound box 0.4 wide.
		assertEquals(0.4f, stool.boundBox().maxX - stool.boundBox().minX, 1e-4);
	}
}
