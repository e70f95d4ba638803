/*
 * Parses per-source episode counts for an album brief. The static parse builds one instance per
 * array element, and the constructor reads each field with opt calls so that missing keys never
 * throw.
 */
package com.rallero.video.parser.soku;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SokuItemcount {

    public long playcount;
    public long extracount;
    public long trailcount;
    public String sourceSite;
    public String supportpf;
    public String latest;
    /**
     * Elements that are not JSON objects are logged and skipped, so the result may have fewer
     * entries than the array.
     */
    public static List parse(JSONArray jsonArray){
        List list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                SokuItemcount itemcount = new SokuItemcount(json);
                list.add(itemcount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    
    /**
     * Missing or non-numeric counts become 0 and missing strings become "".
     */
    public SokuItemcount(JSONObject json){
        playcount = json.optLong("playcount");
        extracount = json.optLong("extracount");
        trailcount = json.optLong("trailcount");
        sourceSite = json.optString("sourceSite");
        supportpf = json.optString("supportpf");
        latest = json.optString("latest");
    }
    
}
