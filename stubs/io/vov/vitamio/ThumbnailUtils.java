// Stand-in for Vitamio's io.vov.vitamio.ThumbnailUtils (native player library, not available here):
// hands on to android.media.ThumbnailUtils.
package io.vov.vitamio;

import android.content.Context;
import android.graphics.Bitmap;

public class ThumbnailUtils {

	public static Bitmap createVideoThumbnail(Context context, String filePath, int kind) {
		return android.media.ThumbnailUtils.createVideoThumbnail(filePath, kind);
	}
}
