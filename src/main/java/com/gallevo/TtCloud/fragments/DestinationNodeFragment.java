/*
 * Lets the user pick a destination folder for a set of selected nodes and queue one transfer per
 * node. A background AsyncUpdateList asks the NodeManager to list currentNode's path. Then, on the
 * UI thread, it keeps only folders, adds a back node when the manager is not at its root, and
 * installs a fresh NodeAdapter. Tapping a folder or back node makes it currentNode and lists
 * again. OK is accepted only while no listing runs; it adds transfer items to App.transferItems
 * and calls the listener.
 */
package com.gallevo.TtCloud.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.adapters.NodeAdapter;
import com.gallevo.TtCloud.factories.TransferItemFactory;
import com.gallevo.TtCloud.items.BackNode;
import com.gallevo.TtCloud.items.Folder;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.NodeManager;

import java.util.ArrayList;

public class DestinationNodeFragment extends SherlockDialogFragment implements AdapterView.OnItemClickListener {
	public NodeManager nodeManager;

	private ListView viewNodes;
	private ImageView viewLoading;
	private AnimationDrawable loadingAnimation;

	public NodeAdapter nodeAdapter;

	private AsyncUpdateList asyncUpdateList;

	private Handler handler = new Handler();

	/**
	 * No-op default so the button handlers can call the listener even if
	 * setDestinationNodeDialogListener is never called.
	 */
	private DestinationNodeDialogListener destinationNodeDialogListener = new DestinationNodeDialogListener() {

		@Override
		public void onCancelClick() {
		}

		@Override
		public void onOkClick() {
		}
	};

	/**
	 * Replaced, not filled, by each background listing; onPostExecute reads it to build the folder
	 * list.
	 */
	private ArrayList<Node> nodes = new ArrayList<Node>();
	/**
	 * Nodes to transfer; null only after the no-argument constructor, which onCreate takes as the
	 * signal to close the dialog.
	 */
	private ArrayList<Node> sourceNodes;
	/**
	 * True from onPreExecute until onPostExecute, so a cancelled task leaves it true;
	 * doPositiveClick ignores OK while it is set.
	 */
	private boolean isListing = false;
	private Node currentNode;
	Dialog DiskSelectDlg ;

	static DestinationNodeFragment newInstance(NodeManager nodeManager,
			ArrayList<Node> selectedItem) {
		DestinationNodeFragment fragment = new DestinationNodeFragment(
				nodeManager, selectedItem);
		return fragment;
	}

	public DestinationNodeFragment(NodeManager nodeManager,
			ArrayList<Node> selectedItem) {
		sourceNodes = selectedItem;
		this.nodeManager = nodeManager;
		this.currentNode = nodeManager.getRootNode();
		this.nodeAdapter = new NodeAdapter(nodes);
	}

	/**
	 * For the framework, which makes the fragment again when it recreates the activity. The
	 * selection and the listener went with the old activity, so onCreate closes that dialog.
	 */
	public DestinationNodeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (sourceNodes == null) {
			// Turning the dialog off first means no dialog is built for this instance before it is
			// dismissed.
			setShowsDialog(false);
			dismiss();
		}
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		final LayoutInflater layoutInflater = getActivity()
				.getLayoutInflater();
		final View v = layoutInflater.inflate(
				R.layout.fragment_destination_list, null, false);

