/*
 * Exercises the dashboard's phone-storage tab, served by DeviceDirectoryFragment and
 * DeviceNodeManager, on a folder tree made fresh under Drive.phoneStorage for each test. setUp
 * writes folders, plain files and dot-prefixed entries. It then opens tab 4, takes the fragment
 * from the pager adapter and waits for its first listing. The tests browse, create, delete, rename
 * and open through helpers shared from WebdavDirectoryFragmentTest. tearDown restores App's static
 * device paths and mount.
 */
package com.gallevo.TtCloud.fragments;

import static com.gallevo.TtCloud.fragments.WebdavDirectoryFragmentTest.answerDialog;
import static com.gallevo.TtCloud.fragments.WebdavDirectoryFragmentTest.await;
import static com.gallevo.TtCloud.fragments.WebdavDirectoryFragmentTest.click;
import static com.gallevo.TtCloud.fragments.WebdavDirectoryFragmentTest.clickOption;
import static com.gallevo.TtCloud.fragments.WebdavDirectoryFragmentTest.longPress;
import static com.gallevo.TtCloud.fragments.WebdavDirectoryFragmentTest.nextStarted;
import static com.gallevo.TtCloud.fragments.WebdavDirectoryFragmentTest.rows;
import static com.gallevo.TtCloud.fragments.WebdavDirectoryFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TabHost;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.activities.DashboardActivity;
import com.gallevo.TtCloud.factories.NodeFactory;
import com.gallevo.TtCloud.managers.DeviceNodeManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(TtCloudTestRunner.class)
public class DeviceDirectoryFragmentTest {

	private DashboardActivity activity;
	private DeviceDirectoryFragment phone;
	private File root;
	private String back;

	/**
	 * Read at construction, before setUp browses, so tearDown can restore the original values.
	 */
	private final String[] paths = { App.deviceRootPath, App.devicePath };
	private final int mount = App.currentMount;

	@After
	public void tearDown() {
		App.deviceRootPath = paths[0];
		App.devicePath = paths[1];
		App.currentMount = mount;
	}

