/*
 * Browses the WebDAV mount as a plain directory fragment. It marks WebDAV as the current mount
 * when shown, and after each list update it hides the new-folder button at the root and shows it
 * everywhere else.
 */
package com.gallevo.TtCloud.fragments;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.factories.NodeManagerFactory;

public class WebdavDirectoryFragment extends BaseDirectoryFragment {
	
	public static WebdavDirectoryFragment newInstance() {
		WebdavDirectoryFragment f = new WebdavDirectoryFragment();
		return f;
	}
	
	public WebdavDirectoryFragment() {
		super(NodeManagerFactory.create(App.WEBDAV));
	}

	@Override
	public void onShow() {
		App.currentMount = App.WEBDAV;
		super.onShow();
	}

	@Override
	protected void onListUpdated() {
		if (activity!= null) {
			if (nodeManager.isRoot()) {
				activity.hideNewFolderButton();
			}
			else {
				activity.showNewFolderButton();
			}
		}
	}

}
