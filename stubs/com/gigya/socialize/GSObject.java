package com.gigya.socialize;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Gigya SDK's GSObject: a JSON object, handing on to org.json. */
public class GSObject {
    final JSONObject json;

    public GSObject() {
        this(new JSONObject());
    }

    /** Parses a JSON object, such as another GSObject's toJsonString() to copy it. */
    public GSObject(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    GSObject(JSONObject json) {
        this.json = json;
    }

    /** Takes strings, booleans, numbers, GSObjects and GSArrays. */
    public void put(String key, Object value) {
        try {
            json.put(key, value instanceof GSObject ? ((GSObject) value).json
                    : value instanceof GSArray ? ((GSArray) value).json : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Puts each field of other into this object. */
    public void putAll(GSObject other) {
        for (Iterator<String> keys = other.json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(key, other.json.opt(key));
        }
    }

    public String getString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public GSObject getObject(String key, GSObject defaultValue) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? defaultValue : new GSObject(value);
    }

    public GSArray getArray(String key, GSArray defaultValue) {
        JSONArray value = json.optJSONArray(key);
        return value == null ? defaultValue : new GSArray(value);
    }

    public String toJsonString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
