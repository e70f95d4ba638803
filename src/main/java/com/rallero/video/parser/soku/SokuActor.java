/*
 * Turns a JSON array of person objects into SokuActor values that keep only each object's name; an
 * entry that is not an object is logged and skipped, so the list can be shorter than the array.
 */
package com.rallero.video.parser.soku;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An actor or director of an album. Only the name is shown.
 */
public class SokuActor implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name = "";

    public static List parse(JSONArray jsonArray) {
        List list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(new SokuActor(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public SokuActor() {
    }

    public SokuActor(JSONObject json) {
        // optString gives an empty string when the object has no name key.
        name = json.optString("name");
    }
}
