/*
 * JSONObject subclass whose put and typed get overloads swallow JSONException instead of throwing.
 * A failed put returns null rather than the object, so chaining on its result needs the put to
 * succeed; a missing or mistyped key reads as null, 0 or 0.0, indistinguishable from a stored
 * zero. The String constructor still throws for malformed text.
 */
package com.syvelin.user;

import org.json.JSONException;
import org.json.JSONObject;

public class DmJson extends JSONObject {
	
	public DmJson() {
	}
	
	public DmJson(String json) throws JSONException {
		super(json);
	}
	
	public JSONObject put(String k, Object v){
		JSONObject result = null;
		try {
			result = super.put(k, v);
		} catch (JSONException e) {
			
		}
		return result;
	}
	
	public JSONObject put(String k, int v){
		JSONObject result = null;
		try {
			result = super.put(k, v);
		} catch (JSONException e) {
			
		}
		return result;
	}
	
	/**
	 * JSONObject throws for a NaN or infinite v; here that returns null and adds no entry.
	 */
	public JSONObject put(String k, double v){
		JSONObject result = null;
		try {
			result = super.put(k, v);
		} catch (JSONException e) {
			
		}
		return result;
	}
	
	public JSONObject put(String k, long v){
		JSONObject result = null;
		try {
			result = super.put(k, v);
		} catch (JSONException e) {
			
		}
		return result;
	}
	
	public String getString(String k){
		String result = null;
		try {
			result = super.getString(k);
		} catch (JSONException e) {
			
		}
		return result;
	}
	
	public double getDouble(String k){
		double result = 0;
		try {
			result = super.getDouble(k);
		} catch (JSONException e) {
			
		}
		return result;
	}
	
	public long getLong(String k){
		long result = 0;
		try {
			result = super.getLong(k);
		} catch (JSONException e) {
			
		}
		return result;
	}
	
	public int getInt(String k){
		int result = 0;
		try {
			result = super.getInt(k);
		} catch (JSONException e) {
			
		}
		return result;
	}
}
