/*
 * Shows the WebDAV video list as a directory fragment and lets the user download or delete
 * selected items through an action mode. updateList cancels any running load and starts an
 * AsyncUpdateList. That task empties the list and sets a loading title on the UI thread, fetches
 * the videos from the WebDAV node manager in the background, then installs a fresh NodeAdapter.
 * The action mode's download and delete items pass the adapter's selection to a destination dialog
 * or a confirm dialog. Ending the mode turns edit mode off again.
 */
package com.gallevo.TtCloud.fragments;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.activities.BaseSherlockFragmentActivity;
import com.gallevo.TtCloud.adapters.NodeAdapter;
import com.gallevo.TtCloud.dialogs.ConfirmDialog;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import java.util.ArrayList;

public class VideoDirectoryFragment extends BaseDirectoryFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		BaseSherlockFragmentActivity.FragmentKeyDownListener {

	public static VideoDirectoryFragment newInstance() {
		VideoDirectoryFragment f = new VideoDirectoryFragment();
		return f;
	}

	/**
	 * Loads the video list off the UI thread. onPreExecute and onPostExecute run on the UI thread
	 * around doInBackground. A task cancelled by cancelUpdateList gets onCancelled instead of
	 * onPostExecute, so a superseded load never installs its adapter.
	 */
	protected class AsyncUpdateList extends AsyncTask<Void, Void, Void> {

		private ActionBar actionBar;

		@Override
		protected Void doInBackground(Void... params) {
			// The result reaches the UI thread through the shared nodes field, which onPostExecute
			// reads back.
			nodes = nodeManager.listVideos();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			App.d("Video AsyncUpdateList onPostExecute");
			actionBar.setTitle(App.instance().getString(R.string.tab_video));
			// A new adapter is built rather than refilling the old one, which onPreExecute
			// emptied.
			nodeAdapter = new NodeAdapter(nodes);
			setListAdapter(nodeAdapter);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			App.d("Video AsyncUpdateList onPreExecute");
			// The action bar is kept in a field so onPostExecute can replace the loading title
			// once the list is ready.
			actionBar = activity.getSupportActionBar();
			actionBar.setTitle(App.instance().getString(R.string.loading));
			// Requires nodeAdapter to exist before the first load; stale entries are cleared so
			// they do not show while loading.
			nodeAdapter.clearItem();
			nodeAdapter.notifyDataSetChanged();
			super.onPreExecute();
		}

	}

	/**
	 * Callback for the selection action mode. Its two menu items carry their own click listeners,
	 * so onActionItemClicked reports nothing handled and onPrepareActionMode reports the menu
	 * unchanged.
	 */
	protected final class EditActionMode implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			App app = App.instance();
			transfer = menu.add(app.getString(R.string.menu_download));
			transfer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			transfer.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					ArrayList<Node> nodes = nodeAdapter.getSelectedItem();
					DestinationNodeFragment dialog = DestinationNodeFragment
							.newInstance(NodeManagerFactory.create(App.DEVICE),nodes);
					dialog.setDestinationNodeDialogListener(dialogTransferListener);
					dialog.show(activity.getSupportFragmentManager(), "dialog");
					// Returning false leaves the click unconsumed, so it falls through to
					// onActionItemClicked, which also returns false.
					return false;
				}
			});

			delete = menu.add(app.getString(R.string.menu_delete));
			delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					ConfirmDialog confirmDialog = new ConfirmDialog(activity,
							App.instance().getString(
									R.string.dialog_delete_title), App.instance()
									.getString(R.string.dialog_delete_message));
					confirmDialog.setConfirmDialogListener(deleteDialogListener);
					confirmDialog.show();
					return false;
				}
			});
			// Returning true lets the action mode start.
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Dropping the reference and the flag marks that no action mode is active any more.
			actionMode = null;
			isEditMode = false;
			nodeAdapter.setEditMode(false);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	/**
	 * Declared as WebdavNodeManager so that listVideos can be called on it. The cast throws
	 * ClassCastException if the factory returns another type for App.WEBDAV.
	 */
	protected WebdavNodeManager nodeManager = (WebdavNodeManager) NodeManagerFactory
			.create(App.WEBDAV);
	private AsyncUpdateList asyncUpdateList;

	public VideoDirectoryFragment() {
		super(NodeManagerFactory.create(App.WEBDAV));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports every key as unhandled.
		return false;
	}

	@Override
	public void onShow() {
		// Sets the shared App.currentMount before the base class runs its own show logic.
		App.currentMount = App.WEBDAV;
		activity.hideNewFolderButton();
		super.onShow();
	}

	@Override
	public void updateList(String path) {
		// Cancelling first keeps at most one load from this fragment running at a time, so a slow
		// earlier load cannot overwrite a newer one.
		cancelUpdateList();
		currentPath = path;
		asyncUpdateList = new AsyncUpdateList();
		asyncUpdateList.execute();
	}

	@Override
	protected void cancelUpdateList() {
		if (asyncUpdateList != null) {
			// cancel(true) may interrupt the worker thread. The reference is dropped so that a
			// second call does nothing.
			asyncUpdateList.cancel(true);
			asyncUpdateList = null;
		}
	}

	@Override
	protected void onListUpdated() {
		
	}
}
