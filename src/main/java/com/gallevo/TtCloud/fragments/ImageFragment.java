/*
 * Shows one full-size image from App.showNodes in a zoomable TouchImageView, picked by the
 * position that instance stores in its arguments. Each resume starts an AsyncShowImage task:
 * onPreExecute shows the loading animation, doInBackground waits on a flag shared by all instances
 * so only one decode runs at a time and then decodes the node's file, and onPostExecute shows the
 * bitmap and sizes it through resetImageView. onPause cancels the task and recycles the bitmap,
 * and onDestroy detaches drawable callbacks across the view tree. Zoom callbacks from the view
 * turn paging off and on in the enclosing pager, if there is one.
 */
package com.gallevo.TtCloud.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.NodeManager;
import com.gallevo.TtCloud.utils.CompatibilityUtil;
import com.gallevo.TtCloud.utils.MediaUtil;
import com.gallevo.TtCloud.views.TouchImageView;

import java.util.concurrent.atomic.AtomicBoolean;

public class ImageFragment extends SherlockFragment implements TouchImageView.TouchImageViewListener {
	/**
	 * Null unless the fragment in R.id.content_frag is a PagerImageFragment; then the zoom
	 * callbacks do nothing.
	 */
	private PagerImageFragment fragPagerImage;
	private AnimationDrawable loadingAnimation;
	private AsyncShowImage asyncShowImage;
	/**
	 * Decoded bitmap owned by this fragment, written by the background task and recycled in
	 * onPause.
	 */
	private Bitmap image;

	private SherlockFragmentActivity activity;
	
	/**
	 * Index into App.showNodes, read from the arguments in onCreateView.
	 */
	private int position;

	/**
	 * Static, so it is shared by every instance; it is set while a decode runs and cleared in the
	 * finally block by the task that set it, so a failed decode does not leave later tasks waiting.
	 */
	private static final AtomicBoolean hasAsyncShowImage = new AtomicBoolean(false);

	private Node node;

	/**
	 * Target size that resetImageView hands to TouchImageView.notifySizeChanged.
	 */
	private int mediaImageHeight;

	private int mediaImageWidth;
	private TouchImageView viewImage;

	private ImageView viewLoading;

	/**
	 * Root view, kept so onDestroy can walk it with unbindDrawables.
	 */
	private View v;

	/**
	 * The position goes into the arguments bundle, which the framework restores when it recreates
	 * the fragment, rather than into a constructor field.
	 */
	public static ImageFragment instance(int position) {
		ImageFragment f = new ImageFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

	public Node getNode() {
		return node;
	}	

	@Override
	public void leaveZoomMode() {
		if (fragPagerImage != null)
			fragPagerImage.setPagingEnabled(true);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		App.d("ImageFragment onCreate");
		
		activity = (SherlockFragmentActivity) getActivity();
		// Looked up in the activity's fragment manager, the same manager the pager's adapter adds
		// its pages to.
		Fragment parentFragment = activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frag);
		if (parentFragment instanceof PagerImageFragment) {
			fragPagerImage = (PagerImageFragment) parentFragment;
		}

		super.onCreate(savedInstanceState);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		App.d("ImageFragment onCreateView");

		super.onCreateView(inflater, container, savedInstanceState);

		// With no arguments the fragment falls back to the first node.
		this.position = getArguments() != null ? getArguments().getInt("position") : 0;
		
		// With an empty list the node stays null and the task shows no image; otherwise position
		// must be below the list size.
		if(App.showNodes.size()>0){
			this.setNode(App.showNodes.get(position));
		}
		
		v = inflater.inflate(R.layout.fragment_image, container, false);
		viewImage = (TouchImageView) v.findViewById(R.id.image);
		viewLoading = (ImageView) v.findViewById(R.id.loading);
		viewImage.setTouchImageViewListener(this);

		this.loadingAnimation = (AnimationDrawable) viewLoading.getBackground();

		return v;
	}	

	@Override
	public void onDestroy() {
		App.d("ImageFragment onDestroy");

		if (viewLoading != null) {
			// Clearing the callback stops the loading animation from keeping a reference to the
			// view after destruction.
			viewLoading.getBackground().setCallback(null);
			
			if (loadingAnimation != null)
				loadingAnimation = null;
			
			viewLoading.setImageBitmap(null);
		}

		unbindDrawables(v);

		super.onDestroy();
	}

