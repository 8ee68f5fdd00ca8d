/*
 * Checks that tapping a video in the dashboard starts VideoPlayerActivity with the right location
 * and that its player reaches STARTED. One test covers a drive file served over HTTP and the other
 * a phone file opened by file URI. play takes the intent the tap produced and registers media info
 * for the location. It then hooks Robolectric's create listener to capture the player's shadow and
 * builds the activity from that intent. reset restores App's static mount and device path fields
 * afterwards.
 */
package com.gallevo.TtCloud.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.TtCloudTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(TtCloudTestRunner.class)
public class VideoPlayerActivityTest {
	/**
	 * Read when the test instance is built, before any test runs, so reset can put back the
	 * original device root.
	 */
	private final String rootPath = App.deviceRootPath;

	@After
	public void reset() {
		App.wifiPath = App.wifiRootPath;
		App.currentMount = App.DEVICE;
		App.deviceRootPath = rootPath;
		App.devicePath = rootPath;
	}

	@Test
	public void tappedDriveVideoIsPlayedFromTheMultimediaHost() throws Exception {
		Drive.start();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ImageActivityTest.tap(ImageActivityTest.browse(dashboard, 0, "sda1", "Videos"), "clip.mp4");

		String url = "http://" + App.deviceHost + ":80/webdav/sda1/Videos/clip.mp4";
		// The drive video's location is the HTTP URL on the device host, and play checks that this
		// exact string is in the intent.
		ShadowMediaPlayer player = play(shadowOf(dashboard).getNextStartedActivity(), url);
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void tappedPhoneVideoIsPlayedFromAFileUri() throws Exception {
		File folder = new File(Drive.phoneStorage("video"), "Movies");
		folder.mkdirs();
		new FileOutputStream(new File(folder, "my clip.mp4")).close();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Tab 4 is the phone storage list, browsed into the Movies folder made above.
		ImageActivityTest.tap(ImageActivityTest.browse(dashboard, 4, "Movies"), "my clip.mp4");

		// a phone root other than /storage/ is reached under /mnt
		String uri = "file:///mnt" + folder.getPath() + "/my clip.mp4";
		assertEquals(ShadowMediaPlayer.State.STARTED, play(shadowOf(dashboard).getNextStartedActivity(), uri).getState());
	}

	/** Starts the player screen the tap asked for, with the media info the device's decoder would give. */
	private static ShadowMediaPlayer play(Intent intent, String location) throws Exception {
		// The component name proves the tap started the player screen itself.
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(location, intent.getStringExtra(VideoPlayerActivity.EXTRA_LOCATION));
		// Robolectric's shadow player needs media info registered for a data source before it can
		// prepare it; here it is 5000 ms long with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// A one-element array lets the anonymous listener hand back the shadow, since a local it
		// captures must be effectively final.
		final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				created[0] = shadow;
			}
		});
		// setup runs the activity from create through resume, and idling the main looper
		// afterwards lets the player prepare and start before its state is read.
		Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		ImageActivityTest.idle();
		return created[0];
	}
}
