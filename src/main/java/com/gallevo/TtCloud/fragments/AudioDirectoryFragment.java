/*
 * Shows the audio files of the WebDAV mount as a list, using BaseDirectoryFragment's shared fields
 * such as nodes, nodeAdapter, currentPath and activity. updateList cancels any running load and
 * starts an AsyncTask. Its pre-step shows a loading title and empties the list, its background
 * step fetches the audio nodes, and its post-step installs a new adapter and the music title. The
 * edit action mode offers download, which hands the selected nodes to a destination picker backed
 * by the device manager, and delete, which asks for confirmation first.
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

public class AudioDirectoryFragment extends BaseDirectoryFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, BaseSherlockFragmentActivity.FragmentKeyDownListener
{
	protected WebdavNodeManager nodeManager;
	protected AsyncUpdateList asyncUpdateList;
	
	public static AudioDirectoryFragment newInstance()
	{
		AudioDirectoryFragment fragment = new AudioDirectoryFragment();
		
		return fragment;
	}
	
	public AudioDirectoryFragment()
	{
		// The base class and nodeManager each get their own factory call, and the cast throws
		// ClassCastException if the WEBDAV manager is not a WebdavNodeManager.
		super(NodeManagerFactory.create(App.WEBDAV));
		
		nodeManager = (WebdavNodeManager) NodeManagerFactory.create(App.WEBDAV);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false leaves every key event unconsumed by this fragment.
		return false;
	}
	
	public void onShow()
	{
		// WebDAV is marked as the current mount before the base onShow runs.
		App.currentMount = App.WEBDAV;
		
		activity.hideNewFolderButton();
		
		super.onShow();
	}
	
	public void updateList(String path)
	{
		cancelUpdateList();
		
		// currentPath is updated for the base class, though the audio listing itself takes no path
		// argument.
		currentPath = path;
		
		asyncUpdateList = new AsyncUpdateList();
		asyncUpdateList.execute();
	}
	
	@Override
	protected void cancelUpdateList()
	{
		if (asyncUpdateList != null)
		{
			asyncUpdateList.cancel(true);
			asyncUpdateList = null;
		}
	}
	
	@Override
	protected void onListUpdated()
	{
		
	}
	
	protected class AsyncUpdateList extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The action bar is captured in onPreExecute and reused in onPostExecute; both of these
		 * run on the UI thread.
		 */
		private ActionBar actionBar;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			nodes = nodeManager.listAudios();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			App.d("Audio AsyncUpdateList onPostExecute");
			
			actionBar.setTitle(App.instance().getString(R.string.tab_music));
			
			nodeAdapter = new NodeAdapter(nodes);
			setListAdapter(nodeAdapter);
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			App.d("Audio AsyncUpdateList onPreExecute");
			
			actionBar = activity.getSupportActionBar();
			actionBar.setTitle(App.instance().getString(R.string.loading));
			
			// nodeAdapter must already exist when a load starts. Its old entries are cleared here
			// so the list shows empty while the load runs.
			nodeAdapter.clearItem();
			nodeAdapter.notifyDataSetChanged();
			
			super.onPreExecute();
		}
	}
	
	protected final class EditActionMode implements ActionMode.Callback
	{
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return false;
		}
		
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			App app = App.instance();
			
			transfer = menu.add(app.getString(R.string.menu_download));
			transfer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			transfer.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					ArrayList<Node> nodes = nodeAdapter.getSelectedItem();
					
					for (Node node : nodes)
					{
						App.d("node download:" + node.getPath());
					}
					
					// The DEVICE manager is the destination side; the selected nodes are the ones to
					// transfer.
					DestinationNodeFragment dialog = DestinationNodeFragment.newInstance(
							NodeManagerFactory.create(App.DEVICE), nodes);
					
					dialog.setDestinationNodeDialogListener(dialogTransferListener);
					dialog.show(activity.getSupportFragmentManager(), "dialog");
					
					return false;
				}
			});
			
			delete = menu.add(app.getString(R.string.menu_delete));
			delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// The delete itself is left to deleteDialogListener, which the dialog calls
					// back after the user answers.
					ConfirmDialog confirmDialog = new ConfirmDialog(activity, App.instance().getString(
							R.string.dialog_delete_title), App.instance().getString(R.string.dialog_delete_message));
					confirmDialog.setConfirmDialogListener(deleteDialogListener);
					confirmDialog.show();
					
					return false;
				}
			});
			
			return true;
		}
		
		public void onDestroyActionMode(ActionMode mode)
		{
			// Clearing these takes the fragment and its adapter out of edit mode when the action
			// mode closes.
			actionMode = null;
			isEditMode = false;
			
			nodeAdapter.setEditMode(false);
		}
		
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}
	}
}