	@Before
	public void setUp() throws Exception {
		root = Drive.phoneStorage("browse");
		new File(root, "beta/Zed").mkdirs();
		new File(root, "Alpha").mkdirs();
		new File(root, ".hidden").mkdirs();
		// Each file's content is its own name, so a later read shows which file ended up under a
		// name after a rename.
		write(new File(root, "root.txt"));
		write(new File(root, "beta/a.txt"));
		write(new File(root, "beta/B.pdf"));
		write(new File(root, "beta/.secret"));
		write(new File(root, "beta/clip.mp4"));
		activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		phone = (DeviceDirectoryFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(4);
		await(phone);
		// The back-to-parent row label, which the listings expect as the first row inside any
		// subfolder.
		back = activity.getString(R.string.backToParent);
	}

	private static void write(File file) throws Exception {
		Files.write(file.toPath(), file.getName().getBytes("UTF-8"));
	}

	private boolean backKey() throws Exception {
		// Sends Back through the activity, then waits for the fragment to relist before reporting
		// whether the key was handled.
		boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		await(phone);
		return handled;
	}

	@Test
	public void browsesFoldersFirstSortedWithoutHiddenOnes() throws Exception {
		// At the root only folders show, as DeviceNodeManager.list says.
		assertEquals(Arrays.asList("Alpha", "beta"), rows(phone));
		tap(phone, "beta");
		// Inside beta, the back row comes first, then folders, then files in case-insensitive
		// order (a.txt before B.pdf); .secret stays hidden.
		assertEquals(Arrays.asList(back, "Zed", "a.txt", "B.pdf", "clip.mp4"), rows(phone));
		tap(phone, "Zed");
		// An empty folder lists only the back row.
		assertEquals(Arrays.asList(back), rows(phone));
		tap(phone, back);
		assertEquals(Arrays.asList(back, "Zed", "a.txt", "B.pdf", "clip.mp4"), rows(phone));
		// Inside a subfolder, Back is consumed and returns to the parent.
		assertTrue(backKey());
		assertEquals(Arrays.asList("Alpha", "beta"), rows(phone));
		// At the root the fragment leaves Back to the activity.
		assertFalse(phone.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void newFolderIsMadeInThePhoneFolderAndListed() throws Exception {
		tap(phone, "beta");
		// Option 0 of the activity's menu creates a folder, named New through the dialog.
		clickOption(activity, 0);
		answerDialog("New", DialogInterface.BUTTON_POSITIVE);
		await(phone);
		assertTrue(new File(root, "beta/New").isDirectory());
		// New sorts among the folders, ahead of Zed.
		assertEquals(Arrays.asList(back, "New", "Zed", "a.txt", "B.pdf", "clip.mp4"), rows(phone));
		// a name that is there already: the app stays and nothing changes
		clickOption(activity, 0);
		answerDialog("New", DialogInterface.BUTTON_POSITIVE);
		// No await here, because no relist is expected.
		assertEquals(Arrays.asList(back, "New", "Zed", "a.txt", "B.pdf", "clip.mp4"), rows(phone));
	}

	@Test
	public void deletesTheSelectedItemsAfterConfirm() throws Exception {
		tap(phone, "beta");
		// The long press starts edit mode with Zed selected; the tap that follows adds a.txt to
		// the selection instead of opening it.
		assertTrue(longPress(phone, "Zed"));
		tap(phone, "a.txt");
		click(phone.delete);
		// The confirmation has no text to enter, so null is passed.
		answerDialog(null, DialogInterface.BUTTON_POSITIVE);
		await(phone);
		assertEquals(Arrays.asList(back, "B.pdf", "clip.mp4"), rows(phone));
		// Both the folder and the file are gone from disk, not only from the list.
		assertFalse(new File(root, "beta/Zed").exists());
		assertFalse(new File(root, "beta/a.txt").exists());
	}

	@Test
	public void renamesAFileUnlessTheNameExists() throws Exception {
		tap(phone, "beta");
		longPress(phone, "a.txt");
		click(phone.rename);
		// The rename dialog starts filled with the current name.
		assertEquals("a.txt", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answerDialog("c.txt", DialogInterface.BUTTON_POSITIVE);
		await(phone);
		// c.txt sorts after B.pdf and before clip.mp4.
		assertEquals(Arrays.asList(back, "Zed", "B.pdf", "c.txt", "clip.mp4"), rows(phone));
		// The content a.txt proves the file was moved rather than recreated.
		assertEquals("a.txt", new String(Files.readAllBytes(new File(root, "beta/c.txt").toPath()), "UTF-8"));

		longPress(phone, "c.txt");
		click(phone.rename);
		answerDialog("B.pdf", DialogInterface.BUTTON_POSITIVE);
		await(phone);
		// Renaming onto an existing name keeps both entries and leaves B.pdf's content as it was.
		assertEquals(Arrays.asList(back, "Zed", "B.pdf", "c.txt", "clip.mp4"), rows(phone));
		assertEquals("B.pdf", new String(Files.readAllBytes(new File(root, "beta/B.pdf").toPath()), "UTF-8"));
		// the manager tells its caller, as it declares
		assertThrows(Exception.class, () -> DeviceNodeManager.instance().rename(NodeFactory.create(new File(root, "beta/c.txt")),
				NodeFactory.create(new File(root, "beta/B.pdf"))));
	}

	@Test
	public void editModeEnablesItemsBySelection() throws Exception {
		tap(phone, "beta");
		longPress(phone, "a.txt");
		// The order is open, rename, delete, transfer; with one file selected, all four are
		// enabled.
		assertEnabled(true, true, true, true);
		tap(phone, "B.pdf");
		// With two files selected, only delete and transfer stay enabled.
		assertEnabled(false, false, true, true);
		tap(phone, "Zed");
		// With a folder in the selection, transfer is disabled as well.
		assertEnabled(false, false, true, false);
		tap(phone, back);
		// With the back row in the selection, nothing is enabled.
		assertEnabled(false, false, false, false);
		tap(phone, back);
		tap(phone, "Zed");
		tap(phone, "a.txt");
		tap(phone, "B.pdf");
		// After tapping the back row and the three entries a second time, still nothing is
		// enabled.
		assertEnabled(false, false, false, false);
	}

	private void assertEnabled(boolean open, boolean rename, boolean delete, boolean transfer) {
		assertEquals(Arrays.asList(open, rename, delete, transfer), Arrays.asList(phone.open.isEnabled(),
				phone.rename.isEnabled(), phone.delete.isEnabled(), phone.transfer.isEnabled()));
	}

	@Test
	public void editModeOpenOffersOpenWith() throws Exception {
		tap(phone, "beta");
		longPress(phone, "B.pdf");
		click(phone.open);
		// nextStarted returns the chooser, whose EXTRA_INTENT is the view intent for the file.
		Intent chooser = nextStarted(activity);
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + new File(root, "beta/B.pdf").getPath(), view.getDataString());
		assertEquals("application/pdf", view.getType());

		// Video goes to a viewer by its path, without a fetch.
		longPress(phone, "clip.mp4");
		click(phone.open);
		chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(new File(root, "beta/clip.mp4").getPath(), view.getDataString());
		assertEquals("video/*", view.getType());
	}
}
