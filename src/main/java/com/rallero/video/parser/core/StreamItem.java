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
            JSONObject o = new JSONObject(json);
            definition = o.optString("def");
            format = o.optString("format");
        } catch (Exception e) {
        }
    }
}
