/*
 * Tests the media player screen: songs opened from the drive tab and from phone storage, their
 * tags and cover, play and pause, seeking, mute, next and previous with wrap-around, and how the
 * current media path is built. Before each test, a create listener stores the newest MediaPlayer
 * and its shadow in fields, and open and waitForPlayer poll those fields. Each test registers
 * media info for a data source before the screen loads it, so the shadow can prepare it. reset
 * tears down any screen still open and restores the App statics that browsing and playback change,
 * so tests stay independent.
 */
package com.gallevo.TtCloud.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.activities.DashboardActivity;
import com.gallevo.TtCloud.activities.ImageActivityTest;
import com.gallevo.TtCloud.activities.VideoActivity;

import com.gallevo.TtCloud.factories.NodeFactory;
import com.gallevo.TtCloud.items.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(TtCloudTestRunner.class)
public class VideoPlayerFragmentTest {
	/**
	 * Captured when the test instance is built, before any test changes App.deviceRootPath, so
	 * reset can put it back.
	 */
	private final String rootPath = App.deviceRootPath;
	/**
	 * Overwritten whenever a new MediaPlayer is created, so after a track change it points at the
	 * new song's player.
	 */
	private ShadowMediaPlayer player;
	private MediaPlayer mediaPlayer;
	/**
	 * Set by open; reset destroys it if it is still set, and a test that destroys it itself sets
	 * it to null first.
	 */
	private ActivityController<VideoActivity> screen;

