// Stand-in for LibVLC's org.videolan.libvlc.Media (native player library, not available here):
// only the extension and folder sets the local-video scan reads.
package org.videolan.libvlc;

import android.os.Environment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class Media {

	/** Lower-case video file extensions, dot included. */
	public static final HashSet<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
			".3g2", ".3gp", ".3gp2", ".3gpp", ".amv", ".asf", ".avi", ".divx", ".drc", ".dv", ".f4v", ".flv",
			".gvi", ".gxf", ".ismv", ".iso", ".m1v", ".m2t", ".m2ts", ".m2v", ".m4v", ".mkv", ".mov", ".mp2",
			".mp2v", ".mp4", ".mp4v", ".mpe", ".mpeg", ".mpeg1", ".mpeg2", ".mpeg4", ".mpg", ".mpv2", ".mts",
			".mtv", ".mxf", ".mxg", ".nsv", ".nuv", ".ogm", ".ogv", ".ogx", ".ps", ".rec", ".rm", ".rmvb",
			".tod", ".ts", ".tts", ".vob", ".vro", ".webm", ".wm", ".wmv", ".wtv", ".xesc"));

	/** The app's extra extensions; none are known to this stand-in. */
	public static final HashSet<String> VIDEO_EXTENSIONS_OTHER = new HashSet<String>();

	/** Lower-case paths of system sound folders that hold no videos. */
	public static final HashSet<String> FOLDER_BLACKLIST = new HashSet<String>();

	static {
		String root = Environment.getExternalStorageDirectory().getPath();
		for (String folder : new String[] { "/alarms", "/notifications", "/ringtones", "/media/alarms",
				"/media/notifications", "/media/ringtones", "/media/audio/alarms", "/media/audio/notifications",
				"/media/audio/ringtones", "/android/data" }) {
			FOLDER_BLACKLIST.add((root + folder).toLowerCase(Locale.ENGLISH));
		}
	}
}
