/*
 * Declares the operations for browsing and changing the nodes of one storage location: listing,
 * finding the root and the parent, create, rename, delete and transfers. DeviceNodeManager
 * implements them on the local file system.
 */
package com.gallevo.TtCloud.managers;

import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.TransferItem;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

public abstract class NodeManager {
	public abstract void check(Node node);

	/** 新增資料夾 */
	public abstract void create(Node node) throws IOException;

	/** 產生上一層目錄node */
	public abstract Node createBackNode();

	/** 產生node */
	public abstract Node createNode(Node node, String name);

	/** 刪除指定列表中的 node */
	public abstract void delete(ArrayList<Node> nodes);

	public abstract void delete(Node node);

	public abstract String encodePath(String path);

	public abstract File get(Node node) throws IOException;

	public abstract File get(String path) throws IOException;

	/** 下載檔案 */
	public abstract void get(TransferItem transferItem, PropertyChangeListener listener) throws IOException;

	public abstract Node getCurrentNode();

	/** get node's full path */
	public abstract String getFullPath(Node node);

	/** get 根目錄 node */
	public abstract Node getRootNode();

	/** 是否為根目錄 */
	public abstract Boolean isRoot();

	/** 列出該目錄底下的所有 nodes */
	public abstract ArrayList<Node> list(String filePath);

	public abstract void put(TransferItem transferItem, PropertyChangeListener listener) throws IOException;

	public abstract void rename(Node node, Node newNode) throws Exception;

	/**
	 * Orders nodes by name ignoring case, so "apple" sorts before "Banana", while a plain
	 * compareTo would put "Banana" first.
	 */
	protected class NodeComparator implements Comparator<Node> {
		@Override
		public int compare(Node f1, Node f2) {
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}
}
