/*
 * Lets one fragment handle key presses before the activity does: the registered listener sees each
 * key first, and the default handling runs only if it returns false.
 */
package com.gallevo.TtCloud.activities;

import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class BaseSherlockFragmentActivity extends SherlockFragmentActivity {
	public static interface FragmentKeyDownListener {
		boolean onKeyDown(int keyCode, KeyEvent event);
	};

	private FragmentKeyDownListener keyDownListener;

	/**
	 * Keeps only one listener, so a new registration replaces the old one, and passing null
	 * restores plain default handling.
	 */
	public void addFragmentKeydownListener(FragmentKeyDownListener listener) {
		keyDownListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyDownListener == null) {
			 return super.onKeyDown(keyCode, event);
		} else {
		    // Returning true consumes the key so the default handling does not also act on it.
		    if (keyDownListener.onKeyDown(keyCode, event)) {
		    	return true;
		    } else {
		        return super.onKeyDown(keyCode, event);
		    }
		}
	}
 }
