// Plain stand-in for LibVLC's Util class: hands out the one media engine instance, made on first use.
package org.videolan.vlc;

import org.videolan.libvlc.LibVlcException;

public class Util {

	private static Object libVlc;

	/** The shared engine instance; this stand-in has no native part that could fail to load. */
	public static synchronized Object getLibVlcInstance() throws LibVlcException {
		if (libVlc == null) {
			libVlc = new Object();
		}
		return libVlc;
	}
}
