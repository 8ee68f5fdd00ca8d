/*
 * Checks how NodeFactory chooses a node type and splits a path into name and parent, and how back
 * nodes are built for the drive and phone managers. Paths are plain strings or phone Files.
 * tearDown restores the device paths that the last test changes.
 */
package com.gallevo.TtCloud.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.factories.NodeFactory;
import com.gallevo.TtCloud.managers.DeviceNodeManager;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TtCloudTestRunner.class)
public class NodeRulesTest {

	private final String[] paths = { App.deviceRootPath, App.devicePath };

	@After
	public void tearDown() {
		App.deviceRootPath = paths[0];
		App.devicePath = paths[1];
	}

	@Test
	public void factoryChoosesTheTypeByTrailingSlashThenExtension() {
		// A trailing slash wins over the extension ("/a/x.jpg/" is a Folder), extensions match
		// regardless of case (S.MP3, m.MKV), and unknown ones such as .bin give UnknownFile.
		Object[][] cases = { { "/a/b/", Folder.class }, { "/a/x.jpg/", Folder.class },
				{ "/a/S.MP3", AudioFileP.class }, { "/a/m.MKV", VideoFile.class }, { "/a/p.jpeg", ImageFile.class },
				{ "/a/d.docx", DocFile.class }, { "/a/e.xlsx", ExcelFile.class }, { "/a/p.pptx", PptFile.class },
				{ "/a/m.pdf", PdfFile.class }, { "/a/n.txt", TextFile.class }, { "/a/noext", UnknownFile.class },
				{ "/a/fw.bin", UnknownFile.class } };
		for (Object[] c : cases)
			assertEquals((String) c[0], c[1], NodeFactory.create((String) c[0]).getClass());

		File dir = Drive.phoneStorage("rules");
		Node folder = NodeFactory.create(dir);
		assertEquals(Folder.class, folder.getClass());
		// A folder made from a File gets a trailing slash after its absolute path.
		assertEquals(dir.getAbsolutePath() + "/", folder.getPath());
	}

	@Test
	public void nameAndParentComeFromTheLastSegment() {
		// A trailing slash does not change the name, a repeated segment ("/b/b/") still splits at
		// the last one, and an empty path gives an empty name and parent.
		String[][] cases = { { "/a/b/", "b", "/a/" }, { "/a/b", "b", "/a/" }, { "/b/b/", "b", "/b/" },
				{ "/webdav/sda1/Photos/beach.jpg", "beach.jpg", "/webdav/sda1/Photos/" }, { "", "", "" } };
		for (String[] c : cases) {
			Node node = c[0].isEmpty() ? new UnknownFile("") : NodeFactory.create(c[0]);
			assertEquals(c[1], node.getName());
			assertEquals(c[2], node.getParentPath());
		}
	}

	@Test
	public void backNodeLeadsOneLevelUpToTheRoot() {
		Node back = NodeFactory.createBackNode("/a/b");
		// A slash is appended to the given path, and the name is the back-to-parent label.
		assertEquals("/a/b/", back.getPath());
		assertEquals(App.instance().getString(R.string.backToParent), back.getName());
		assertEquals("", NodeFactory.createBackNode("").getPath());

		WebdavNodeManager drive = WebdavNodeManager.instance();
		try {
			// One level below the drive root is not the root, and its back node leads to
			// wifiRootPath.
			App.wifiPath = "/webdav/sda1/";
			assertFalse(drive.isRoot());
			assertEquals(App.wifiRootPath, drive.createBackNode().getPath());
			// "/webdav" without a trailing slash still counts as the root.
			App.wifiPath = "/webdav";
			assertTrue(drive.isRoot());
		} finally {
			App.wifiPath = App.wifiRootPath;
		}

		File root = Drive.phoneStorage("back");
		new File(root, "sub").mkdir();
		DeviceNodeManager phone = DeviceNodeManager.instance();
		// Changes devicePath; tearDown restores it.
		App.devicePath = App.deviceRootPath + "sub/";
		assertFalse(phone.isRoot());
		assertEquals(App.deviceRootPath, phone.createBackNode().getPath());
	}
}
