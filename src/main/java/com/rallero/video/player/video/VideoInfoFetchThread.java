/*
 * Background thread that parses the playable segments of a source at the requested definition and
 * hands the result to ShowParsedVideoRunnable on the UI thread. It then posts a play record to the
 * server. A parse exception goes to onParseFailed and ends the thread. If the activity is paused
 * when parsing finishes, the result is dropped, with no UI update and no report.
 */
package com.rallero.video.player.video;

import android.text.TextUtils;

import com.rallero.video.download.DownloadUtils;
import com.rallero.video.parser.common.DeviceInfo;
import com.rallero.video.parser.common.Logger;
import com.rallero.video.parser.core.SegmentInfo;
import com.rallero.video.parser.core.StreamItem;
import com.parser.engine.video.api.QualityParser;
import com.parser.engine.video.api.VideoParser;
import com.server.ServerClient;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoInfoFetchThread extends Thread {
    final VideoPlayerActivity activity;

    private final QualityParser    source;

    private final StreamItem      info;

    private final int             definition;

    VideoInfoFetchThread(VideoPlayerActivity activity, QualityParser source, StreamItem info, int definition) {
        this.activity = activity;
        this.source = source;
        this.info = info;
        this.definition = definition;
    }

    @Override
    public final void run() {
        SegmentInfo seginfo = null;
        try {
            // The parser is initialized on every run, before parse is called.
            VideoParser.init(activity.getApplicationContext());
            seginfo = VideoParser.parse(source.getUrl(), info.format, source.getHeaders(), definition);
        } catch (Exception e) {
            Logger.error("Morgan", "get video info failed", e);
            activity.onParseFailed(source);
            return;
        }
        Logger.info("Morgan", "play video parsed");
        // paused is read from this thread, and only once, after parsing has finished.
        if (activity.paused) {
            Logger.info("Morgan", "play video parsed when onPaused, return");
            return;
        }
        // The runnable is only queued here, so the report below may be sent before or after
        // playback starts.
        activity.runOnUiThread(new ShowParsedVideoRunnable(this, seginfo, source));

        // report the played video to the server
        // {"now":,"dl":[{}]}
        if (seginfo != null) {
            // The report is built only for a non-null seginfo; a null result still reaches the
            // runnable, which shows the error and finishes the activity. The posted body has the
            // shape {"now": millis, "dl": [record]}.
            JSONObject download = new JSONObject();
            try {
                String title = source.getTitle();
                String alternateName = source.getAlternateName();
                // When present, the alternate name replaces the title that goes into "n"; "t"
                // always gets the source title.
                if (alternateName != null) {
                    title = alternateName;
                }
                // cut the title before the matched group
                Matcher matcher = VideoPlayerActivity.TITLE_PATTERN.matcher(title);
                // When the pattern matches and its first group is non-null, the title is cut at
                // the first place that group's text appears and then trimmed. A null group leaves
                // the title unchanged.
                if (matcher.find()) {
                    String episodeText = matcher.group(1);
                    if (episodeText != null) {
                        int index = title.indexOf(episodeText);
                        title = title.substring(0, index).trim();
                    }
                }
                // "now" and "ts" each read the clock separately, so they can differ slightly.
                download.put("now", System.currentTimeMillis());
                JSONArray records = new JSONArray();
                JSONObject record = new JSONObject();
                record.put("st", 2);
                record.put("url", activity.videoUrl);
                record.put("ts", System.currentTimeMillis());
                record.put("t", source.getTitle());
                record.put("n", title);
                record.put("def", info.definition);
                // The same source type goes into the record and into an analytics event.
                record.put("src", DeviceInfo.getSourceType(activity.videoUrl));
                MobclickAgent.onEvent(activity.getApplicationContext(), "playSource", DeviceInfo.getSourceType(activity.videoUrl));
                record.put("f", activity.playFrom);
                // "oid" is left out when the oid is null or empty.
                if (!TextUtils.isEmpty(activity.videoOid)) {
                    record.put("oid", activity.videoOid);
                }
                record.put("nt", DownloadUtils.getActiveNetworkType(activity.getApplicationContext()));
                record.put("x", DeviceInfo.getDeviceModel(activity.getApplicationContext()));
                records.put(record);
                download.put("dl", records);
                // Any exception while building or posting the report is caught and only printed,
                // so playback is not affected.
                ServerClient.getInstance().post("/v1/download", download.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
