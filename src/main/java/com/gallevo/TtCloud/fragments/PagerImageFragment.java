/*
 * Pages through every node in App.showNodes, one ImageFragment per page, with a title indicator
 * bound to the pager. The adapter records each page it creates in a list, so this fragment can
 * pause, drop or resize all live pages at once. App.currentShowPosition holds the selected page
 * and is reapplied whenever the adapter is rebuilt. Both corner buttons toggle between normal and
 * full-screen window modes, record the mode in App.currentLayout and then resize the pages; onHide
 * pauses and drops all pages, and onShow rebuilds the adapter from the main thread.
 */
package com.gallevo.TtCloud.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.utils.CompatibilityUtil;
import com.gallevo.TtCloud.views.CustomViewPager;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.concurrent.CopyOnWriteArrayList;

public class PagerImageFragment extends BaseSherlockFragment {
	private SherlockFragmentActivity activity;
	/**
	 * Holds the last fragment made by newInstance; each call replaces it.
	 */
	private static PagerImageFragment instance;
	private TitlePageIndicator indicator;
	private CustomViewPager viewPager;
	private View v;
	private ImageAdapter adapterImage;
	private ImageView viewFullScreen;
	private ImageView viewSmallScreen;

	public static PagerImageFragment newInstance() {
		instance = new PagerImageFragment();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		activity = (SherlockFragmentActivity) getActivity();

		v = inflater.inflate(R.layout.fragment_pager_image, container, false);

		viewPager = (CustomViewPager) v.findViewById(R.id.pager_image);
		viewFullScreen = (ImageView) v.findViewById(R.id.button_fullscreen);
		viewSmallScreen = (ImageView) v.findViewById(R.id.button_small);

		// Pages go into the activity's fragment manager, which is where ImageFragment searches
		// R.id.content_frag to find this pager.
		adapterImage = new ImageAdapter(activity.getSupportFragmentManager());
		viewPager.setAdapter(adapterImage);
		// Returns to the page last selected, as stored in App.currentShowPosition.
		viewPager.setCurrentItem(App.currentShowPosition);

		indicator = (TitlePageIndicator) v.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		indicator.setCurrentItem(App.currentShowPosition);

		// Starts in normal mode, so only the full screen button is visible.
		viewSmallScreen.setVisibility(View.INVISIBLE);

		// Registered on the indicator, which is bound to the pager and passes page changes on; the
		// stored position is what every adapter rebuild restores.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				App.currentShowPosition = position;
			}
		});

		viewFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				Window windows = activity.getWindow();
				ActionBar actionBar = activity.getSupportActionBar();
				LinearLayout containerMountFragment = (LinearLayout) activity
						.findViewById(R.id.mount_frag_container);

				// Leaving full screen: on tablets mount_frag_container and the action bar are
				// shown again, and FLAG_FORCE_NOT_FULLSCREEN is added before FLAG_FULLSCREEN is
				// cleared.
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
					// Entering full screen hides the same views on tablets; phones change only the
					// window flags and the buttons.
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

				// The new mode is recorded in App.currentLayout before the pages are resized.
				resetImageView();
			}
		});

		// Same toggle as the full screen button, so either button flips whatever mode is current.
		viewSmallScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				Window windows = activity.getWindow();
				ActionBar actionBar = activity.getSupportActionBar();
				LinearLayout containerMountFragment = (LinearLayout) activity
						.findViewById(R.id.mount_frag_container);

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
				resetImageView();
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		// The list's iterator walks a snapshot, so removeItem inside the loop neither skips pages
		// nor throws; onPause is called directly so each page cancels its decode and recycles its
		// bitmap.
		CopyOnWriteArrayList<ImageFragment> items = adapterImage.getItems();
		for (ImageFragment item : items) {
			item.onPause();
			adapterImage.removeItem(item);
		}
		super.onDestroy();
	}

	@Override
	public void onHide() {
		CopyOnWriteArrayList<ImageFragment> items = adapterImage.getItems();
		for (ImageFragment item : items) {
			item.onPause();
			adapterImage.removeItem(item);
		}
		// A fresh, empty adapter leaves the hidden pager holding no pages; onShow builds another.
		adapterImage = new ImageAdapter(activity.getSupportFragmentManager());
		viewPager.setAdapter(adapterImage);
	}

	@Override
	public void onShow() {
		App.d("PagerIamgeFragment Resume");
		// The task does no background work; it only defers the adapter rebuild to its
		// onPostExecute on the main thread.
		new SetAdapterTask().execute();
		super.onResume();
	}	

	public void resetImageView() {
		// On tablets, every page is paused and the pager is re-adapted so that pages are rebuilt
		// at the new size. Phones resize every page the adapter holds, the shown one included.
		if (CompatibilityUtil.isTablet()) {
			CopyOnWriteArrayList<ImageFragment> items = adapterImage
					.getItems();
			for (ImageFragment item : items) {
				item.onPause();
				adapterImage.removeItem(item);
			}

			viewPager.setAdapter(adapterImage);
			// setAdapter moves the pager back to its first page, so the stored position is applied
			// again.
			viewPager.setCurrentItem(App.currentShowPosition);
		} else {
			adapterImage.resetImageView();
		}
	}

	public void setPagingEnabled(boolean b) {
		viewPager.setPagingEnabled(b);
	}	
	
	/**
	 * Creates a new ImageFragment for each page the pager asks for and tracks live pages in
	 * imageFragments until destroyItem drops them.
	 */
	private class ImageAdapter extends FragmentStatePagerAdapter implements
			TitleProvider {

		private ImageFragment currentImageFragment;

		/**
		 * Pages from getItem that are not yet destroyed; copy-on-write, so the outer loops can
		 * remove entries while iterating.
		 */
		private CopyOnWriteArrayList<ImageFragment> imageFragments = new CopyOnWriteArrayList<ImageFragment>();

		public ImageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object object) {
			App.d("PagerImageFragment destroyItem");

			ImageFragment fragment = (ImageFragment) object;
			// Pausing before removal cancels the page's decode and recycles its bitmap.
			fragment.onPause();
			imageFragments.remove(fragment);

			super.destroyItem(collection, position, object);
		}

		@Override
		public int getCount() {
			// One page per node; an empty list gives an empty pager.
			return App.showNodes.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each call makes a new fragment; earlier ones are not reused, and every one is added
			// to the list.
			this.currentImageFragment = ImageFragment.instance(position);
			imageFragments.add(this.currentImageFragment);
			return this.currentImageFragment;
		}

		public CopyOnWriteArrayList<ImageFragment> getItems() {
			return imageFragments;
		}

		@Override
		public String getTitle(int position) {
			// Every page has an empty title, so the indicator shows no text.
			return "";
		}

		public void removeItem(ImageFragment item) {
			imageFragments.remove(item);
		}

		public void resetImageView() {
			// Resizes every tracked page, including the off-screen neighbours the pager keeps
			// alive.
			for (ImageFragment item : imageFragments) {
				item.resetImageView();
			}
		}
	}

	/**
	 * Empty background step; only its main-thread onPostExecute does work.
	 */
	private class SetAdapterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A fresh adapter starts with no tracked pages, so the pager builds its pages anew.
			adapterImage = new ImageAdapter(activity.getSupportFragmentManager());
			viewPager.setAdapter(adapterImage);
			viewPager.setCurrentItem(App.currentShowPosition);
			// The indicator is moved separately to the same stored page.
			indicator.setCurrentItem(App.currentShowPosition);
			adapterImage.notifyDataSetChanged();
		}

	}
}
