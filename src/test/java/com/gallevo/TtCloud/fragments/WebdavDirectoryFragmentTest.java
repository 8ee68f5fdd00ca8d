/*
 * Tests the drive tab's directory fragment against the test drive: browsing partitions and
 * folders, going back, making folders, reloading, deleting a selection, thumbnails, dropping them
 * on low memory, and opening a document. The static helpers are package-visible so other tests can
 * reuse them. Each helper drives the UI and then idles the main looper. Where a list reload
 * starts, await polls until the fragment's list task has FINISHED, so assertions read a settled
 * list. setUp opens the dashboard, takes pager page 0 as the drive fragment and waits for its
 * first listing; tearDown restores wifiPath and currentMount.
 */
package com.gallevo.TtCloud.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.MenuItem;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.activities.DashboardActivity;
import com.gallevo.TtCloud.items.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(TtCloudTestRunner.class)
public class WebdavDirectoryFragmentTest {

	private DashboardActivity activity;
	private WebdavDirectoryFragment drive;
	/**
	 * Label of the back-to-parent row, which is the first row in every folder below the root.
	 */
	private String back;

	/**
	 * Captured when the instance is built, so tearDown restores whatever mount was current before
	 * the test.
	 */
	private final int mount = App.currentMount;

	@After
	public void tearDown() {
		App.wifiPath = App.wifiRootPath;
		App.currentMount = mount;
	}

	@Before
	public void setUp() throws Exception {
		Drive.start();
		App.wifiPath = App.wifiRootPath;
		activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		drive = (WebdavDirectoryFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
		back = activity.getString(R.string.backToParent);
		await(drive);
	}

	/** Lets the main looper run until the fragment's list task has finished. */
	static void await(BaseDirectoryFragment f) throws InterruptedException {
		// Idles first so queued work can start the task; the null check covers the time before the
		// task exists.
		shadowOf(Looper.getMainLooper()).idle();
		Drive.waitUntil(() -> f.asyncUpdateList != null && f.asyncUpdateList.getStatus() == AsyncTask.Status.FINISHED);
	}

	static List<String> rows(BaseDirectoryFragment f) {
		ListView list = f.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((Node) list.getItemAtPosition(i)).getName());
		return names;
	}

	static void tap(BaseDirectoryFragment f, String name) throws InterruptedException {
		// The name must be listed; the position also serves as the row id passed to the click.
		int position = rows(f).indexOf(name);
		f.getListView().performItemClick(null, position, position);
		await(f);
	}

