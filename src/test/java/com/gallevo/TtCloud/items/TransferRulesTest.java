/*
 * Checks which transfer item TransferItemFactory makes, that items get distinct ids, and how
 * progress updates an item's view and notification. bar inflates the item's remote content view to
 * read its progress bar.
 */
package com.gallevo.TtCloud.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.factories.NodeFactory;
import com.gallevo.TtCloud.factories.TransferItemFactory;
import com.gallevo.TtCloud.managers.DeviceNodeManager;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(TtCloudTestRunner.class)
public class TransferRulesTest {

	@Test
	public void theDestinationsManagerGivesTheDirection() {
		Node driveFile = NodeFactory.create("/webdav/sda1/Photos/beach.jpg");
		Node phoneFile = NodeFactory.create("/sdcard/Docs/notes.txt");
		// The destination's manager sets the direction: the phone manager gives a download, the
		// drive manager gives an upload.
		assertTrue(TransferItemFactory.create(DeviceNodeManager.instance(), driveFile, NodeFactory.create("/sdcard/Docs/")) instanceof DownloadItem);
		assertTrue(TransferItemFactory.create(WebdavNodeManager.instance(), phoneFile, NodeFactory.create("/webdav/sda1/")) instanceof UploadItem);
	}

	@Test
	@Config(instrumentedPackages = "com.gallevo.TtCloud.items") // its clock then stands still, as a fast phone's would
	public void itemsMadeInOneLoopGetIdsOfTheirOwn() {
		// The set removes duplicates, so a size of 10 means every id is distinct, even when the
		// items are made at the same instant.
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < 10; i++)
			ids.add(new DownloadItem(NodeFactory.create("/webdav/sda1/" + i + ".txt"), NodeFactory.create("/sdcard/")).getId());
		assertEquals(10, ids.size());
	}

	@Test
	public void progressShowsInStepsOfAtLeast20KBAsAPercentOfTheSize() {
		Node source = NodeFactory.create("/webdav/sda1/Videos/clip.mp4");
		// With 100000 bytes: 10000 is below the 20000 step, so 0 and no notification; 25000 shows
		// 25 %; 40000 is only 15000 further, so it stays 25; 100000 shows 100.
		source.setContentLength(100000L);
		TransferItem item = new DownloadItem(source, NodeFactory.create("/sdcard/Movies/"));
		NotificationManager notifications = (NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);

		item.updateProgress(10000L);
		assertEquals(0, bar(item));
		assertNull(shadowOf(notifications).getNotification(item.getId()));
		item.updateProgress(25000L);
		assertEquals(25, bar(item));
		assertNotNull(shadowOf(notifications).getNotification(item.getId()));
		item.updateProgress(40000L);
		assertEquals(25, bar(item));
		item.updateProgress(100000L);
		assertEquals(100, bar(item));

		// After a cancel, further progress is ignored and the notification is removed.
		item.cancel();
		item.updateProgress(200000L);
		assertEquals(100, bar(item));
		assertNull(shadowOf(notifications).getNotification(item.getId()));
	}

	private static int bar(TransferItem item) {
		App app = App.instance();
		// Applies the RemoteViews to a throwaway FrameLayout only to read the bar's value.
		return ((ProgressBar) item.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.progress)).getProgress();
	}
}