	@Before
	public void watchPlayers() {
		// Registered before any activity is built, so the first player the screen creates is
		// already captured.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
				player = shadow;
				mediaPlayer = created;
				// as on a device, a call the player's state does not allow throws
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			}
		});
	}

	@After
	public void reset() {
		if (screen != null)
			screen.pause().stop().destroy();
		App.deviceRootPath = rootPath;
		App.devicePath = rootPath;
		App.currentMount = App.DEVICE;
		App.currentShowFileType = null;
		App.showNodes = new ArrayList<Node>();
		App.currentShowPosition = 0;
		App.currentLayout = App.NORMAL_LAYOUT;
	}

	@Test
	public void tappedDriveSongPlaysWithItsTagsCoverAndControls() throws Exception {
		Drive.start();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ImageActivityTest.tap(ImageActivityTest.browse(dashboard, 2), "quiet_song.mp3");
		String url = "http://" + App.deviceHost + ":80/webdav/sda1/Music/quiet_song.mp3";
		// MediaInfo takes a duration of 65000 ms and a preparation delay of 0, so preparing
		// finishes at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(65000, 0));

		// 65000 ms is 65 s, which is 1 min 5 s, so open waits for the length to read "01:05".
		VideoActivity activity = open(shadowOf(dashboard).getNextStartedActivity(), "01:05");
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		assertEquals("quiet_song.mp3", text(activity, R.id.title));
		assertEquals("Sample Artist Sample Album", text(activity, R.id.description));
		assertEquals("32x32", cover(activity));

		// open left the player STARTED, so the first click pauses it and the second starts it
		// again.
		activity.findViewById(R.id.play).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		activity.findViewById(R.id.play).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		SeekBar seekbar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener directly as a user drag (fromUser true); 30000 ms should move the
		// player there and show "00:30".
		shadowOf(seekbar).getOnSeekBarChangeListener().onProgressChanged(seekbar, 30000, true);
		ImageActivityTest.idle();
		assertEquals(30000, mediaPlayer.getCurrentPosition());
		assertEquals("00:30", text(activity, R.id.progress));

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Sets a volume of 7 so the test can see that mute drops it to 0 and that the second click
		// restores exactly 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		activity.findViewById(R.id.volume).performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.findViewById(R.id.volume).performClick();
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void phoneSongsShowEmbeddedCoverAndWrapAtBothEnds() throws Exception {
		Drive.start();
		File folder = new File(Drive.phoneStorage("music"), "Music");
		folder.mkdirs();
		for (String name : new String[] { "a.mp3", "b.mp3" }) {
			File song = new File(folder, name);
			Files.copy(new File(Drive.folder(), "sda1/Music/quiet_song.mp3").toPath(), song.toPath());
			// 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so the length shows with hours as
			// "01:02:05".
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3725000, 0));
		}
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ImageActivityTest.tap(ImageActivityTest.browse(dashboard, 4, "Music"), "b.mp3");

		VideoActivity activity = open(shadowOf(dashboard).getNextStartedActivity(), "01:02:05");
		assertEquals("32x32", cover(activity));

		// b.mp3 is at position 1, the last one, so next wraps around to a.mp3 at position 0.
		activity.findViewById(R.id.next).performClick();
		waitForPlayer(folder + "/a.mp3");
		assertEquals(0, App.currentShowPosition);
		assertEquals("a.mp3", text(activity, R.id.title));

		// From position 0, previous wraps back to the last song at position 1.
		activity.findViewById(R.id.previous).performClick();
		waitForPlayer(folder + "/b.mp3");
		assertEquals(1, App.currentShowPosition);
		assertEquals("b.mp3", text(activity, R.id.title));

		// play tapped while the next song loads
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.play).performClick();
		waitForPlayer(folder + "/a.mp3");

		// at a song's end the screen stays live through the pause before the next one
		player.invokeCompletionListener();
		// Completion moves on to position 0 (a.mp3 to b.mp3 wraps from position 0 to 1 later); the
		// activity must still handle the queued step.
		ImageActivityTest.idle();
		assertEquals(0, App.currentShowPosition);
		waitForPlayer(folder + "/b.mp3");

		// leaving while a song loads closes its loading dialog
		activity.findViewById(R.id.next).performClick();
		// Pausing while the next song is still loading must dismiss its loading dialog.
		screen.pause();
		ImageActivityTest.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		screen.stop().destroy();
		// Already destroyed here, so null keeps reset from destroying it a second time.
		screen = null;
	}

	@Test
	public void mediaPathIsAnEncodedUrlOrAFileUri() {
		BaseDirectoryFragment fragment = new DeviceDirectoryFragment();
		App.showNodes = new ArrayList<Node>();
		// With no nodes to show there is no current path, so the result is null.
		assertNull(fragment.getCurrentMediaPath());

		App.showNodes.add(NodeFactory.create("/webdav/sda1/My Videos/a b.mp4"));
		App.currentShowPosition = 0;
		App.currentMount = App.WEBDAV;
		// For the drive mount the host and port are prefixed and spaces become %20.
		assertEquals("http://" + App.deviceHost + ":80/webdav/sda1/My%20Videos/a%20b.mp4", fragment.getCurrentMediaPath());

		App.showNodes.set(0, NodeFactory.create("/storage/emulated/0/a b.mp4"));
		App.deviceRootPath = "/storage/";
		App.currentMount = App.DEVICE;
		assertEquals("file:////storage/emulated/0/a b.mp4", fragment.getCurrentMediaPath());

		// a file outside the phone's root is taken for one of the drive's
		App.showNodes.set(0, NodeFactory.create("/data/x.mp4"));
		// "/data/x.mp4" does not start with the device root "/storage/", so it becomes a drive URL
		// and currentMount switches to WEBDAV as a side effect.
		assertEquals("http://" + App.deviceHost + ":80/data/x.mp4", fragment.getCurrentMediaPath());
		assertEquals(App.WEBDAV, App.currentMount);
	}

	/** Opens the player screen and waits until it plays and shows the length. */
	private VideoActivity open(Intent intent, String length) throws Exception {
		// Checks that the tap started this screen before building it from the same intent.
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		VideoActivity activity = screen.get();
		// The length label is filled only once the player has prepared, so waiting on it means the
		// player is ready.
		Drive.waitUntil(() -> length.equals(text(activity, R.id.progress_max)));
		assertEquals(length, text(activity, R.id.progress_max));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		return activity;
	}

	/** Waits until a player for that file plays. */
	private void waitForPlayer(String path) throws Exception {
		// Idles the main looper for at most 50 rounds, until the captured player is for this file
		// and STARTED; if it never gets there, the assertion below fails.
		for (int i = 0; i < 50 && !(player != null && DataSource.toDataSource(path).equals(player.getDataSource())
				&& player.getState() == ShadowMediaPlayer.State.STARTED); i++)
			ImageActivityTest.idle();
		ImageActivityTest.idle(); // the loading task's end, which frees the buttons again
		assertEquals(DataSource.toDataSource(path), player.getDataSource());
	}

	/** The size of the cover shown: the song's 32x32 art, not the 128x128 default. */
	private static String cover(VideoActivity activity) {
		// The casts require the cover view to hold a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cover)).getDrawable()).getBitmap();
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	private static String text(VideoActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
