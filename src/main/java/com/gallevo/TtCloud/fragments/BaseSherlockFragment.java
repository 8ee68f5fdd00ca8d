/*
 * Declares onShow and onHide, which subclasses implement for visibility changes.
 */
package com.gallevo.TtCloud.fragments;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class BaseSherlockFragment extends SherlockFragment {
	public abstract void onShow();
	public abstract void onHide();
}
