package com.galmemex.foxandgeese.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static JSON helpers that log org.json's checked exceptions instead of throwing them.
 */
public class JSONUtil {

    /**
     * Parses s; text that is not a JSON object gives an empty object.
     */
    public static JSONObject getJSON(String s) {
        try {
            // Catches every exception, not only JSONException, so a failed parse always gives the
            // empty object.
            return new JSONObject(s);
        } catch (Exception e) {
            BBLogger.e("getJSON " + s, e);
            return new JSONObject();
        }
    }

    /**
     * Puts any value org.json takes (String, numbers, booleans, JSONObject, JSONArray).
     */
    public static void put(JSONObject j, String k, Object v) {
        try {
            j.put(k, v);
        } catch (JSONException e) {
            BBLogger.e("put " + k, e);
        }
    }
}
