/*
 * Chooses the transfer direction from the manager's class: a DeviceNodeManager gives a
 * DownloadItem, and any other manager, including null, gives an UploadItem. Both items receive the
 * source and destination nodes as passed.
 */
package com.gallevo.TtCloud.factories;

import com.gallevo.TtCloud.items.DownloadItem;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.TransferItem;
import com.gallevo.TtCloud.items.UploadItem;
import com.gallevo.TtCloud.managers.DeviceNodeManager;
import com.gallevo.TtCloud.managers.NodeManager;

public class TransferItemFactory {

	public static TransferItem create(
	    NodeManager manager,
	    Node srcNode,
	    Node dstNode){
		
		if(manager instanceof DeviceNodeManager){
			
			return new DownloadItem(srcNode, dstNode);
			
		}else{
			
			return new UploadItem(srcNode, dstNode);
		}
	}
}
