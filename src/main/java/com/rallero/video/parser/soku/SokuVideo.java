/*
 * Maps one video JSON object to public fields using opt reads, so missing keys give "" or 0. The
 * duration is reformatted from seconds into a "mm:ss" string when the object is built.
 */
package com.rallero.video.parser.soku;

import org.json.JSONObject;

public class SokuVideo {

    public String name;
    public String id;
    public String tags;
    public String category;
    public String duration;
    public long playtimes;
    public String thumbnail;
    public String released;
    public String playlink;
    public boolean isFirst;

    public SokuVideo() {
    }

    public SokuVideo(JSONObject json) {
        name = json.optString("name");
        id = json.optString("id");
        tags = json.optString("tags");
        category = json.optString("category");
        duration = parseDuration(json.optString("duration"));
        playtimes = json.optLong("playtimes");
        thumbnail = json.optString("thumbnail");
        released = json.optString("released");
        playlink = json.optString("playlink");
    }

    /**
     * Truncates the seconds to an int and splits them into minutes and seconds: "125.7" gives 125,
     * then "02:05". Minutes are not capped at 59, so 3725 gives "62:05". Any parse failure,
     * including empty input, returns "00:00".
     */
    private String parseDuration(String dura) {
        String time = "00:00";
        try {
            int duration = (int) Double.parseDouble(dura);
            int min = duration / 60;
            int sec = duration - min * 60;
            String mins = min < 10 ? "0" + min : min + "";
            String secs = sec < 10 ? "0" + sec : sec + "";
            time = mins + ":" + secs;
        } catch (Exception e) {
            
        }
        return time;
    }
}
