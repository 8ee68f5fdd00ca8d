/*
 * Reports progress while a stream is read: each read or skip that moves forward adds its count to
 * bytesRead and fires a change event to the listeners added so far, on the reading thread. For
 * example, starting at 1000 and reading 24 bytes fires old 1000, new 1024.
 */
package com.gallevo.TtCloud.utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it. After each read that returns data it fires a
 * PropertyChangeEvent named "bytesRead" whose new value is the Long count so far, starting from
 * the count given to the constructor.
 */
public class ProgressInputStream extends FilterInputStream {
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private long bytesRead;

	public ProgressInputStream(InputStream in, long bytesRead) {
		super(in);
		this.bytesRead = bytesRead;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// End of stream (-1) leaves the count alone and fires nothing.
		if (b != -1)
			addBytesRead(1);
		return b;
	}

	/**
	 * FilterInputStream.read(byte[]) calls this method, so whole-array reads are counted once, not
	 * twice.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0)
			addBytesRead(n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		if (skipped > 0)
			addBytesRead(skipped);
		return skipped;
	}

	/**
	 * n is always positive here, so old and new differ and PropertyChangeSupport, which drops
	 * events with equal values, always delivers this one.
	 */
	private void addBytesRead(long n) {
		long old = bytesRead;
		bytesRead += n;
		propertyChangeSupport.firePropertyChange("bytesRead", Long.valueOf(old), Long.valueOf(bytesRead));
	}
}
