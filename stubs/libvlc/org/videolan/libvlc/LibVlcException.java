// Plain stand-in for LibVLC's LibVlcException: the error LibVLC's setup reports.
package org.videolan.libvlc;

public class LibVlcException extends Exception {

	private static final long serialVersionUID = 1L;
}