	static boolean longPress(BaseDirectoryFragment f, String name) {
		ListView list = f.getListView();
		int position = rows(f).indexOf(name);
		// Returns the listener's own result; the tests read false as meaning the row cannot be
		// selected.
		return list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** Clicks an action bar item (0 new folder, 1 reload) of the dashboard's options menu. */
	static void clickOption(DashboardActivity activity, int index) {
		MenuBuilder menu = new MenuBuilder(activity);
		// Builds a fresh menu on every call, so index follows the order in which
		// onCreateOptionsMenu adds items.
		activity.onCreateOptionsMenu(menu);
		((MenuItemImpl) menu.getItem(index)).invoke();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks an enabled item of the edit mode's action bar: the native item hands the click to ABS's wrapper. */
	static void click(MenuItem item) {
		assertTrue(item.isEnabled());
		((android.view.MenuItem.OnMenuItemClickListener) item).onMenuItemClick(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the latest InputDialog (if given) and presses one of its buttons. */
	static void answerDialog(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null text is for confirmation dialogs that have no input field.
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesPartitionsFoldersAndBackUp() throws Exception {
		// At the drive root only the two partitions are listed.
		assertEquals(Arrays.asList("sda1", "sdb1"), rows(drive));

		File extra = new File(Drive.folder(), "sdb1/Documents/zz_browse");
		extra.mkdir();
		try {
			tap(drive, "sdb1");
			tap(drive, "Documents");
			// zz_browse sorts before readme.txt even though "z" comes after "r", so folders are
			// listed ahead of files.
			assertEquals(Arrays.asList(back, "zz_browse", "readme.txt"), rows(drive));
			assertEquals("/sdb1/Documents/", activity.getSupportActionBar().getTitle());
		} finally {
			// Removed in finally so later tests see Documents unchanged, even if an assertion
			// fails.
			extra.delete();
		}
		tap(drive, back);
		assertEquals(Arrays.asList(back, "Documents"), rows(drive));
		// Back from one level below the root must be consumed (true) and return to the partition
		// list.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		await(drive);
		assertEquals(Arrays.asList("sda1", "sdb1"), rows(drive));
	}

	@Test
	public void newFolderIsMadeInTheDriveFolderAndListed() throws Exception {
		// nanoTime makes the name unique across runs, and it contains a space on purpose.
		String name = "new folder " + System.nanoTime();
		tap(drive, "sdb1");
		tap(drive, "Documents");
		clickOption(activity, 0);
		answerDialog(name, DialogInterface.BUTTON_POSITIVE);
		await(drive);
		File made = new File(Drive.folder(), "sdb1/Documents/" + name);
		try {
			assertTrue(made.isDirectory());
			assertEquals(Arrays.asList(back, name, "readme.txt"), rows(drive));
			// inside a folder whose name has a space
			tap(drive, name);
			clickOption(activity, 0);
			answerDialog("inner", DialogInterface.BUTTON_POSITIVE);
			await(drive);
			assertTrue(new File(made, "inner").isDirectory());
		} finally {
			new File(made, "inner").delete();
			made.delete();
		}
	}

	@Test
	public void reloadShowsAFileAddedMeanwhile() throws Exception {
		tap(drive, "sdb1");
		tap(drive, "Documents");
		File added = new File(Drive.folder(), "sdb1/Documents/added_" + System.nanoTime() + ".txt");
		Files.write(added.toPath(), "added".getBytes("UTF-8"));
		try {
			clickOption(activity, 1);
			await(drive);
			assertTrue(rows(drive).contains(added.getName()));
		} finally {
			added.delete();
		}
	}

	@Test
	public void deletesTheSelectedItemsAfterConfirm() throws Exception {
		// At the root a partition cannot be long-pressed into a selection, so no action mode
		// starts.
		assertFalse(longPress(drive, "sda1"));
		assertNull(drive.actionMode);

		File dir = new File(Drive.folder(), "sdb1/del_" + System.nanoTime());
		File file = new File(dir, "b.txt");
		new File(dir, "a").mkdirs();
		Files.write(file.toPath(), "b".getBytes("UTF-8"));
		try {
			tap(drive, "sdb1");
			tap(drive, dir.getName());
			assertTrue(longPress(drive, "a"));
			// With folder "a" selected, the rename item stays null.
			assertNull(drive.rename);
			// In edit mode a tap adds b.txt to the selection instead of opening it.
			tap(drive, "b.txt");
			click(drive.delete);
			// Cancelling the confirmation keeps the edit mode and leaves both items in place.
			answerDialog(null, DialogInterface.BUTTON_NEGATIVE);
			assertNotNull(drive.actionMode);
			assertEquals(Arrays.asList(back, "a", "b.txt"), rows(drive));

			click(drive.delete);
			answerDialog(null, DialogInterface.BUTTON_POSITIVE);
			await(drive);
			assertEquals(Arrays.asList(back), rows(drive));
			// Both the folder and the file are gone from disk, and the edit mode has ended.
			assertEquals(0, dir.list().length);
			assertNull(drive.actionMode);
		} finally {
			new File(dir, "a").delete();
			file.delete();
			dir.delete();
		}
	}

	@Test
	public void imageRowsGetThumbnailsFromTheDrive() throws Exception {
		tap(drive, "sda1");
		tap(drive, "Photos");
		// Position 0 is the back row, so positions 1 and 2 are the first two images.
		assertEquals(32, thumbnail(drive, 1).getWidth());
		Bitmap beach = thumbnail(drive, 2);
		assertEquals(64, beach.getWidth());
		assertEquals(48, beach.getHeight());
	}

	@Test
	public void lowMemoryDropsTheThumbnailsSoTheListLoadsThemAgain() throws Exception {
		tap(drive, "sda1");
		tap(drive, "Photos");
		Bitmap loaded = thumbnail(drive, 1);
		// After onLowMemory the refreshed list must load a new Bitmap rather than reuse the one it
		// had.
		RuntimeEnvironment.getApplication().onLowMemory();
		drive.refreshList();
		await(drive);
		assertNotSame(loaded, thumbnail(drive, 1));
	}

	/** Waits for the next activity that the given one starts, and gives its intent. */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array keeps the intent between polls; once it is found it is never overwritten, so a
		// later poll cannot consume another started activity.
		Drive.waitUntil(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits until the image row at position shows its thumbnail in place of the placeholder. */
	static Bitmap thumbnail(BaseDirectoryFragment f, int position) throws InterruptedException {
		ImageView icon = ((Node) f.getListView().getItemAtPosition(position)).getIconView();
		// Waits until the icon no longer comes from the placeholder resource.
		Drive.waitUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.icon_image_file);
		return ((BitmapDrawable) icon.getDrawable()).getBitmap();
	}

	@Test
	public void tapOnADocumentFetchesItAndOffersOpenWith() throws Exception {
		tap(drive, "sda1");
		tap(drive, "Documents");
		tap(drive, "notes.txt");
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		File cached = new File(view.getData().getPath());
		// The document is fetched into the cache directory under its own name, and its bytes must
		// match the drive's copy.
		assertEquals(new File(App.cacheDirectory, "notes.txt").getPath(), cached.getPath());
		assertTrue(Arrays.equals(Files.readAllBytes(new File(Drive.folder(), "sda1/Documents/notes.txt").toPath()),
				Files.readAllBytes(cached.toPath())));
	}
}
