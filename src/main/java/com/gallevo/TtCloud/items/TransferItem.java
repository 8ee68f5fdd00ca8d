/*
 * Notification that tracks one file transfer between a source node and a destination node. The
 * constructor builds a custom RemoteViews layout with the file name, a progress bar and a cancel
 * button; the button broadcasts a remove request carrying the item's id, and appendToList posts
 * the notification. While the transfer runs, updateProgress reposts the bar. finished or failed
 * replace the bar with a result text and make the notification dismissible, and cancel removes it.
 * The isCanceled flag, shared by these synchronized methods, keeps a removed notification from
 * being posted again.
 */
package com.gallevo.TtCloud.items;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.receivers.TransferReceiver;
import com.gallevo.TtCloud.services.TransferService;

public class TransferItem extends Notification {
	public static final int DOWNLOAD = 1;

	public static final int UPLOAD = 2;
	
	private boolean isCanceled = false;
	
	/**
	 * Byte count at the last repost, used to throttle updates.
	 */
	private Long progress = 0L;
	
	private NotificationManager notificationManager;

	private int id;

	/**
	 * Shared by all items; each new id is at least one above it.
	 */
	private static int lastId;
	
	private Node sourceNode;
	
	private Node destinationNode;

	public TransferItem(Node sourceNode, Node destinationNode) {

		this.notificationManager = (NotificationManager) App.instance().getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the low 32 bits of the current time and makes them non-negative, then above the
		// last id given, so items made in the same millisecond get ids of their own.
		this.id = (int) System.currentTimeMillis();
		this.id = (this.id<0) ? (0 - this.id) : this.id;
		this.id = lastId = Math.max(this.id, lastId + 1);
		this.sourceNode = sourceNode;
		this.destinationNode = destinationNode;

		// setting notification
		this.icon = R.drawable.ic_launcher;
		this.tickerText = sourceNode.getName();
		// The ongoing flag keeps the user from dismissing the notification while the transfer
		// runs.
		this.flags |= Notification.FLAG_ONGOING_EVENT;
		if (App.isTP81200QC()) {
			this.contentView = new RemoteViews(App.instance().getPackageName(),
					R.layout.notification_transfer_item_large);
		}
		else{
			this.contentView = new RemoteViews(App.instance().getPackageName(),
					R.layout.notification_transfer_item);
		}
		
		this.contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
		this.contentView.setTextViewText(R.id.name, sourceNode.getName());
		// The bar runs from 0 to 100 as a percentage and starts empty.
		this.contentView.setProgressBar(R.id.progress, 100, 0, false);
		
		Intent serviceIntent = new Intent(TransferReceiver.REMOVE_TRANSFER_ITEM);
		serviceIntent.putExtra(TransferService.KEY_REMOVE_TRANSFER_ITEM_ID, getId());
		// Using the item's id as the request code makes each item's PendingIntent distinct, since
		// extras alone do not tell such intents apart. FLAG_ONE_SHOT lets it fire only once.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(App.instance().getBaseContext(), getId(), serviceIntent,
		        PendingIntent.FLAG_ONE_SHOT);
		
		this.contentView.setOnClickPendingIntent(R.id.cancel,actionPendingIntent);
		// Tapping the notification body sends the same remove broadcast as the cancel button.
		this.contentIntent = actionPendingIntent;
		App.d("TransferItem:" + getId());
	}
	
	public void appendToList(){
		this.notificationManager.notify(getId(), this);
	}

	/**
	 * Removes the notification and marks the item canceled, so finished, failed and updateProgress
	 * stop reposting it. These four are synchronized, so the transfer's thread cannot repost it
	 * between the check and the removal.
	 */
	public synchronized void cancel() {
		App.d("cancel:" +getId());
		this.flags &= ~Notification.FLAG_ONGOING_EVENT;
		this.flags |= Notification.FLAG_AUTO_CANCEL;
		this.notificationManager = (NotificationManager) App.instance().getBaseContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is removed and isCanceled is set under the same lock, so the other
		// synchronized methods see both changes together.
		this.notificationManager.cancel(getId());
		isCanceled = true;
	}
	
	public void disableCancel(){
		
	}

	public synchronized void failed() {
		if (!isCanceled) {
			// Clearing the ongoing flag and adding auto-cancel lets the user swipe the result away
			// or dismiss it by tapping.
			this.flags &= ~Notification.FLAG_ONGOING_EVENT;
			this.flags |= Notification.FLAG_AUTO_CANCEL;

			this.contentView.setTextViewText(R.id.result, App.instance().getString(R.string.failed));
			this.contentView.setViewVisibility(R.id.result, View.VISIBLE);
			// The bar and the cancel button are hidden because the transfer has ended.
			this.contentView.setViewVisibility(R.id.progress, View.GONE);
			this.contentView.setViewVisibility(R.id.cancel, View.GONE);
			this.notificationManager.notify(getId(), this);
		}

	}

	public synchronized void finished() {
		if (!isCanceled) {
			this.flags &= ~Notification.FLAG_ONGOING_EVENT;
			this.flags |= Notification.FLAG_AUTO_CANCEL;
	
			this.contentView.setTextViewText(R.id.result, App.instance().getString(R.string.done));
			this.contentView.setViewVisibility(R.id.result, View.VISIBLE);
			this.contentView.setViewVisibility(R.id.progress, View.GONE);
			this.contentView.setViewVisibility(R.id.cancel, View.GONE);
			App.d("finished:" +getId());
			this.notificationManager.notify(getId(), this);
		}
	}

	public Node getDestinationNode() {
		return destinationNode;
	}

	public int getId(){
		return id;
	}
	
	public Node getSourceNode() {
		return sourceNode;
	}

	public synchronized void updateProgress(Long progress) {
		// Reposts only after at least 20480 bytes since the last repost. Smaller steps leave
		// this.progress untouched, so they add up until the threshold is crossed.
		if (progress-this.progress >= 20480 && !isCanceled){
			this.progress = progress;
			// Example: 250000 of 1000000 bytes gives 25 percent. The float cast stops integer
			// division from truncating the result to 0.
			int percent = (int) (((float) progress) / sourceNode.getContentLength() * 100);
			this.contentView.setProgressBar(R.id.progress, 100, percent, false);
	    	this.notificationManager.notify(getId(), this);
		}
	}
}
