/*
 * List row view for one disk's label and its total, used and available sizes. Callers fill the
 * public fields first, and setViewContent then copies them into the inflated layout.
 */
package com.gallevo.TtCloud.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;

public class DiskInfo extends LinearLayout{
	
	public String label = "";
	public String total = "";
	public String used = "";
	public String available = "";

	private LinearLayout view;
	
	private TextView viewName;
	private TextView viewDescription;
	private ImageView viewIcon;

	public DiskInfo() {
		super(App.instance().getApplicationContext());
		// Inflating at construction makes viewName and viewDescription exist before setViewContent
		// is called.
		setView();
	}
	
	public void setViewContent() {
		viewName.setText(label);
		// The sizes are printed as given with mb appended, so the fields must already hold
		// megabyte values.
		viewDescription.setText("Total:"+total+"mb, used:"+used+"mb, available:"+available+"mb");
	}
	
	protected void setView() {
		LayoutInflater inflater = (LayoutInflater) App.instance()
				.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this as root attaches the layout to this LinearLayout, and the returned
		// view is that root.
		view = (LinearLayout) inflater.inflate(
				R.layout.item_disk_info, this);

		viewName = (TextView) view.findViewById(R.id.name);

		viewDescription = (TextView) view.findViewById(R.id.description);

	}
}
