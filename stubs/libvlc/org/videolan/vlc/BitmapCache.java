// Plain stand-in for LibVLC's BitmapCache: one shared in-memory map of bitmaps.
package org.videolan.vlc;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache {

	private static BitmapCache instance;

	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/** Drops every cached bitmap, e.g. when memory runs low. */
	public synchronized void clear() {
		bitmaps.clear();
	}
}
