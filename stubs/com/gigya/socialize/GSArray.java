package com.gigya.socialize;

import org.json.JSONArray;

/** Stand-in for the Gigya SDK's GSArray: a JSON array of objects, handing on to org.json. */
public class GSArray {
    final JSONArray json;

    public GSArray() {
        this(new JSONArray());
    }

    GSArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public GSObject getObject(int index) {
        return new GSObject(json.optJSONObject(index));
    }

    public void add(GSObject value) {
        json.put(value.json);
    }

    public void remove(int index) {
        json.remove(index);
    }
}
