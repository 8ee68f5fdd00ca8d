// Plain stand-in for LibVLC's BitmapCache: one shared in-memory cache of bitmaps, keyed by URL.
package org.videolan.vlc;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {

	private static BitmapCache instance;

	// Holds an eighth of the heap, counted in KB.
	private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
		}
	};

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	public Bitmap get(String url) {
		return bitmaps.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		bitmaps.put(url, bitmap);
	}

	/** Drops every cached bitmap, e.g. when memory runs low. */
	public void clear() {
		bitmaps.evictAll();
	}
}
