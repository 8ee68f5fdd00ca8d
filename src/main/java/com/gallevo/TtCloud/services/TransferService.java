package com.gallevo.TtCloud.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.factories.HttpRequestFactory;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.DownloadItem;
import com.gallevo.TtCloud.items.TransferItem;
import com.gallevo.TtCloud.items.UploadItem;
import com.gallevo.TtCloud.managers.NodeManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;

/**
 * Runs queued transfers one at a time on a single AsyncTask; the queue and task are static, so
 * every service instance shares them.
 */
public class TransferService extends IntentService{
	public static final String TRANSFER_START = "com.gallevo.TtCloud.services.TransferService.TRANSFER_START";
	public static final String REMOVE_TRANSFER_ITEM = "com.gallevo.TtCloud.services.TransferService.REMOVE_TRANSFER_ITEM";
	public static final String KEY_REMOVE_TRANSFER_ITEM_ID = "KEY_REMOVE_TRANSFER_ITEM_ID";
	private static NodeManager nodeManager;
	public static CopyOnWriteArrayList<TransferItem> currentRunningItems = new CopyOnWriteArrayList<TransferItem>();
	private static AsyncTransfer asyncTransfer;
	public static TransferItem currentItem;
	
	int UpdateCnt=0;
	
	public TransferService() {
		super(null);
		// Each new service instance replaces the shared static nodeManager.
		nodeManager = NodeManagerFactory.create(App.WEBDAV);
	}
	@Override
	protected void onHandleIntent(Intent intent){
		final String action = intent.getAction();

		if (TRANSFER_START.equals(action)) { 
			startTransfer();
		}
		
		if(REMOVE_TRANSFER_ITEM.equals(action)){
			// With no id extra this is 0; the notification with that id is cancelled even when no
			// running item matches.
			int stopTransferItemId = intent.getIntExtra(KEY_REMOVE_TRANSFER_ITEM_ID, 0);
			TransferItem stopTransferItem = getTransferItem(stopTransferItemId);
			if(stopTransferItem!=null){
				removeItems(stopTransferItem);
			}
			NotificationManager mNotificationManager = (NotificationManager) App.instance().getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(stopTransferItemId);
		}
	}
	
	protected void startTransfer(){
		// Moves pending items head first, so their order is kept; the copy-on-write list lets the
		// background loop read while items are added.
		while(App.transferItems.size()>0){
			TransferItem item = App.transferItems.get(0);
			currentRunningItems.add(item);
			App.transferItems.remove(item);
			item.appendToList();
		}
		// Does nothing while a task exists; that task's loop rereads the list size, so newly added
		// items still run.
		startAsyncTransfer();
	}

	private void cancelAsyncTransfer() {
		if (asyncTransfer != null) {
			asyncTransfer.cancel(true);
			asyncTransfer = null;
		}
	}
	
	private TransferItem getTransferItem(int transferItemId){
		TransferItem transferItem = null;
		for(TransferItem item:currentRunningItems){
			if(item.getId() == transferItemId){
				transferItem = item;
				break;
			}
		}
		return transferItem;
	}

	private void removeItems(TransferItem stopTransferItem){
		if(stopTransferItem!=null){
			// Only the item being transferred has a live HTTP request to abort; queued items are
			// just marked failed and dropped.
			if(currentItem!=null && currentItem.getId() == stopTransferItem.getId()){
				// Clearing the task reference lets startAsyncTransfer create a fresh task for the
				// remaining items. The task is cancelled before its request is aborted, so that it
				// stops after this item and does not go on to the next one.
				cancelAsyncTransfer();
				if(currentItem instanceof UploadItem){
					String url = nodeManager.encodePath(App.wifiHost+
							currentItem.getDestinationNode().getPath() +
							currentItem.getSourceNode().getName());
					HttpPut httpPut = HttpRequestFactory.getHttpPut(url);
					// null while the request is not made yet or already ended
					if(httpPut!=null) httpPut.abort();
				}else if(currentItem instanceof DownloadItem){
					String sourcefullpath = currentItem.getSourceNode().getPath();
					// Strips the host so it is not doubled when the URL is rebuilt below as
					// WebdavNodeManager.get builds it (App.wifiPath is the drive tab's folder).
					sourcefullpath = sourcefullpath.replace(App.wifiHost,"");
					
					String url = nodeManager.encodePath(App.wifiHost+sourcefullpath);

					HttpGet httpGet = HttpRequestFactory.getHttpGet(url);
					if(httpGet!=null) httpGet.abort();
				}
			}

			stopTransferItem.failed();
			// Its notification goes, and the aborted task's own failed() cannot post it again.
			stopTransferItem.cancel();
			currentRunningItems.remove(stopTransferItem);
			
			// Restarts only when the stopped item was the current one, since only then was the
			// task cancelled.
			if(currentItem!=null && currentItem.getId() == stopTransferItem.getId()){
    			startAsyncTransfer();
    		}
		}
	}
	
	private void startAsyncTransfer() {
		if (asyncTransfer == null) {
			asyncTransfer = new AsyncTransfer();
			asyncTransfer.execute();
		}
	}
	
	//=========================
	// AsyncTask
	//=========================
	private class AsyncTransfer extends AsyncTask<Void, Void, Void> {
		PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Progress is reported on one event in 34: the 34th call sees 33 before the
				// increment, and the reset makes the count start again at 0.
				if(UpdateCnt++ > 32)
				{
					UpdateCnt=0;
					
					Long curTransferByteCount = (Long) event.getNewValue();
					currentItem.updateProgress(curTransferByteCount);
				}
			}
		};
		
		@Override
		protected Void doInBackground(Void... params) {
			// Items are removed in finally, so a failed transfer never stalls the queue.
			// A cancelled task stops here, leaving the queue to the task that replaced it; it
			// marks and removes only its own item.
			while (!isCancelled() && currentRunningItems.size() > 0) {
				TransferItem item = currentItem = currentRunningItems.get(0);
				
				currentItem.disableCancel();
				try {
					App.d("Start Transfer:"+currentItem.getSourceNode().getPath()+" > "+currentItem.getDestinationNode().getPath());
					if(currentItem instanceof UploadItem)
					{
						nodeManager.put(currentItem, propertyChangeListener);
					}
					else if(currentItem instanceof DownloadItem)
					{	
						nodeManager.get(currentItem, propertyChangeListener);
					}
					App.d("Transfer Finish:"+currentItem.getSourceNode().getPath()+" > "+currentItem.getDestinationNode().getPath());
					item.finished();
				} catch (FileNotFoundException e) {
					App.printStackTrace(e);
					item.failed();
				} catch (IOException e) {
					App.printStackTrace(e);
					item.failed();
				} catch (Exception e) {
					App.printStackTrace(e);
					item.failed();
				} finally {
					currentRunningItems.remove(item);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Clearing the static reference lets the next startAsyncTransfer start a new task;
			// items queued after the loop ended, while the reference was still set, start one now.
			TransferService.asyncTransfer = null;
			if (currentRunningItems.size() > 0)
				startAsyncTransfer();
			super.onPostExecute(result);
		}
	}
}
