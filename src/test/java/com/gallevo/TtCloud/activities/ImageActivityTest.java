/*
 * Tests the path from a tapped list row to the image screen: the dashboard fills App.showNodes and
 * App.currentShowPosition and starts ImageActivity, whose pager shows the images, keeps the
 * position in step and toggles full screen. browse, tap and row drive the dashboard lists by row
 * name and are public static for other tests to use. Tests change App's static paths, mount and
 * layout, so reset() puts them back after each one.
 */
package com.gallevo.TtCloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TabHost;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.fragments.SingleImageFragment;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.views.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TtCloudTestRunner.class)
public class ImageActivityTest {
	/**
	 * Read when JUnit creates the instance for a test, before it can redirect phone storage, so
	 * reset() restores the earlier root.
	 */
	private final String rootPath = App.deviceRootPath;

	@After
	public void reset() {
		App.wifiPath = App.wifiRootPath;
		App.deviceRootPath = rootPath;
		App.devicePath = rootPath;
		App.currentMount = App.DEVICE;
		App.currentLayout = App.NORMAL_LAYOUT;
	}

	@Test
	public void tappedDriveImageIsShownRotatedSwipedAndMadeFullScreen() throws Exception {
		Drive.start();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Tab 0 lists the drive; sda1 then Photos are entered by taps before beach.jpg is tapped.
		tap(browse(dashboard, 0, "sda1", "Photos"), "beach.jpg");

		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_image);
		// The pager opens on the tapped image, which is item 1 of the shown list.
		assertEquals(1, pager.getCurrentItem());
		// beach.jpg is 64x48 with EXIF orientation 6: shown a quarter turn round, 48x64; badge.png stays 32x32
		assertEquals("32x32 48x64", shownSizes(pager));
		assertTrue(new File(App.cacheDirectory, "beach.jpg").isFile());

		pager.setCurrentItem(0);
		assertEquals(0, App.currentShowPosition);

		// Full screen sets FLAG_FULLSCREEN and shows button_small; going back sets
		// FLAG_FORCE_NOT_FULLSCREEN instead, and assertFlags checks that only the expected one of
		// the two is set.
		activity.findViewById(R.id.button_fullscreen).performClick();
		assertTrue(App.isFullScreen());
		assertFlags(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_small).getVisibility());
		activity.findViewById(R.id.button_small).performClick();
		assertEquals(App.NORMAL_LAYOUT, App.currentLayout);
		assertFlags(activity, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	@Test
	public void tapInPhoneStorageShowsTheListedImagesOfThatTypeFromTheTappedOne() throws Exception {
		File folder = new File(Drive.phoneStorage("images"), "Pictures");
		// folder.jpg is made a directory, so a folder with an image's name must not join the shown
		// images.
		new File(folder, "folder.jpg").mkdirs();
		// Empty files suffice: which ones are shown follows from their names, as the kept b.jpg,
		// d.png and e.jpg hold no data.
		for (String name : new String[] { "a.txt", "b.jpg", "c.mp3", "d.png", "e.jpg" })
			new FileOutputStream(new File(folder, name)).close();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		tap(browse(dashboard, 4, "Pictures"), "e.jpg");

		// only the files with the tapped file's MIME type, in list order; the position counts only those
		assertEquals("[b.jpg, d.png, e.jpg]", App.showNodes.toString());
		// e.jpg is third of the three kept files, so its position is 2; a.txt and c.mp3 do not
		// count.
		assertEquals(2, App.currentShowPosition);
		assertEquals(ImageActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void singleImageLeavesFullScreenAndAResourceImageIsFitted() throws Exception {
		// Built with no intent and no tap, so this test checks only the fragment's buttons and the
		// view's fit.
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class).setup().get();
		SingleImageFragment single = SingleImageFragment.newInstance();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, single).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// the pane its image goes in, as on a tablet's dashboard
		android.widget.FrameLayout pane = new android.widget.FrameLayout(activity);
		pane.setId(R.id.image_frag);
		activity.addContentView(pane, new ViewGroup.LayoutParams(100, 100));
		// onShow is called directly, and idle() then gives its background work 100 ms and runs
		// what it posted.
		single.onShow();
		idle();
		single.getView().findViewById(R.id.button_fullscreen).performClick();
		assertTrue(App.isFullScreen());
		single.getView().findViewById(R.id.button_small).performClick();
		assertFalse(App.isFullScreen());

		TouchImageView image = new TouchImageView(activity);
		// Laid out at 300x300 but told its size is 100x100, the fit must use the notified size:
		// the scale is 100 over the bitmap width, e.g. 0.5 for a 200-pixel-wide bitmap.
		image.layout(0, 0, 300, 300);
		image.notifySizeChanged(100, 100);
		image.setImageResource(R.drawable.cover);
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		assertEquals(100f / ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth(), m[Matrix.MSCALE_X], 0.001f);
	}

	/** Shows the tab and enters the folders by taps, as a user would; gives the list once loaded. */
	public static ListView browse(DashboardActivity dashboard, int tab, String... folders) throws Exception {
		((TabHost) dashboard.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		ViewPager pager = (ViewPager) dashboard.findViewById(R.id.pager);
		ListView list = ((ListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab)).getListView();
		// Runs folders.length + 1 rounds: the first only waits for the tab's own list, each later
		// one taps a folder and waits for its rows, so two folders give three waits.
		for (int f = 0; f <= folders.length; f++) {
			if (f > 0)
				tap(list, folders[f - 1]);
			Drive.waitUntil(() -> list.getCount() > 0);
		}
		return list;
	}

	public static void tap(ListView list, String name) throws InterruptedException {
		int i = row(list, name);
		// A null view still reaches the list's item-click listener as a tap would; position and id
		// are both the row index.
		list.performItemClick(null, i, i);
	}

	/** Waits until the list shows the named row, and gives its position. */
	public static int row(ListView list, String name) throws InterruptedException {
		// The name is looked up again after the wait, as the list may refill between polls.
		Drive.waitUntil(() -> position(list, name) >= 0);
		return position(list, name);
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Node) list.getItemAtPosition(i)).getName().equals(name))
				return i;
		}
		return -1;
	}

	public static void idle() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sizes of the bitmaps the pager's pages show, once both pages have decoded theirs. */
	private static String shownSizes(ViewPager pager) throws Exception {
		// Splitting an empty string gives one element, so at least two pages must show a bitmap
		// before this passes.
		Drive.waitUntil(() -> sizes(pager).split(" ").length >= 2);
		return sizes(pager);
	}

	private static String sizes(ViewPager pager) {
		String sizes = "";
		for (int c = 0; c < pager.getChildCount(); c++) {
			TouchImageView image = (TouchImageView) pager.getChildAt(c).findViewById(R.id.image);
			if (image.getDrawable() instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
				sizes += (sizes.isEmpty() ? "" : " ") + bitmap.getWidth() + "x" + bitmap.getHeight();
			}
		}
		return sizes;
	}

	private static void assertFlags(ImageActivity activity, int set) {
		// Masking with both flags catches the case where both are set: expecting FLAG_FULLSCREEN
		// then fails because the value has the other bit too.
		int both = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		assertEquals(set, activity.getWindow().getAttributes().flags & both);
	}
}
