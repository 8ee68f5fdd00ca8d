/*
 * Forwards a remove-transfer broadcast to TransferService: when the action matches
 * REMOVE_TRANSFER_ITEM, the item id extra is copied into an intent carrying the service's own
 * REMOVE_TRANSFER_ITEM action, and the service is started with it.
 */
package com.gallevo.TtCloud.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.services.TransferService;

public class TransferReceiver extends BroadcastReceiver{
	public static final String REMOVE_TRANSFER_ITEM = "cocom.gallevo.TtCloud.receivers.TransferReceiver.REMOVE_TRANSFER_ITEM";


	@Override
	public void onReceive(Context context, Intent intent) {
		App.v("[TransferItemReceiver] action: "+intent.getAction());
		if(intent.getAction().equals(REMOVE_TRANSFER_ITEM)){
			Intent i = new Intent(TransferService.REMOVE_TRANSFER_ITEM, null, context, TransferService.class);
			// If the extra is missing, the id is 0.
			int stopTransferItemId = intent.getIntExtra(TransferService.KEY_REMOVE_TRANSFER_ITEM_ID, 0);
			App.d("[TransferItemReceiver]stopTransferItemId:"+stopTransferItemId);
			i.putExtra(TransferService.KEY_REMOVE_TRANSFER_ITEM_ID, stopTransferItemId);
			context.startService(i);
		}
	}

}
