// Stand-in for the native rtmpdump wrapper (librtmp run in-process). No RTMP client can be had
// here, so every run ends as rtmpdump's RD_FAILED (1), after reporting that code.
package com.rallero.video.download;

import java.util.ArrayList;
import java.util.List;

public final class RtmpDump {

	public interface RtmpListener {
		void setStatusCode(int code);

		void setProgress(float progress);
	}

	/** The command line of one rtmpdump run. */
	public static final class RtmpArgs {
		public List<String> args = new ArrayList<String>();

		public void add(String arg) {
			args.add(arg);
		}

		public List<String> build() {
			return new ArrayList<String>(args);
		}
	}

	/** 0 done, 1 failed, 2 run again with rebuilt arguments, 3 no connection, 4 run again. */
	public int exec(List<String> args, RtmpListener listener) {
		listener.setStatusCode(1);
		return 1;
	}
}
