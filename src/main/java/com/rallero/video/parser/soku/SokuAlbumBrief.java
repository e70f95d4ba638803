/*
 * Turns one search-result album from JSON into a flat object with public fields. The static parse
 * walks a JSONArray and builds one brief per element through the JSONObject constructor. Nested
 * arrays are delegated: actors go to SokuActor.parse and itemcount to SokuItemcount.parse, while
 * hasVideoType is copied into a plain String array.
 */
package com.rallero.video.parser.soku;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SokuAlbumBrief {

    public String         name;
    public String         channel;
    public int            sourceType;
    public String         picUrl;
    public String         albumId;
    public String         categories;
    public List           actors;
    public String         playtimes;
    public String         totalNum;
    public String         playlistCount;
    public String[]       hasVideoType;
    public List           itemcount;
    public String         score;
    public String         downloadUrl;
    public String         sourceId;
    public String         needMoney;

    /**
     * Builds one SokuAlbumBrief per array element, in array order. An element that is not a
     * JSONObject makes getJSONObject throw; that element is skipped and logged, and the rest are
     * still parsed, so the result can be shorter than the input.
     */
    public static List parse(JSONArray jsonArray) {
        List list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                SokuAlbumBrief brief = new SokuAlbumBrief(json);
                list.add(brief);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public SokuAlbumBrief(){}

    /**
     * All fields use opt reads, so a missing string key gives "" and a missing sourceType gives 0; a
     * missing or non-array actors, hasVideoType or itemcount gives an empty list.
     */
    public SokuAlbumBrief(JSONObject json) {
        name = json.optString("name");
        channel = json.optString("channel");
        sourceType = json.optInt("sourceType");
        picUrl = json.optString("picUrl");
        albumId = json.optString("albumId");
        categories = json.optString("categories");
        // An empty JSONArray is substituted for a missing key so that SokuActor.parse always
        // receives a non-null array.
        JSONArray array= json.optJSONArray("actors");
        actors = SokuActor.parse(array != null ? array : new JSONArray());
        playtimes = json.optString("playtimes");
        totalNum = json.optString("totalNum");
        playlistCount = json.optString("playlistCount");
        JSONArray videoArray = json.optJSONArray("hasVideoType");
        if (videoArray == null) {
            videoArray = new JSONArray();
        }
        // The array is sized from the JSON length, so a missing key gives a zero-length array
        // rather than null. Each slot uses optString, so a JSON null or number becomes its string
        // form instead of failing.
        hasVideoType = new String[videoArray.length()];
        for (int i = 0; i < videoArray.length(); i++) {
            hasVideoType[i] = videoArray.optString(i);
        }
        // The local array variable is reused here; it no longer refers to the actors array.
        array = json.optJSONArray("itemcount");
        itemcount = SokuItemcount.parse(array != null ? array : new JSONArray());
        score = json.optString("score");
        downloadUrl = json.optString("downloadUrl");
        sourceId = json.optString("sourceId");
        needMoney = json.optString("needMoney");
    }

}
