/*
 * End-to-end tests of TransferService: files are selected in the dashboard, a destination is
 * picked in the folder dialog, the queue runs, and the test checks the copied bytes and each
 * notification's result. Other tests cover cancelling from a notification and the dialog across a
 * pause and a recreation. Android never starts the service here. deliver builds the service and
 * calls onHandleIntent directly with the intent the app asked to start, taken from the shadow
 * application. waitForTransfers polls currentRunningItems until it is empty, then idles the main
 * looper. Notifications are found by ticker text (the file name) and read by inflating their
 * content view.
 */
package com.gallevo.TtCloud.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.activities.DashboardActivity;
import com.gallevo.TtCloud.activities.ImageActivityTest;
import com.gallevo.TtCloud.factories.NodeFactory;
import com.gallevo.TtCloud.factories.TransferItemFactory;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.TransferItem;
import com.gallevo.TtCloud.managers.DeviceNodeManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(TtCloudTestRunner.class)
public class TransferServiceTest {

	private Application app;

	@Before
	public void setUp() {
		Drive.start();
		// Used to read the services the app starts and the notifications it posts.
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		App.wifiPath = App.wifiRootPath;
		App.currentMount = App.DEVICE;
	}

	@Test
	public void downloadsSelectedDriveFilesIntoTheChosenPhoneFolder() throws Exception {
		File into = new File(Drive.phoneStorage("download"), "Downloads");
		into.mkdir();
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ListView drive = ImageActivityTest.browse(activity, 0, "sda1", "Photos");
		// The long press starts the selection with badge.png, and the tap then adds beach.jpg.
		longPress(drive, "badge.png");
		tap(drive, "beach.jpg");
		chooseFolder(activity, "Download", "Downloads");

		runTransfers();
		for (String name : Arrays.asList("badge.png", "beach.jpg")) {
			File source = new File(Drive.folder(), "sda1/Photos/" + name);
			assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(into, name).toPath()));
			assertEquals("Done", shown(posted(name)));
			// A finished download's notification is set to auto cancel.
			assertEquals(Notification.FLAG_AUTO_CANCEL, posted(name).flags);
		}
	}

	@Test
	public void theDestinationDialogListsAgainAfterAPauseAndClosesWhenTheActivityIsMadeAgain() throws Exception {
		File into = new File(Drive.phoneStorage("pause"), "Downloads");
		into.mkdir();
		ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		longPress(ImageActivityTest.browse(controller.get(), 0, "sda1", "Photos"), "badge.png");
		// the folder listing is held, and the dialog paused meanwhile
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		assertTrue(find(controller.get().getWindow().getDecorView(), "Download").performClick());
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		// The default executor is restored before resume, so the listing runs again and the
		// Downloads row appears.
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.resume();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_node);
		ImageActivityTest.row(list, "Downloads");

		// After recreation, no fragment tagged "dialog" may remain.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void uploadsSelectedPhoneFilesIntoTheChosenDriveFolder() throws Exception {
		File docs = new File(Drive.phoneStorage("upload"), "Docs");
		docs.mkdir();
		File note = new File(docs, "note.txt");
		Files.write(note.toPath(), "uploaded from the phone".getBytes("UTF-8"));
		File target = new File(Drive.folder(), "sda1/uploads");
		target.mkdir();
		try {
			DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			ListView phone = ImageActivityTest.browse(activity, 4, "Docs");
			longPress(phone, "note.txt");
			chooseFolder(activity, "Upload", "sda1", "uploads");

			runTransfers();
			assertEquals("uploaded from the phone", new String(Files.readAllBytes(new File(target, "note.txt").toPath()), "UTF-8"));
			assertEquals("Done", shown(posted("note.txt")));
		} finally {
			// Removed even if an assertion fails, so the drive folder stays as it was.
			delete(target);
		}
	}

	@Test
	public void cancelFromTheNotificationAbortsTheRunningDownloadAndTheQueueGoesOn() throws Exception {
		File phone = Drive.phoneStorage("cancel");
		File dir = new File(Drive.folder(), "sda1/cancel");
		dir.mkdir();
		try {
			File big = new File(dir, "big.bin");
			RandomAccessFile raf = new RandomAccessFile(big, "rw");
			// 256 << 20 is 268435456 bytes, large enough that the download is still running when
			// the cancel arrives.
			raf.setLength(256L << 20);
			raf.close();
			Files.write(new File(dir, "small.txt").toPath(), "after the cancel".getBytes("UTF-8"));
			Node to = NodeFactory.create(phone);
			// gone.txt is not on the drive: it fails, and the queue goes on
			for (String name : Arrays.asList("big.bin", "gone.txt", "small.txt")) {
				Node from = NodeFactory.create("/webdav/sda1/cancel/" + name);
				from.setContentLength(new File(dir, name).length());
				// Queued directly with the phone manager as the destination's manager, so each
				// item is a download.
				App.transferItems.add(TransferItemFactory.create(DeviceNodeManager.instance(), from, to));
			}
			deliver(new Intent(TransferService.TRANSFER_START));
			final File part = new File(phone, "big.bin");
			// Waits for the first bytes on disk, so the cancel hits a transfer that is running.
			Drive.waitUntil(() -> part.length() > 0);

			App.wifiPath = "/webdav/sdb1/"; // the drive tab shows another folder meanwhile
			Notification running = posted("big.bin");
			// The notification's content intent asks the app to start the service with
			// REMOVE_TRANSFER_ITEM; idling lets that happen.
			running.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			Intent remove = shadowOf(app).getNextStartedService();
			assertEquals(TransferService.REMOVE_TRANSFER_ITEM, remove.getAction());
			assertEquals(TransferService.class.getName(), remove.getComponent().getClassName());
			deliver(remove);

			waitForTransfers();
			// The cancelled item's notification is gone, but its view reads "Failed" and only part
			// of the file was written.
			assertNull(shadowOf(notifications()).getNotification(((TransferItem) running).getId()));
			assertEquals("Failed", shown(running));
			assertTrue(part.length() < big.length());
			// gone.txt fails, yet the queue goes on to small.txt, which completes.
			assertEquals("Failed", shown(posted("gone.txt")));
			assertEquals(Notification.FLAG_AUTO_CANCEL, posted("gone.txt").flags);
			assertEquals("after the cancel", new String(Files.readAllBytes(new File(phone, "small.txt").toPath()), "UTF-8"));
			assertEquals("Done", shown(posted("small.txt")));
		} finally {
			delete(dir);
			delete(phone);
		}
	}

	@Test
	public void aCancelDropsOnlyTheQueuedItemItsNotificationNames() throws Exception {
		Node to = NodeFactory.create(Drive.phoneStorage("queue"));
		TransferItem first = TransferItemFactory.create(DeviceNodeManager.instance(), NodeFactory.create("/webdav/sda1/a.txt"), to);
		TransferItem second = TransferItemFactory.create(DeviceNodeManager.instance(), NodeFactory.create("/webdav/sda1/b.txt"), to);
		// Items are put straight into the running list without being run, so only the removal
		// logic acts on them.
		TransferService.currentRunningItems.addAll(Arrays.asList(first, second));
		first.appendToList();
		second.appendToList();
		try {
			second.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			deliver(shadowOf(app).getNextStartedService());
			assertEquals(Arrays.asList(first), TransferService.currentRunningItems);
			assertEquals("Failed", shown(second));
			assertNull(shadowOf(notifications()).getNotification(second.getId()));
			assertNotNull(shadowOf(notifications()).getNotification(first.getId()));

			// without an id nothing is dropped
			deliver(new Intent(TransferService.REMOVE_TRANSFER_ITEM));
			assertEquals(Arrays.asList(first), TransferService.currentRunningItems);
		} finally {
			// The list is static, so it is cleared for the tests that follow.
			TransferService.currentRunningItems.clear();
		}
	}

	// ---- the host's part and what the user sees

	/** Delivers an intent to the service as Android's worker thread would. */
	private static void deliver(Intent intent) {
		// Builds and creates the service, then runs onHandleIntent on the test thread.
		Robolectric.buildService(TransferService.class, intent).create().get().onHandleIntent(intent);
	}

	private void runTransfers() throws Exception {
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(TransferService.TRANSFER_START, start.getAction());
		assertEquals(TransferService.class.getName(), start.getComponent().getClassName());
		deliver(start);
		waitForTransfers();
	}

	private static void waitForTransfers() throws Exception {
		Drive.waitUntil(() -> TransferService.currentRunningItems.isEmpty());
		// lets the finished task clear itself on the main thread
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification posted(String name) {
		for (Notification n : shadowOf(notifications()).getAllNotifications()) {
			// String.valueOf turns a null ticker into "null" instead of throwing.
			if (name.equals(String.valueOf(n.tickerText)))
				return n;
		}
		return null;
	}

	/** The notification's result text, or its progress while it has none. */
	private String shown(Notification n) {
		View v = n.contentView.apply(app, new FrameLayout(app));
		TextView result = (TextView) v.findViewById(R.id.result);
		// While the result view is hidden, the transfer is reported as "running".
		return result.getVisibility() == View.VISIBLE ? result.getText().toString() : "running";
	}

	private static void tap(ListView list, String name) throws Exception {
		ImageActivityTest.tap(list, name);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPress(ListView list, String name) throws Exception {
		int i = ImageActivityTest.row(list, name);
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the edit mode's action, enters the folders in the destination dialog and presses OK. */
	private static void chooseFolder(DashboardActivity activity, String action, String... folders) throws Exception {
		// The action name is the assertion message, so a missing button names itself.
		assertTrue(action, find(activity.getWindow().getDecorView(), action).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.list_node);
		for (String folder : folders)
			tap(list, folder);
		ImageActivityTest.row(list, activity.getString(R.string.backToParent));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK must close the dialog.
		assertFalse(dialog.isShowing());
	}

	private static View find(View v, String text) {
		// Only views that are shown match, so hidden views with the same text are skipped; the
		// search is depth-first and returns the first match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown())
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, so only folders recurse before
		// their own delete.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
