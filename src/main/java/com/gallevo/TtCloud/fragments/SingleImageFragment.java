/*
 * Shows a single image by placing ImageFragment.instance(0), the first entry of App.showNodes,
 * into R.id.image_frag each time onShow runs. Two corner buttons share one listener that toggles
 * between normal and full-screen window modes, records the mode in App.currentLayout and resizes
 * that image. setPagingEnabled forwards to the CustomViewPager found under R.id.image.
 */
package com.gallevo.TtCloud.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.utils.CompatibilityUtil;
import com.gallevo.TtCloud.views.CustomViewPager;

public class SingleImageFragment extends SherlockFragment {
	private View view;
	private ImageFragment fragImage;
	private ImageView viewFullScreen;
	private ImageView viewSmallScreen;
	private CustomViewPager viewPager;
	private SherlockFragmentActivity activity;

	public static SingleImageFragment newInstance() {
		SingleImageFragment instance = new SingleImageFragment();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		activity = (SherlockFragmentActivity) getActivity();

		view = inflater.inflate(R.layout.fragment_single_image, container,
				false);
		
		viewPager = (CustomViewPager) view.findViewById(R.id.image);
		viewFullScreen = (ImageView) view.findViewById(R.id.button_fullscreen);
		viewSmallScreen = (ImageView) view.findViewById(R.id.button_small);
		
		// Starts in normal mode with only the full screen button visible.
		viewSmallScreen.setVisibility(View.INVISIBLE);

		View.OnClickListener screenOnClick = new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				Window windows = activity.getWindow();
				ActionBar actionBar = activity.getSupportActionBar();
				LinearLayout containerMountFragment = (LinearLayout) activity
						.findViewById(R.id.mount_frag_container);

				// Leaving full screen restores mount_frag_container and the action bar on tablets,
				// and entering hides them there; phones change only the window flags and the
				// buttons.
				if (App.isFullScreen()) {
					if (CompatibilityUtil.isTablet())
						containerMountFragment.setVisibility(View.VISIBLE);

					if (CompatibilityUtil.isTablet() && actionBar != null)
						actionBar.show();

					viewFullScreen.setVisibility(View.VISIBLE);
					viewSmallScreen.setVisibility(View.INVISIBLE);
					windows.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					windows.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					App.currentLayout = App.NORMAL_LAYOUT;

				} else {
					if (CompatibilityUtil.isTablet())
						containerMountFragment.setVisibility(View.GONE);

					if (CompatibilityUtil.isTablet() && actionBar != null)
						actionBar.hide();

					viewFullScreen.setVisibility(View.INVISIBLE);
					viewSmallScreen.setVisibility(View.VISIBLE);
					windows.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					windows.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					App.currentLayout = App.FULLSCREEN_LAYOUT;
				}

				// fragImage is assigned only in onShow, so onShow must have run before a button is
				// clicked.
				fragImage.resetImageView();
			}
		};
		// Both buttons run the same toggle, as in the pager.
		viewFullScreen.setOnClickListener(screenOnClick);
		viewSmallScreen.setOnClickListener(screenOnClick);

		return view;
	}


	public void onShow() {
		App.d("SingleImageFragment Resume");

		// Position 0 always shows the first node; each call makes a new fragment, and replace
		// removes the one already in R.id.image_frag.
		this.fragImage = ImageFragment.instance(0);
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.image_frag, fragImage);
		// commit only schedules the transaction, so the new fragment's views exist only after the
		// main thread runs it.
		ft.commit(); 
	}

	public void setPagingEnabled(boolean b) {
		viewPager.setPagingEnabled(b);
	}
}
