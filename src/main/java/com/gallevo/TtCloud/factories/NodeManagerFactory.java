/*
 * Returns the singleton node manager for a mount type: WebdavNodeManager for App.WEBDAV,
 * DeviceNodeManager for any other value. The no-argument form reads App.currentMount at each call.
 */
package com.gallevo.TtCloud.factories;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.managers.DeviceNodeManager;
import com.gallevo.TtCloud.managers.NodeManager;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

public class NodeManagerFactory {

	public static NodeManager create(){
		
		return create(App.currentMount);
	}
	
	public static NodeManager create(int type){
		
		// WEBDAV is the cloud, anything else the local device
		if(type == App.WEBDAV)
			return WebdavNodeManager.instance();
		
		return DeviceNodeManager.instance();
	}
}