	@Override
	public void onPause() {
		App.d("ImageFragment onPause");

		try {
			// The task is stopped before the bitmap is dropped; AsyncTask skips onPostExecute
			// after a cancel, so the task cannot put the bitmap back on the view.
			this.cancelUpdateList();

			if (viewImage != null) {
				viewImage.setImageBitmap(null);
			}
			
			if (image != null) {
				// The view was cleared first so it never draws a recycled bitmap; recycle frees
				// the pixel memory now instead of at garbage collection.
				image.recycle();
				image = null;
			}
		} catch (Exception e) {
			App.printStackTrace(e);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		App.d("ImageFragment onResume");
		
		// Each resume decodes again, because onPause recycled the previous bitmap.
		startUpdateList();
		
		super.onResume();
	}

	@Override
	public void onZoomMode() {
		if (fragPagerImage != null)
			fragPagerImage.setPagingEnabled(false);

	}

	public void resetImageView() {
		WindowManager manager = (WindowManager) App.instance()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		mediaImageWidth = display.getWidth();
		mediaImageHeight = display.getHeight();
		
		// Only a tablet outside full screen shrinks the area; phones and full screen use the whole
		// display size.
		if (CompatibilityUtil.isTablet() && !App.isFullScreen()) {
			ViewGroup.LayoutParams lp = viewImage.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			viewImage.setLayoutParams(lp);
			
			// On a 1000x800 display this gives 700x752: the compound assignment truncates 1000*0.7
			// to an int, and 48 pixels come off the height.
			mediaImageWidth *= 0.7;
			mediaImageHeight -= 48;
		}

		App.d("reset mediaImage to :" + mediaImageWidth + ", "+ mediaImageHeight);

		viewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Called again by the hosting fragments after each full-screen toggle, so the image is
		// refitted to the new area.
		viewImage.notifySizeChanged(mediaImageWidth, mediaImageHeight);
	}

	public void setNode(Node node) {
		this.node = node;
	}	
	
	/**
	 * Depth first: every child's background callback is cleared before the group removes its
	 * children, because after removeAllViews getChildCount is zero and the children can no longer
	 * be reached.
	 */
	protected void unbindDrawables(View view) {
		if (view != null && view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		
		if (view != null && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			
			((ViewGroup) view).removeAllViews();
		}	

	}
	
	/**
	 * cancel(true) interrupts the worker thread; a task sleeping in the wait loop then ends
	 * through InterruptedException without touching the shared flag, which it never took.
	 */
	private void cancelUpdateList() {
		if (asyncShowImage != null) {
			asyncShowImage.cancel(true);
			asyncShowImage = null;
		}
	}
	
	private void startUpdateList() {
		// Any earlier task is cancelled first, so a fragment has at most one task in flight.
		cancelUpdateList();
		asyncShowImage = new AsyncShowImage();
		asyncShowImage.execute();
	}	

	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker; a
	 * cancelled task gets no onPostExecute.
	 */
	private class AsyncShowImage extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			boolean decoding = false;
			try {
				// only one image is decoded at a time across all fragments
				while (!hasAsyncShowImage.compareAndSet(false, true)) {
					// A waiting task checks again once a second, so a page can wait up to about a
					// second after the previous decode ends.
					Thread.sleep(1000);
				}

				// Set only after this task has won the flag, so finally never clears a flag that
				// another task holds.
				decoding = true;

				// A null node leaves image null, and onPostExecute then shows an empty view.
				if (getNode() != null) {
					NodeManager nodeManager = NodeManagerFactory.create();
					String readMediaPath = getNode().getPath();
					Bitmap decoded = MediaUtil.decodeFile(nodeManager.get(readMediaPath));
					// A task cancelled by onPause recycles its bitmap instead of storing it.
					if (isCancelled() && decoded != null)
						decoded.recycle();
					else
						image = decoded;
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				App.printStackTrace(e);
			} finally {
				if (decoding)
					hasAsyncShowImage.set(false);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			App.d("onPostExecute");

			// image can be null here after a failed decode or when there is no node.
			viewImage.setImageBitmap(image);
			viewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			viewImage.setVisibility(View.VISIBLE);

			// Sizing runs after the bitmap is set, so the new image is fitted to the display.
			resetImageView();

			viewLoading.setVisibility(View.GONE);
			
			if (loadingAnimation != null)
				loadingAnimation.stop();
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			App.d("onPreExecute");
			
			viewImage.setVisibility(View.GONE);
			viewLoading.setVisibility(View.VISIBLE);
			// loadingAnimation was set in onCreateView, which runs before onResume starts this
			// task.
			loadingAnimation.start();
			// Requests a collection before the decode allocates a new bitmap.
			System.gc();
			super.onPreExecute();
		}

	}
}
