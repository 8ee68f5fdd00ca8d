/*
 * Builds its placeholder view in code rather than from a layout resource: a vertical, centred,
 * white LinearLayout with the launcher icon above the app name. onShow and onHide only log, as the
 * pane has nothing to start or stop.
 */
package com.gallevo.TtCloud.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;

/**
 * The tablet pane shown by default, before an image or a media file is opened: the app's icon
 * and name, centred.
 */
public class PreviewFragment extends BaseSherlockFragment {

	public static PreviewFragment newInstance() {
		PreviewFragment fragment = new PreviewFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each call builds a new view tree; the container is not attached here, since the fragment
		// manager adds the returned view itself.
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.WHITE);

		ImageView icon = new ImageView(inflater.getContext());
		icon.setImageResource(R.drawable.ic_launcher);
		layout.addView(icon);

		TextView name = new TextView(inflater.getContext());
		name.setText(R.string.app_name);
		name.setTextColor(Color.DKGRAY);
		name.setGravity(Gravity.CENTER);
		layout.addView(name);

		return layout;
	}

	@Override
	public void onShow() {
		App.d("PreviewFragment Show");
	}

	@Override
	public void onHide() {
		App.d("PreviewFragment Hide");
	}
}
