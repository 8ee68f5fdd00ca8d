/*
 * Shows the nodes at one location of a NodeManager as a multiple-choice list, moves between
 * folders on click and on the back key, and opens files or passes media to viewers. updateList
 * cancels any running AsyncUpdateList and starts a new one, which lists currentPath in the
 * background. On the UI thread it then adds a back entry below the root, sets the action bar
 * title, binds a new NodeAdapter and calls the subclass hook onListUpdated. A long click starts an
 * EditActionMode; its open, transfer, rename and delete items are enabled by how many and what
 * kind of rows are selected, and its dialog listeners finish the mode and reload the list. onShow
 * and onHide compare the fragment's name with the activity's current tab to start and stop
 * loading.
 */
package com.gallevo.TtCloud.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.activities.BaseSherlockFragmentActivity;
import com.gallevo.TtCloud.activities.DashboardActivity;
import com.gallevo.TtCloud.activities.ImageActivity;
import com.gallevo.TtCloud.activities.VideoActivity;
import com.gallevo.TtCloud.activities.VideoPlayerActivity;
import com.gallevo.TtCloud.adapters.NodeAdapter;
import com.gallevo.TtCloud.dialogs.ConfirmDialog;
import com.gallevo.TtCloud.dialogs.InputDialog;
import com.gallevo.TtCloud.dialogs.LoadingDialog;
import com.gallevo.TtCloud.dialogs.RenameDialog;
import com.gallevo.TtCloud.factories.HttpRequestFactory;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.AudioFileP;
import com.gallevo.TtCloud.items.BackNode;
import com.gallevo.TtCloud.items.Folder;
import com.gallevo.TtCloud.items.ImageFile;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.VideoFile;
import com.gallevo.TtCloud.managers.DeviceNodeManager;
import com.gallevo.TtCloud.managers.NodeManager;
import com.gallevo.TtCloud.managers.WebdavNodeManager;
import com.gallevo.TtCloud.services.TransferService;
import com.gallevo.TtCloud.utils.CompatibilityUtil;
import com.gallevo.TtCloud.utils.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;

/**
 * Subclasses supply onListUpdated and set name, which must match the host DashboardActivity's tab
 * name for onShow to load anything.
 */
