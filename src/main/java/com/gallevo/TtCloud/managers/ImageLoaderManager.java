/*
 * Each DisplayImage call records the URL the view now wants, answers from BitmapCache at once when
 * it can, and otherwise queues an ImageLoader on a pool of three threads shared by all instances.
 * The loader checks the wanted URL again, fetches and decodes through NetUtil, caches the bitmap
 * and posts to the main looper, where the URL is checked once more before the bitmap is set.
 */
package com.gallevo.TtCloud.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.utils.NetUtil;

import org.videolan.vlc.BitmapCache;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs off the UI thread and sets them on ImageViews. Decoded images are kept
 * in the shared BitmapCache keyed by URL, so they survive the adapters that each list refresh
 * makes anew, until App.onLowMemory clears it. A view gets an image only if it still wants that
 * URL, since list rows may have been given another one meanwhile.
 */
public class ImageLoaderManager {
	// Daemon threads, so a waiting pool never keeps the process alive.
	private static final ExecutorService executorService = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Maps each view to the last URL asked for it; weak keys let views that are gone drop out, and
	 * the synchronized wrapper lets loader threads read it while the UI thread writes.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler uiHandler;

	public ImageLoaderManager(Context context) {
		uiHandler = new Handler(context.getMainLooper());
	}

	public void DisplayImage(String url, ImageView imageView) {
		// Recorded before the cache lookup, even on a hit, so a load still queued for the row's
		// previous URL sees it is no longer wanted.
		imageViews.put(imageView, url);
		Bitmap bitmap = BitmapCache.getInstance().get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			executorService.submit(new ImageLoader(url, imageView));
		}
	}

	private boolean isWanted(String url, ImageView imageView) {
		return url.equals(imageViews.get(imageView));
	}

	private Bitmap fetch(String url) {
		InputStream is = null;
		try {
			is = NetUtil.doRequest(url);
			if (is == null)
				return null;
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			App.printStackTrace("load image fail: " + url, e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					App.printStackTrace(e);
				}
			}
		}
	}

	private class ImageLoader implements Runnable {
		private final String url;
		private final ImageView imageView;

		ImageLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (!isWanted(url, imageView))
				return;
			final Bitmap bitmap = fetch(url);
			// A failed fetch caches nothing and leaves the view as it is, so a later DisplayImage
			// for the same URL tries again.
			if (bitmap == null)
				return;
			BitmapCache.getInstance().put(url, bitmap);
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isWanted(url, imageView))
						imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
