/*
 * Photo tab on the WEBDAV mount: every listing asks a WEBDAV node manager for all images, whatever
 * path is requested, and shows them in a new NodeAdapter. onShow records WEBDAV as
 * App.currentMount and hides the new-folder button before calling the superclass's onShow.
 * EditActionMode adds download and delete actions. Download opens DestinationNodeFragment so the
 * user can choose a device folder for the selected items; delete asks for confirmation first.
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

public class ImageDirectoryFragment extends BaseDirectoryFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BaseSherlockFragmentActivity.FragmentKeyDownListener {
	/**
	 * Running listing task, cancelled and replaced by each updateList call.
	 */
	protected AsyncUpdateList asyncUpdateList;
	/**
	 * Separate WEBDAV manager, used by the listing task. The superclass gets its own instance
	 * of the same kind in the constructor.
	 */
	protected WebdavNodeManager nodeManager = (WebdavNodeManager) NodeManagerFactory.create(App.WEBDAV);

	public static ImageDirectoryFragment newInstance() {
		ImageDirectoryFragment fragment = new ImageDirectoryFragment();
		return fragment;
	}

	public ImageDirectoryFragment() {
		super(NodeManagerFactory.create(App.WEBDAV));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onShow() {
		App.currentMount = App.WEBDAV;
		activity.hideNewFolderButton();
		super.onShow();
	}

	@Override
	public void updateList(String path) {
		cancelUpdateList();
		currentPath = path;
		asyncUpdateList = new AsyncUpdateList();
		asyncUpdateList.execute();
	}

	@Override
	protected void cancelUpdateList() {
		if (asyncUpdateList != null) {
			asyncUpdateList.cancel(true);
			asyncUpdateList = null;
		}
	}

	@Override
	protected void onListUpdated() {
	}

	protected class AsyncUpdateList extends AsyncTask<Void, Void, Void> {
		private ActionBar actionBar;

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and fills the inherited nodes field that onPostExecute wraps.
			nodes = nodeManager.listImages();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			App.d("Image AsyncUpdateList onPostExecute");

			// Replaces the loading title set in onPreExecute.
			actionBar.setTitle(App.instance().getString(R.string.tab_photo));
			nodeAdapter = new NodeAdapter(nodes);
			setListAdapter(nodeAdapter);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			App.d("Image AsyncUpdateList onPreExecute");

			actionBar = activity.getSupportActionBar();
			actionBar.setTitle(App.instance().getString(R.string.loading));

			nodeAdapter.clearItem();
			nodeAdapter.notifyDataSetChanged();
			super.onPreExecute();
		}
	}

	/**
	 * Builds two always-shown actions; onPrepareActionMode returns false, so the mode's menu is
	 * left unchanged after creation.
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
					// The destination is browsed with the DEVICE manager, the one
					// DeviceDirectoryFragment uses.
					DestinationNodeFragment dialog = DestinationNodeFragment.newInstance(NodeManagerFactory.create(App.DEVICE), nodes);
					// OK or Cancel in the dialog is reported to dialogTransferListener, with OK
					// coming after the transfers are queued.
					dialog.setDestinationNodeDialogListener(dialogTransferListener);
					dialog.show(activity.getSupportFragmentManager(), "dialog");
					return false;
				}
			});

			delete = menu.add(app.getString(R.string.menu_delete));
			delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					ConfirmDialog confirmDialog = new ConfirmDialog(activity, App.instance().getString(R.string.dialog_delete_title),
							App.instance().getString(R.string.dialog_delete_message));
					// The deletion itself is left to deleteDialogListener once the user confirms.
					confirmDialog.setConfirmDialogListener(deleteDialogListener);
					confirmDialog.show();
					return false;
				}
			});

			// True so the action mode is shown.
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the mode clears the action-mode reference, leaves edit mode and switches the
			// adapter out of edit mode.
			actionMode = null;
			isEditMode = false;
			nodeAdapter.setEditMode(false);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

}
