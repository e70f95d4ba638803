// Stand-in for LibVLC's org.videolan.libvlc.LibVLC (native player library, not available here):
// it has no decoder, so it gives no thumbnail pixels.
package org.videolan.libvlc;

public class LibVLC {
	private static LibVLC instance;

	public static synchronized LibVLC getInstance() {
		if (instance == null) {
			instance = new LibVLC();
		}
		return instance;
	}

	/** RGBA pixels of a frame of mrl at width x height; null without the native library. */
	public byte[] getThumbnail(String mrl, int width, int height) {
		return null;
	}
}
