package com.rallero.video.parser.core;

import org.json.JSONObject;

/**
 * One entry of a source's definition list, given as a JSON string {"def":..., "format":...}.
 */
public class StreamItem {
    public String definition;

    public String format;

    public StreamItem(String json) {
        try {
            JSONObject item = new JSONObject(json);
            definition = item.optString("def");
            format = item.optString("format");
        } catch (Exception e) {
        }
    }
}
