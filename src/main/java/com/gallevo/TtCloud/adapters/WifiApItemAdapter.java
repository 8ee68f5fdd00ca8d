/*
 * Backs a list with a caller's ArrayList of WifiApItem rows; the list is held by reference, so
 * changes to it show once the adapter is notified.
 */
package com.gallevo.TtCloud.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gallevo.TtCloud.items.WifiApItem;

import java.util.ArrayList;

/**
 * Adapter whose rows are the WifiApItem views themselves.
 */
public class WifiApItemAdapter extends BaseAdapter {
	private ArrayList<WifiApItem> items;

	public WifiApItemAdapter(ArrayList<WifiApItem> items) {
		super();
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public WifiApItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id belongs to a row slot, not to an access point,
		// and changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is returned as its own view, and convertView is never reused.
		return items.get(position);
	}
}
