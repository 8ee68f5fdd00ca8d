/*
 * Implements NodeManager for the device's local file system, mapping each Node to a java.io.File
 * by its path. The current directory lives in App.devicePath: list() sets it after a successful
 * listing, and getCurrentNode, createBackNode and isRoot read it back, so they reflect the last
 * directory listed. check, create and deleteRecursive report failure by throwing runtime
 * exceptions. The list-based delete catches and logs these, while rename logs them and throws them
 * again.
 */
package com.gallevo.TtCloud.managers;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.factories.NodeFactory;
import com.gallevo.TtCloud.items.Folder;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.TransferItem;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DeviceNodeManager extends NodeManager {
	private static DeviceNodeManager manager;

	public static DeviceNodeManager instance() {
		if (manager == null)
			manager = new DeviceNodeManager();
		return manager;
	}

	@Override
	public void check(Node node) {
		check(new File(node.getPath()));
	}

	@Override
	public void create(Node node) {
		create(new File(node.getPath()));
	}

	@Override
	public Node createBackNode() {
		File file = new File(getCurrentNode().getPath());
		return NodeFactory.createBackNode(file.getParent());
	}

	@Override
	public Node createNode(Node node, String name) {
		Node child = null;
		try {
			File file = new File(new File(node.getPath()), name);
			child = NodeFactory.create(file);
		} catch (Exception e) {
			App.printStackTrace(e);
		}
		return child;
	}

	/**
	 * Every node is checked before anything is removed, so a missing or read-only node stops the
	 * batch before any file is touched. Failures are logged, not thrown.
	 */
	@Override
	public void delete(ArrayList<Node> nodes) {
		try {
			for (Node node : nodes)
				check(node);
			for (Node node : nodes)
				deleteRecursive(new File(node.getPath()));
		} catch (Exception e) {
			App.printStackTrace(e);
		}
	}

	@Override
	public void delete(Node node) {
		deleteRecursive(new File(node.getPath()));
	}

	@Override
	public String encodePath(String path) {
		return path;
	}

	@Override
	public File get(Node node) throws IOException {
		return new File(node.getPath());
	}

	@Override
	public File get(String path) throws IOException{
		return new File(path);
	}

	@Override
	public void get(TransferItem transferItem, PropertyChangeListener listener) throws IOException {
		
	}

	@Override
	public Node getCurrentNode() {
		return NodeFactory.create(new File(App.devicePath));
	}

	@Override
	public String getFullPath(Node node) {
		return node.getPath();
	}

	@Override
	public Node getRootNode() {
		return NodeFactory.create(App.deviceRootPath);
	}

	@Override
	public Boolean isRoot() {
		return App.devicePath.equals(App.deviceRootPath);
	}

	/**
	 * Entries whose names start with '.' are skipped. At the root, listFiles returns null for
	 * plain files and unreadable directories, so only listable directories appear there. Folders
	 * and files are sorted by name separately, and the files are appended after the folders: ".x",
	 * "b.txt", "Music", "a.jpg" give Music, a.jpg, b.txt. If the directory cannot be listed, the
	 * exception is logged, an empty list is returned and App.devicePath is left unchanged.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public ArrayList<Node> list(String currentDir) {
		ArrayList<Node> folders = new ArrayList<Node>();
		ArrayList<Node> nodes = new ArrayList<Node>();
		App.currentMount = App.DEVICE;
		try {
			File dir = new File(currentDir);
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.getName().charAt(0) != '.') {
					if (App.deviceRootPath.equals(currentDir)) {
						// at the root, only entries that can be listed are shown
						File[] children = file.listFiles();
						if (children != null) {
							Node node = NodeFactory.create(file);
							if (node instanceof Folder)
								folders.add(node);
							else
								nodes.add(node);
						}
					} else {
						Node node = NodeFactory.create(file);
						if (node instanceof Folder)
							folders.add(node);
						else
							nodes.add(node);
					}
				}
			}

			Collections.sort(folders, new NodeComparator());
			Collections.sort(nodes, new NodeComparator());

			for (Node node : nodes)
				folders.add(node);
			App.devicePath = currentDir;
		} catch (Exception e) {
			App.printStackTrace(e);
		}
		return folders;
	}

	@Override
	public void put(TransferItem transferItem, PropertyChangeListener listener) throws IOException {
		
	}

	/**
	 * Refuses a target that already exists, then requires the source to exist and be writable. A
	 * false result from renameTo becomes an exception, which is logged and thrown again to the
	 * caller.
	 */
	@Override
	public void rename(Node node, Node newNode) throws Exception {
		try {
			File file = new File(node.getPath());
			File newFile = new File(newNode.getPath());
			if (newFile.exists()) {
				throw new Exception("new FileName is exist.");
			} else {
				check(file);
				if (!file.renameTo(newFile))
					throw new Exception("rename failed.");
			}
		} catch (Exception e) {
			App.printStackTrace(e);
			throw e;
		}
	}

	/**
	 * A missing file throws NullPointerException and an unwritable one throws SecurityException.
	 * Failure is signalled only by these exceptions, never by a return value.
	 */
	private void check(File file) throws NullPointerException, SecurityException {
		if (!file.exists())
			throw new NullPointerException();
		if (!file.canWrite())
			throw new SecurityException();
	}

	private void create(File file) {
		if (file.exists()) {
			throw new RuntimeException();
		} else if (!file.mkdir()) {
			throw new RuntimeException();
		}
	}

	/**
	 * Children are removed before their directory, since File.delete only removes empty
	 * directories. If a check fails part-way through, the children already deleted stay deleted.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		check(fileOrDirectory);
		fileOrDirectory.delete();
	}
}
