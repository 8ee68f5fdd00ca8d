/*
 * Checks the dashboard's photo, music and video tabs against the drive's sample files, and
 * deletion from the video list. show selects a tab and stores its fragment from the pager adapter
 * in the shared fragment field, then hands off to rows. rows waits for the list to fill and copies
 * its nodes sorted by path, so assertions do not depend on display order. Later calls, such as the
 * delete helpers, act on whichever fragment show stored last.
 */
package com.gallevo.TtCloud.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TabHost;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.activities.DashboardActivity;
import com.gallevo.TtCloud.items.AudioFileP;
import com.gallevo.TtCloud.items.ImageFile;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.VideoFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TtCloudTestRunner.class)
public class MediaListsTest {

	private DashboardActivity activity;
	private BaseDirectoryFragment fragment;

	/** Selects a tab and returns its list once loaded, its paths sorted. */
	private List<Node> show(int tab) throws InterruptedException {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		fragment = (BaseDirectoryFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab);
		return rows();
	}

	/** The fragment's rows once listed, sorted by path. */
	private List<Node> rows() throws InterruptedException {
		ListView list = fragment.getListView();
		// Polls because the listing loads after the tab switches; a list that stays empty never
		// satisfies this wait.
		Drive.waitUntil(() -> list.getCount() > 0);
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < list.getCount(); i++)
			nodes.add((Node) list.getItemAtPosition(i));
		// Sorting by path fixes the order, for example badge.png before beach.jpg in Photos.
		Collections.sort(nodes, (a, b) -> a.getPath().compareTo(b.getPath()));
		return nodes;
	}

	private static List<String> paths(List<Node> nodes) {
		List<String> paths = new ArrayList<String>();
		for (Node node : nodes)
			paths.add(node.getPath());
		return paths;
	}

	/**
	 * Read before any test runs so tearDown can restore the mount found at the start.
	 */
	private final int mount = App.currentMount;

	@After
	public void tearDown() {
		App.currentMount = mount;
	}

	@Before
	public void setUp() {
		Drive.start();
		activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	@Test
	public void tabsListTheDrivesPhotosMusicAndVideos() throws Exception {

		List<Node> photos = show(1);
		assertEquals(Arrays.asList("/webdav/sda1/Photos/badge.png", "/webdav/sda1/Photos/beach.jpg"), paths(photos));
		// Index 1 after sorting is beach.jpg, which must be an ImageFile.
		assertEquals(ImageFile.class, photos.get(1).getClass());
		assertEquals("Photos", activity.getSupportActionBar().getTitle());

		List<Node> music = show(2);
		assertEquals(Arrays.asList("/webdav/sda1/Music/quiet_song.mp3"), paths(music));
		// Music rows are AudioFileP objects carrying the sample track's artist and album.
		AudioFileP song = (AudioFileP) music.get(0);
		assertEquals("Sample Artist", song.getArtist());
		assertEquals("Sample Album", song.getAlbumTitle());

		List<Node> videos = show(3);
		assertEquals(Arrays.asList("/webdav/sda1/Videos/clip.mp4"), paths(videos));
		assertEquals(VideoFile.class, videos.get(0).getClass());
		// The video tab's action bar title comes from the tab_video string resource.
		assertEquals(App.instance().getString(R.string.tab_video), activity.getSupportActionBar().getTitle());
	}

	@Test
	public void deletesASelectedVideoAfterConfirm() throws Exception {
		// The nanoTime suffix gives the copy a fresh name, and it sits beside clip.mp4 so the
		// video tab shows two entries.
		File copy = new File(Drive.folder(), "sda1/Videos/del_" + System.nanoTime() + ".mp4");
		Files.copy(new File(Drive.folder(), "sda1/Videos/clip.mp4").toPath(), copy.toPath());
		try {
			assertEquals(2, show(3).size());
			assertTrue(WebdavDirectoryFragmentTest.longPress(fragment, copy.getName()));
			WebdavDirectoryFragmentTest.click(fragment.delete);
			WebdavDirectoryFragmentTest.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
			// rows polls the same fragment again, now expecting only the original clip.
			assertEquals(Arrays.asList("/webdav/sda1/Videos/clip.mp4"), paths(rows()));
			assertFalse(copy.exists());
		} finally {
			// Deleting again in finally removes the copy if an assertion failed before the app
			// deleted it.
			copy.delete();
		}
	}
}