public abstract class BaseDirectoryFragment extends
		SherlockListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		BaseSherlockFragmentActivity.FragmentKeyDownListener {

	protected Context context;
	protected DashboardActivity activity;
	protected Fragment currentFragment;
	protected ActionMode actionMode;
	/**
	 * Replaced as a whole by each background listing, so an adapter built on an earlier list no
	 * longer matches it until onPostExecute builds a new one.
	 */
	protected ArrayList<Node> nodes = new ArrayList<Node>();
	protected NodeAdapter nodeAdapter = new NodeAdapter(nodes);
	/**
	 * True from the long click that starts an EditActionMode until onDestroyActionMode; it decides
	 * whether a row click toggles selection or opens the row.
	 */
	protected Boolean isEditMode = false;
	/**
	 * These items stay null until the first action mode is created; rename is only created for a
	 * DeviceNodeManager, which is why its uses are null-checked.
	 */
	public MenuItem open;
	protected MenuItem delete;
	protected MenuItem rename;
	protected MenuItem transfer;
	/**
	 * Path given to nodeManager.list on each reload; navigation and the back key change it before
	 * calling updateList.
	 */
	protected String currentPath = "";
	protected NodeManager nodeManager;
	protected AsyncUpdateList asyncUpdateList;
	protected String name;
	private Node currentNode;
	/**
	 * Set while the fragment is the visible tab, so repeated onShow calls do not start a second
	 * load.
	 */
	private boolean onShow;

	public BaseDirectoryFragment(NodeManager nodeManager) {
		super();
		this.nodeManager = nodeManager;
		// Starts at whatever node the manager is positioned on when the fragment is built.
		currentPath = nodeManager.getCurrentNode().getPath();
	}

	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	public Node getCurrentNode() {
		return nodeManager.getCurrentNode();
	}

	public String getName() {
		return name;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the tab name first, since onShow compares it with the current tab.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("name")) {
				setName(savedInstanceState.getString("name"));
			}
		}

		// The cast requires a DashboardActivity host; any other activity fails here with a
		// ClassCastException.
		activity = (DashboardActivity) getActivity();
		getView().setBackgroundColor(0xFFF4F4F4);
		// Multiple choice lets edit mode keep several rows selected at once.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setItemsCanFocus(false);
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
		// Reloads only when this fragment is the current tab; onShow's own flag skips the load if
		// it is already shown.
		if (dashboardActivity.getCurrentTabName().equals(name)) {
			onShow();
		}
		context = getActivity();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Clears the shown flag so the next onShow loads again, and cancels any listing so a hidden
	 * tab does not rebind its list.
	 */
	public void onHide() {
		App.d(name + " DirectoryFragment onHide , when " + activity.getCurrentTabName());
		onShow = false;
		cancelUpdateList();
		finishActionMode();
		nodeAdapter.clearItem();
		nodeAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
		Node node = nodeAdapter.getItem(position);

		// Menu state is derived again from the new selection: open and rename need exactly one
		// row, delete and transfer at least one. For example, with two files selected, open is
		// disabled and delete is enabled.
		if (isEditMode) {
			node.toggleSelected();
			int count = nodeAdapter.getSelectedCount();
			open.setEnabled(count == 1);
			if (rename != null)
				rename.setEnabled(count == 1);
			delete.setEnabled(count > 0);
			transfer.setEnabled(count > 0);

			ArrayList<Node> list = nodeAdapter.getSelectedItem();
			// The loop stops at the first BackNode or Folder it finds, in list order. The back entry
			// is row 0, so once it is selected it is found first and everything is disabled.
			for (Node item : list) {

				if (item instanceof BackNode) {
					open.setEnabled(false);
					if (rename != null)
						rename.setEnabled(false);
					delete.setEnabled(false);
					transfer.setEnabled(false);
					break;
				}
				// A selected folder disables only open and transfer; delete and rename keep the
				// state the count gave them.
				if (item instanceof Folder) {
					transfer.setEnabled(false);
					open.setEnabled(false);
					break;
				}

			}
		} else {
			// Outside edit mode, folders and the back entry navigate; image, video and audio files
			// fill App.showNodes for a viewer; any other file is downloaded and offered to a
			// chooser.
			if (node instanceof Folder || node instanceof BackNode) {
				currentPath = node.getPath();
				updateList(currentPath);

			} else {
				if (node instanceof ImageFile) {
					setShowNodes(node);
					showImageFragment();
				} else if (node instanceof VideoFile) {
					setShowNodes(node);
					showVideoFragment();
				} else if (node instanceof AudioFileP) {					
					setShowNodes(node);
					showAudioFragment();
				} else {
					AsyncTaskOpenFile openFileTask = new AsyncTaskOpenFile();
					openFileTask.execute(node);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listview, View view, int position, long id) {
		boolean result = false;
		// Returns true only when this call starts a new edit mode; it returns false while a mode
		// is already active and in the excluded root case below.
		if (actionMode == null) {
			// No edit mode at the root of the Wi-Fi Huber WebDAV tab
			if (name.equals("Wi-Fi Huber")) {
				if (nodeManager instanceof WebdavNodeManager) {
					if (nodeManager.isRoot())
						return result;
				}
			}
			// Starting the mode runs EditActionMode.onCreateActionMode, which creates the menu
			// items that the loop below relies on.
			actionMode = activity.startActionMode(new EditActionMode());
			actionMode.invalidate();
			isEditMode = true;
			nodeAdapter.setEditMode(true);
			Node node = nodeAdapter.getItem(position);
			// The pressed row starts selected; the menu items keep their default enabled state
			// unless it is a back entry or a folder.
			node.selected();

			ArrayList<Node> list = nodeAdapter.getSelectedItem();
			for (Node item : list) {

				if (item instanceof BackNode) {
					open.setEnabled(false);
					if (rename != null)
						rename.setEnabled(false);
					delete.setEnabled(false);
					transfer.setEnabled(false);
					break;
				}
				if (item instanceof Folder) {
					transfer.setEnabled(false);
					open.setEnabled(false);
					break;
				}

			}
			result = true;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Below the root, the back key moves to the parent and is consumed; at the root it returns
		// false and the activity handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!nodeManager.isRoot()) {
				currentPath = nodeManager.getCurrentNode().getParentPath();
				updateList(currentPath);
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		// Loads the list on resume when this is the current tab.
		onShow();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the tab name so onActivityCreated can restore it after recreation.
		outState.putString("name", name);
		super.onSaveInstanceState(outState);
	}

	public void onShow() {
		DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
		context = getActivity();
		// Refreshes the context on every call, but loads only on the change from hidden to visible
		// for the matching tab.
		if (dashboardActivity.getCurrentTabName().equals(name) && !onShow) {
			onShow = true;
			App.d(name + " DirectoryFragment onShow , when " + dashboardActivity.getCurrentTabName());
			nodeAdapter = new NodeAdapter(nodes);
			refreshList();
		}
	}

	public void refreshList() {
		updateList(currentPath);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Keeps at most one listing running: cancel(true) stops the earlier AsyncTask, and a cancelled
	 * AsyncTask does not run onPostExecute, so older results never replace newer ones.
	 */
	public void updateList(String path) {
		cancelUpdateList();
		currentPath = path;
		asyncUpdateList = new AsyncUpdateList();
		asyncUpdateList.execute();
	}

	/**
	 * Collects the listed nodes with the same MIME type as the selected node into
	 * App.showNodes and records the selected node's position among them.
	 * 
	 * @param selectedNode
	 */
	protected void setShowNodes(Node selectedNode) {
		// The counter i only advances for nodes of the selected MIME type, so the stored position
		// indexes App.showNodes. For example, with nodes [a.txt, b.jpg, c.jpg] and c.jpg selected,
		// a.txt is skipped, b.jpg makes i 1, and c.jpg matches by name before i advances, so the
		// position is 1 in [b.jpg, c.jpg]. If names repeat, the last match wins.
		App.currentShowFileType = selectedNode;
		App.showNodes = new ArrayList<Node>();
		int i = 0;
		for (Node node : nodes) {
			if (node.getName().equals(selectedNode.getName()))
				App.currentShowPosition = i;
			if (node.getMIMEType().equals(selectedNode.getMIMEType())) {
				App.showNodes.add(node);
				++i;
			}
		}
	}

	/**
	 * Called on the UI thread after the new adapter has been set.
	 */
	protected abstract void onListUpdated();

	protected void cancelUpdateList() {
		if (asyncUpdateList != null) {
			asyncUpdateList.cancel(true);
			asyncUpdateList = null;
		}
	}

	/**
	 * The steps run in order: onPreExecute shows a loading title and empties the list,
	 * doInBackground replaces nodes, and onPostExecute builds and binds the new adapter.
	 */
	protected class AsyncUpdateList extends AsyncTask<Void, Void, Void> {
		private ActionBar actionBar;

		@Override
		protected Void doInBackground(Void... params) {
			App.d(name + " AsyncUpdateList doInBackground");
			nodes = nodeManager.list(currentPath);
			App.d(name + " AsyncUpdateList doneInBackground");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			App.d(name + " AsyncUpdateList onPostExecute");
			// Empties the old adapter before the back entry is added and the new list is bound.
			nodeAdapter.clearItem();
			nodeAdapter.notifyDataSetChanged();
			if (!nodeManager.isRoot()) {
				// Puts the back entry at index 0, which makes it the first selected item that
				// onItemClick's loop meets.
				nodes.add(0, nodeManager.createBackNode());
			}
			// The leading "/webdav" part is removed from the path before it is shown as the title.
			actionBar.setTitle(currentPath.replaceFirst("/webdav", ""));
			nodeAdapter = new NodeAdapter(nodes);
			setListAdapter(nodeAdapter);
			onListUpdated();
			App.d(name + " AsyncUpdateList doonPreExecute");
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			App.d(name + " AsyncUpdateList onPreExecute");
			// Reads the action bar on the UI thread and keeps it for onPostExecute.
			actionBar = activity.getSupportActionBar();
			actionBar.setTitle(App.instance().getString(R.string.loading));
			if (nodeAdapter.getCount() > 0) {
				nodeAdapter.clearItem();
				nodeAdapter.notifyDataSetChanged();
			}
			App.d(name + " AsyncUpdateList doonPreExecute");
			super.onPreExecute();
		}

	}

	/**
	 * Downloads one file through nodeManager.get while a cancellable loading dialog is shown, then
	 * offers the local copy to a chooser. The dialog is built in the constructor from context,
	 * which onShow must already have set.
	 */
	protected class AsyncTaskOpenFile extends AsyncTask<Node, Void, Void> {

		private Node selectedNode;
		private LoadingDialog loadingDialog;
		private File temp;

		public AsyncTaskOpenFile() {
			loadingDialog = LoadingDialog.createDialog(
					context, true);
		}

		@Override
		protected Void doInBackground(Node... params) {
			this.selectedNode = params[0];
			try {
				// On an IOException temp stays null, so onPostExecute opens no chooser.
				temp = nodeManager.get(selectedNode);
			} catch (IOException e) {
				loadingDialog.dismiss();
				App.printStackTrace(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				loadingDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);

				if (temp != null) {
					// Builds a file URI from the downloaded copy and pairs it with the node's MIME
					// type.
					Uri uri = Uri.parse("file://" + temp.getPath());
					intent.setDataAndType(uri, selectedNode.getMIMEType());

					startActivity(Intent.createChooser(intent, App.instance().getString(R.string.dialog_open_with)));
				}
				super.onPostExecute(result);
			} catch (Exception e) {
				App.printStackTrace(e);
			}

		}

		@Override
		protected void onPreExecute() {
			loadingDialog
					.setLoadingDialogListener(new LoadingDialog.LoadingDialogListener() {

						@Override
						public void onCancelClick(DialogInterface dialog) {
							// Takes App.wifiHost out of the node path and puts it back before
							// encoding, so paths with or without the host give the same URL; the
							// HttpGet that HttpRequestFactory returns for that URL is aborted. Any
							// exception in this lookup is ignored.
							try {
								String path = selectedNode.getPath();
								path = path.replace(App.wifiHost, "");
								HttpGet httpGet = HttpRequestFactory.getHttpGet(nodeManager.encodePath(App.wifiHost + path));
								if (httpGet != null)
									httpGet.abort();
							} catch (Exception e) {

							}
						}
					});
			loadingDialog.show();
			super.onPreExecute();
		}

	}

	/**
	 * Phones open a separate activity, which is VideoActivity for audio too; other devices show
	 * the fragment inside the dashboard.
	 */
	protected void showAudioFragment() {
		if (CompatibilityUtil.isPhone()) {
			Intent intent = new Intent(activity, VideoActivity.class);
			startActivity(intent);
		} else {
			activity.showAudioFragment();
		}
	}

	protected void showImageFragment() {
		if (CompatibilityUtil.isPhone()) {
			Intent intent = new Intent(activity, ImageActivity.class);
			startActivity(intent);
		} else {
			activity.showImageFragment();
		}
	}

	private ArrayList<Node> playList;

	/**
	 * Reads App.showNodes and App.currentShowPosition as set by setShowNodes, and returns null
	 * when the list is missing or empty; otherwise it returns the encoded full path of the current
	 * node.
	 */
	protected String getCurrentMediaPath() {
		String mediaPath = null;
		playList = App.showNodes;
		if (playList == null || playList.size() == 0)
			return mediaPath;
		currentNode = playList.get(App.currentShowPosition);

		String path = NodeManagerFactory.create().getFullPath(currentNode);

		// When currentMount is DEVICE, paths under deviceRootPath become file URIs, with "/mnt"
		// prepended unless the root is "/storage/". Any other path switches currentMount to WEBDAV and
		// keeps the plain full path.
		if (App.currentMount == App.DEVICE) {
			if (path.indexOf(App.deviceRootPath) == 0) {
				if ("/storage/".equals(App.deviceRootPath)) {
					path = "file:///" + NodeManagerFactory.create().getFullPath(currentNode);
				} else {
					path = "file:///mnt" + NodeManagerFactory.create().getFullPath(currentNode);
				}
			} else {
				// Besides choosing the plain path, this also changes App.currentMount for later
				// callers.
				App.currentMount = App.WEBDAV;
				path = NodeManagerFactory.create().getFullPath(currentNode);
			}
		}

		mediaPath = NodeManagerFactory.create().encodePath(path);
		return mediaPath;
	}

	protected void showVideoFragment() {

		// The path may be null when no media list has been set.
		String readMediaPath = getCurrentMediaPath();
		VideoPlayerActivity.start(getActivity(), readMediaPath);
	}

	/**
	 * Shared by the download and upload dialogs; on OK it starts TransferService with the start
	 * action, and finishing the mode leaves edit mode.
	 */
	protected DestinationNodeFragment.DestinationNodeDialogListener dialogTransferListener = new DestinationNodeFragment.DestinationNodeDialogListener() {
		@Override
		public void onOkClick() {
			// The transfer is started by an intent naming the service and its start action; the
			// selection has already been passed to the destination dialog.
			Intent intent = new Intent(TransferService.TRANSFER_START, null, activity, TransferService.class);
			activity.startService(intent);
			actionMode.finish();
		}

		@Override
		public void onCancelClick() {
		}
	};

	/**
	 * Builds the edit menu once in onCreateActionMode. Each item handles its own click, so
	 * onActionItemClicked returns false, and onPrepareActionMode returns false so invalidate does
	 * not rebuild it.
	 */
	protected final class EditActionMode implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// item open , media play
			App app = App.instance();
			open = menu.add(app.getString(R.string.menu_open));
			open.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			open.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Acts on the first selected node only, which open's count-of-one rule ensures
					// is the only one. Video, audio and unknown streams go to a chooser by their
					// encoded full path and leave the mode open; other files are downloaded first
					// and the mode is finished.
					ArrayList<Node> list = nodeAdapter.getSelectedItem();
					int mediaType = MediaUtil.getMediaType(list.get(0).getName());
					if (mediaType == MediaUtil.mediaTypeVideo || mediaType == MediaUtil.mediaTypeUnknowStream
							|| mediaType == MediaUtil.mediaTypeAudio) {
						String path = NodeManagerFactory.create().getFullPath(list.get(0));
						path = nodeManager.encodePath(path);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.parse(path);
						intent.setDataAndType(uri, list.get(0).getMIMEType());
						startActivity(Intent.createChooser(intent, App.instance().getString(R.string.dialog_open_with)));
					} else {
						AsyncTaskOpenFile openFileTask = new AsyncTaskOpenFile();
						openFileTask.execute(list.get(0));
						actionMode.finish();
					}
					return false;
				}

			});

			// The transfer item depends on the manager: a WebDAV list offers download to a DEVICE
			// destination, and any other offers upload to a WEBDAV destination.
			if (nodeManager instanceof WebdavNodeManager) {
				transfer = menu.add(app.getString(R.string.menu_download));
				transfer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				transfer.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						ArrayList<Node> list = nodeAdapter.getSelectedItem();
						for (Node node : list) {
							App.d("node download:" + node.getPath());
						}
						DestinationNodeFragment dialog = DestinationNodeFragment.newInstance(NodeManagerFactory
								.create(App.DEVICE), list);
						dialog.setDestinationNodeDialogListener(dialogTransferListener);
						dialog.show(activity.getSupportFragmentManager(), "dialog");
						return false;
					}
				});
			} else {
				transfer = menu.add(app.getString(R.string.menu_upload));
				transfer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				transfer.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						ArrayList<Node> list = nodeAdapter.getSelectedItem();
						DestinationNodeFragment dialog = DestinationNodeFragment.newInstance(NodeManagerFactory
								.create(App.WEBDAV), list);
						dialog.setDestinationNodeDialogListener(dialogTransferListener);
						dialog.show(activity.getSupportFragmentManager(), "dialog");
						return false;
					}
				});
			}

			// Rename is offered only for device storage, so rename stays null for other managers.
			if (nodeManager instanceof DeviceNodeManager) {
				rename = menu.add(app.getString(R.string.menu_rename));
				rename.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				rename.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						ArrayList<Node> list = nodeAdapter.getSelectedItem();
						RenameDialog renameDialog = new RenameDialog(activity, list.get(0).getName());
						renameDialog.setInputDialogListener(renameDialogListener);
						renameDialog.show();
						return false;
					}
				});
			}
			delete = menu.add(app.getString(R.string.menu_delete));
			delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					ConfirmDialog confirmDialog = new ConfirmDialog(activity,
							App.instance().getString(R.string.dialog_delete_title),
							App.instance().getString(R.string.dialog_delete_message));
					confirmDialog.setConfirmDialogListener(deleteDialogListener);
					confirmDialog.show();
					return false;
				}
			});

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing actionMode lets the next long click start a new mode.
			actionMode = null;
			isEditMode = false;
			nodeAdapter.setEditMode(false);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	// 刪除檔案按下後的事件handler
	protected ConfirmDialog.ConfirmDialogListener deleteDialogListener = new ConfirmDialog.ConfirmDialogListener() {
		@Override
		public void onOkClick(DialogInterface dialog) {
			// The finally block ends edit mode and reloads the list whether or not the delete
			// succeeded.
			try {
				ArrayList<Node> list = nodeAdapter.getSelectedItem();
				nodeManager.delete(list);

			} catch (Exception e) {
				App.printStackTrace("delete file fail.", e);
			} finally {
				actionMode.finish();
				refreshList();
			}
		}

		@Override
		public void onCancelClick(DialogInterface dialog) {
			// Cancel leaves the selection and the mode as they were.
			actionMode.invalidate();
		}
	};

	protected InputDialog.InputDialogListener renameDialogListener = new InputDialog.InputDialogListener() {

		@Override
		public void onOkClick(DialogInterface dialog, String itemName) {
			try {
				// The new node is built under the manager's current node with the typed name, then
				// the first selected node is renamed to it; the finally block ends the mode and
				// reloads either way.
				Node deviceNode = nodeManager.getCurrentNode();
				Node newNode = nodeManager.createNode(deviceNode, itemName);
				ArrayList<Node> list = nodeAdapter.getSelectedItem();
				nodeManager.rename(list.get(0), newNode);
			} catch (Exception e) {
				App.printStackTrace("rename file fail.", e);
			} finally {
				actionMode.finish();
				refreshList();
			}
		}

		@Override
		public void onCancelClick(DialogInterface dialog, String itemName) {
		}

	};
}