		viewLoading = (ImageView) v.findViewById(R.id.loading);
		// The loading view's background must be an AnimationDrawable or this cast throws; its
		// animation is started half a second later on the UI thread, and onPreExecute starts it as
		// well.
		loadingAnimation = (AnimationDrawable) viewLoading.getBackground();
		viewLoading.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadingAnimation.start();
			}

		}, 500L);

		viewNodes = (ListView) v.findViewById(R.id.list_node);
		viewNodes.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		viewNodes.setItemsCanFocus(false);
		viewNodes.setOnItemClickListener(this);
		viewNodes.setAdapter(nodeAdapter);

		// Title is the localised label followed by the path, e.g. the label then /storage/ when
		// that folder is shown.
		builder.setTitle(
				App.instance().getString(R.string.dialog_destination_folder)
						+ currentNode.getPath());
		builder.setView(v);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				doPositiveClick();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				doNegativeClick();
			}
		});
		
		DiskSelectDlg = builder.create();
		return DiskSelectDlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The first listing starts here, and only when there is a selection to transfer.
		if (sourceNodes != null)
			startUpdateList();
		
		return container;
	}

	@Override
	public void onItemClick(AdapterView<?> listview, View view, int position,
			long id) {
		Node selectedNode = nodeAdapter.getItem(position);
		// Only folders and the back node navigate; position indexes the adapter installed by the
		// latest onPostExecute.
		if (selectedNode instanceof Folder || selectedNode instanceof BackNode) {
			currentNode = selectedNode;
			getDialog().setTitle(currentNode.getPath());
			startUpdateList();
		}
	}

	/**
	 * Cancelling the task means its onPostExecute will not run against the views of a paused
	 * dialog. onResume lists the folder again.
	 */
	@Override
	public void onPause() {
		cancelUpdateList();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// a listing cancelled by onPause never finished
		if (isListing && asyncUpdateList == null)
			startUpdateList();
	}

	public void setDestinationNodeDialogListener(
			DestinationNodeDialogListener destinationNodeDialogListener) {
		this.destinationNodeDialogListener = destinationNodeDialogListener;
	}

	public void setNodeManager(NodeManager nodeManager) {
		this.nodeManager = nodeManager;
	}

	public void updateList() {
		startUpdateList();
	}

	protected void doNegativeClick() {
		destinationNodeDialogListener.onCancelClick();
		dismiss();
	}

	protected void doPositiveClick() {
		if (!isListing) {
			if (!nodeManager.isRoot()) {
				dismiss();
				DiskSelectDlg.show();
			}
				
			// One transfer item per selected node, each going to currentNode; an empty selection
			// queues nothing but still reports onOkClick.
			for (Node node : sourceNodes)
				App.transferItems.add(TransferItemFactory.create(nodeManager, node,
						currentNode));
			destinationNodeDialogListener.onOkClick();
			dismiss();
		}
	}

	private void cancelUpdateList() {
		if (asyncUpdateList != null) {
			// Nulling the field lets onResume tell that a listing was cut short, and lets the next
			// start begin from scratch.
			asyncUpdateList.cancel(true);
			asyncUpdateList = null;
		}
	}

	private void startUpdateList() {
		// One listing at a time: an older task is cancelled so its result cannot overwrite a newer
		// folder.
		cancelUpdateList();
		asyncUpdateList = new AsyncUpdateList();
		asyncUpdateList.execute();
	}

	private class AsyncUpdateList extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; only the field is set here, and all view work waits for
			// onPostExecute.
			nodes = nodeManager.list(currentNode.getPath());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			final ArrayList<Node> nodeFolders = new ArrayList<Node>();

			// Below the root, OK is enabled and the back node goes first, at index 0; at the root,
			// OK is disabled only when the path is App.wifiRootPath or /storage/, and is otherwise
			// left as it was.
			if (!nodeManager.isRoot()) {
				nodeFolders.add(0, nodeManager.createBackNode());
				((AlertDialog)DiskSelectDlg).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
			}else 
				if(currentNode.getPath().equals(App.wifiRootPath) || currentNode.getPath().equals("/storage/"))
					((AlertDialog)DiskSelectDlg).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

			// only folders can be chosen as a destination
			for (Node node : nodes) {
				if (node instanceof Folder) {
					nodeFolders.add(node);
				}
			}

			viewLoading.setVisibility(View.GONE);
			loadingAnimation.stop();

			// A new adapter each time, so later clicks read positions from this filtered list.
			nodeAdapter = new NodeAdapter(nodeFolders);
			viewNodes.setAdapter(nodeAdapter);
			isListing = false;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background step: shows loading, blocks OK and
			// empties the list while the folder loads.
			viewLoading.setVisibility(View.VISIBLE);
			loadingAnimation.start();
			isListing = true;
			
			nodeAdapter.clearItem();
			nodeAdapter.notifyDataSetChanged();
			getDialog().setTitle(App.instance().getString(R.string.dialog_destination_folder)
					+ currentNode.getPath());
			super.onPreExecute();
		}
	}

	/**
	 * onOkClick follows the queuing of transfer items; onCancelClick runs just before the dialog
	 * is dismissed.
	 */
	public interface DestinationNodeDialogListener {
		public void onOkClick();

		public void onCancelClick();
	}
}
