/*
 * Lists firmware update files from a WEBDAV node manager and installs one on request. Each resume
 * clears the list and starts AsyncUpdateList, which sets the action-bar title to loading, fetches
 * listFirmwareUpdates off the UI thread and shows the result in a new NodeAdapter. Tapping a row
 * stores it in selectedNode and asks for confirmation. OK starts AsyncUpdateFirmware, which shows
 * a loading dialog, calls updateFirmware on that node and reports success or failure in an alert.
 * Both tasks use the activity cached in onActivityCreated.
 */
package com.gallevo.TtCloud.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.adapters.NodeAdapter;
import com.gallevo.TtCloud.dialogs.ConfirmDialog;
import com.gallevo.TtCloud.dialogs.LoadingDialog;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import java.util.ArrayList;

public class FirmwareUpdateFragment extends SherlockListFragment implements AdapterView.OnItemClickListener {
	private SherlockFragmentActivity activity;
	protected ArrayList<Node> nodes = new ArrayList<Node>();
	protected NodeAdapter nodeAdapter = new NodeAdapter(nodes);

	protected AsyncUpdateList asyncUpdateList;
	private AsyncUpdateFirmware asyncUpdateFirmware;
	private Node selectedNode;

	/**
	 * Confirming runs the update on selectedNode; cancelling leaves everything as it was.
	 */
	protected ConfirmDialog.ConfirmDialogListener updateFirmwareDialogListener = new ConfirmDialog.ConfirmDialogListener() {
		@Override
		public void onOkClick(DialogInterface dialog) {
			updateFirmware();
		}

		@Override
		public void onCancelClick(DialogInterface dialog) {
		}
	};

	/**
	 * The factory's result for App.WEBDAV must be a WebdavNodeManager, or creating this fragment
	 * throws ClassCastException.
	 */
	protected WebdavNodeManager nodeManager = (WebdavNodeManager) NodeManagerFactory.create(App.WEBDAV);

	public static FirmwareUpdateFragment newInstance() {
		FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cached for the tasks, which use it for the action bar and for dialogs.
		activity = (SherlockFragmentActivity) getActivity();

		// Opaque light-grey background, given as ARGB.
		getView().setBackgroundColor(0xFFF4F4F4);
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		getListView().setItemsCanFocus(false);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
		// Kept in a field because the update task reads it from there; execute() passes no nodes.
		selectedNode = nodeAdapter.getItem(position);
		App.d("select firmware update file:" + selectedNode.getPath());

		ConfirmDialog confirmDialog = new ConfirmDialog(activity, App.instance().getString(R.string.menu_firmware_update),
				App.instance().getString(R.string.dialog_update_message));
		confirmDialog.setConfirmDialogListener(updateFirmwareDialogListener);
		confirmDialog.show();
	}

	@Override
	public void onResume() {
		// On every resume the old adapter is emptied, then replaced, and a fresh listing is
		// started.
		if (nodeAdapter != null) {
			nodeAdapter.clearItem();
			nodeAdapter.notifyDataSetChanged();
		}

		nodeAdapter = new NodeAdapter(nodes);
		refreshList();
		super.onResume();
	}

	public void refreshList() {
		updateList();
	}

	public void updateFirmware() {
		// At most one update task: a running one is cancelled first.
		cancelUpdateFirmware();
		asyncUpdateFirmware = new AsyncUpdateFirmware();
		asyncUpdateFirmware.execute();
	}

	public void updateList() {
		cancelUpdateList();
		asyncUpdateList = new AsyncUpdateList();
		asyncUpdateList.execute();
	}

	protected void cancelUpdateFirmware() {
		if (asyncUpdateFirmware != null) {
			asyncUpdateFirmware.cancel(true);
			asyncUpdateFirmware = null;
		}
	}

	protected void cancelUpdateList() {
		if (asyncUpdateList != null) {
			asyncUpdateList.cancel(true);
			asyncUpdateList = null;
		}
	}

	protected class AsyncUpdateFirmware extends AsyncTask<Node, Void, Boolean> {
		/**
		 * Built with the task, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private LoadingDialog loadingDialog = LoadingDialog.createDialog(activity, false);

		@Override
		protected Boolean doInBackground(Node... nodes) {
			// Runs off the UI thread; the returned flag picks the success or failure message.
			return nodeManager.updateFirmware(selectedNode);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			App.d("Update Firmware Result:" + isSuccess);
			loadingDialog.dismiss();

			AlertDialog dialog = new AlertDialog.Builder(activity).create();
			dialog.setTitle(R.string.menu_firmware_update);
			dialog.setMessage(isSuccess ? App.instance().getString(R.string.dialog_update_successful) : App.instance().getString(R.string.dialog_update_failed));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, App.instance().getString(R.string.ok), new DialogInterface.OnClickListener() {
				// OK only closes the alert.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		}

		@Override
		protected void onPreExecute() {
			loadingDialog.show();
			super.onPreExecute();
		}
	}

	protected class AsyncUpdateList extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured in onPreExecute so onPostExecute can set the final title.
		 */
		private ActionBar actionBar;

		@Override
		protected Void doInBackground(Void... params) {
			nodes = nodeManager.listFirmwareUpdates();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			App.d("Firmware AsyncUpdateList onPostExecute");

			actionBar.setTitle(App.instance().getString(R.string.menu_firmware_update));
			// A new adapter over the freshly fetched list, so later clicks read positions from it.
			nodeAdapter = new NodeAdapter(nodes);
			setListAdapter(nodeAdapter);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			App.d("Firmware AsyncUpdateList onPreExecute");

			actionBar = activity.getSupportActionBar();
			actionBar.setTitle(App.instance().getString(R.string.loading));

			// Empties the shown list while loading.
			nodeAdapter.clearItem();
			nodeAdapter.notifyDataSetChanged();
			super.onPreExecute();
		}
	}
}
