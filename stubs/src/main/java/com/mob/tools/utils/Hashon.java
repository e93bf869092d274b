/*
 * Stand-in for MobTools' Hashon (HashMap <-> JSON), written from this SDK's callers, over org.json:
 * maps become JSON objects, lists and arrays JSON arrays; null map values are left out. Parsed
 * numbers are what org.json gives (Integer, Long or Double); JSON null is left out of maps.
 */
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Hashon {

	/** Compact JSON text of the map. */
	public String fromHashMap(HashMap<String, Object> map) {
		try {
			return toJson(map).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The JSON object as a map; null or blank text gives an empty map, other bad text throws. */
	public HashMap<String, Object> fromJson(String json) {
		if (json == null || json.trim().isEmpty()) {
			return new HashMap<String, Object>();
		}
		try {
			return toMap(new JSONObject(json));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage() + ": " + json, e);
		}
	}

	private static Object toJson(Object value) throws JSONException {
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (e.getValue() != null) {
					obj.put(String.valueOf(e.getKey()), toJson(e.getValue()));
				}
			}
			return obj;
		}
		if (value instanceof Collection || (value != null && value.getClass().isArray())) {
			JSONArray arr = new JSONArray();
			if (value instanceof Collection) {
				for (Object item : (Collection<?>) value) {
					arr.put(item == null ? JSONObject.NULL : toJson(item));
				}
			} else {
				for (int i = 0; i < Array.getLength(value); i++) {
					Object item = Array.get(value, i);
					arr.put(item == null ? JSONObject.NULL : toJson(item));
				}
			}
			return arr;
		}
		return value;
	}

	private static HashMap<String, Object> toMap(JSONObject obj) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = fromJsonValue(obj.get(key));
			if (value != null) {
				map.put(key, value);
			}
		}
		return map;
	}

	private static Object fromJsonValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray arr = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < arr.length(); i++) {
				list.add(fromJsonValue(arr.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
