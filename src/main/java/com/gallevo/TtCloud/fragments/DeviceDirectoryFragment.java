/*
 * Directory browser for the DEVICE mount: the superclass gets a DEVICE node manager, onShow sets
 * App.currentMount to DEVICE before the superclass's onShow runs, and each finished listing shows
 * the activity's new-folder button.
 */
package com.gallevo.TtCloud.fragments;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.factories.NodeManagerFactory;

public class DeviceDirectoryFragment extends BaseDirectoryFragment {

	public static DeviceDirectoryFragment newInstance() {
		DeviceDirectoryFragment fragment = new DeviceDirectoryFragment();
		return fragment;
	}

	public DeviceDirectoryFragment() {
		// The DEVICE manager, the same value onShow writes to App.currentMount.
		super(NodeManagerFactory.create(App.DEVICE));
	}

	@Override
	public void onShow() {
		App.currentMount = App.DEVICE;
		super.onShow();
	}

	@Override
	protected void onListUpdated() {
		activity.showNewFolderButton();
	}
}
