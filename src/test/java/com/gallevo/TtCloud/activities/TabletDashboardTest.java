/*
 * Runs the dashboard in a tablet-width configuration and checks that tapping media swaps panes
 * inside the dashboard instead of starting new activities. nothingShown clears App's shared show
 * list before each test. reset tears down the activity and restores App's static mount, path and
 * layout fields, because these statics outlive a single test. The one test walks a single screen:
 * an image tap opens the image pane at the tapped photo, and full screen hides the mount list and
 * action bar. Back brings them back, then a music tap opens the video pane with the track's length
 * and title.
 */
package com.gallevo.TtCloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.items.Node;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * sw600dp selects resources for a smallest width of 600dp, so the dashboard inflates the layout
 * that holds the preview, image and video panes.
 */
@RunWith(TtCloudTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletDashboardTest {
	private ActivityController<DashboardActivity> screen;

	@Before
	public void nothingShown() {
		App.showNodes = new ArrayList<Node>();
		App.currentShowPosition = 0;
		App.currentShowFileType = null;
	}

	@After
	public void reset() {
		// screen stays null if a test fails before the activity is built; pause, stop and destroy
		// walk the lifecycle back down from setup in order.
		if (screen != null)
			screen.pause().stop().destroy();
		nothingShown();
		App.wifiPath = App.wifiRootPath;
		App.currentMount = App.DEVICE;
		App.currentLayout = App.NORMAL_LAYOUT;
	}

	@Test
	public void panesSwapForImageAndAudioTapsAndBackLeavesFullScreen() throws Exception {
		Drive.start();
		screen = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity dashboard = screen.get();
		assertPanes(dashboard, View.VISIBLE, View.GONE, View.GONE);

		ImageActivityTest.tap(ImageActivityTest.browse(dashboard, 0, "sda1", "Photos"), "beach.jpg");
		ImageActivityTest.idle();
		// A null next-started activity shows the tap was handled inside the dashboard rather than
		// by launching a separate screen.
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertPanes(dashboard, View.GONE, View.VISIBLE, View.GONE);
		View imagePane = dashboard.findViewById(R.id.image_frag);
		// The pager must open on the tapped photo, which the test expects at index 1.
		assertEquals(1, ((ViewPager) imagePane.findViewById(R.id.pager_image)).getCurrentItem());

		imagePane.findViewById(R.id.button_fullscreen).performClick();
		ImageActivityTest.idle();
		assertEquals(View.GONE, dashboard.findViewById(R.id.mount_frag_container).getVisibility());
		assertFalse(dashboard.getSupportActionBar().isShowing());
		// A true result means the dashboard consumed Back to leave full screen instead of
		// finishing.
		assertTrue(dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ImageActivityTest.idle();
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.mount_frag_container).getVisibility());
		assertTrue(dashboard.getSupportActionBar().isShowing());
		assertFalse(App.isFullScreen());

		String url = "http://" + App.deviceHost + ":80/webdav/sda1/Music/quiet_song.mp3";
		// Registers the stream with Robolectric's media player shadow as 65000 ms long with 0 ms
		// preparation delay, so the length label should read 01:05 (65 s is 1 min 5 s).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(65000, 0));
		// Tab 2 is the music list, so no folder names are passed to browse.
		ImageActivityTest.tap(ImageActivityTest.browse(dashboard, 2), "quiet_song.mp3");
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertPanes(dashboard, View.GONE, View.GONE, View.VISIBLE);
		TextView length = (TextView) dashboard.findViewById(R.id.video_frag).findViewById(R.id.progress_max);
		// The length label may be filled after the tap returns, so poll for it before asserting.
		Drive.waitUntil(() -> "01:05".equals(length.getText().toString()));
		assertEquals("01:05", length.getText().toString());
		assertEquals("quiet_song.mp3", ((TextView) dashboard.findViewById(R.id.video_frag).findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Checks all three pane visibilities in one call; each argument is a View visibility constant
	 * such as VISIBLE or GONE.
	 */
	private static void assertPanes(DashboardActivity dashboard, int preview, int image, int video) {
		assertEquals(preview, dashboard.findViewById(R.id.preview_frag).getVisibility());
		assertEquals(image, dashboard.findViewById(R.id.image_frag).getVisibility());
		assertEquals(video, dashboard.findViewById(R.id.video_frag).getVisibility());
	}
}
