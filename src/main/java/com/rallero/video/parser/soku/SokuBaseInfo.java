/*
 * Plain holder pairing a JSON object with three untyped result lists.
 */
package com.rallero.video.parser.soku;

import java.util.List;

import org.json.JSONObject;

public class SokuBaseInfo {
    
    public JSONObject json;
    public List albumInfos;
    public List albumBriefs;
    public List videos;
    
}
