/*
 * Converts org.json trees into plain Java maps and lists, and turns a string map into a JSON
 * string with URL-encoded values. jsonToHashMap and jsonToList call each other to walk nested
 * objects and arrays. Per-entry failures are logged and that entry is skipped, so partial results
 * come back instead of exceptions.
 */
package com.weltara.sdk.tools;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    @SuppressWarnings("null")
    public static HashMap<String, Object> jsonToHashMap(JSONObject obj) {
        HashMap<String, Object> hashMap = null;
        // Compared against the JSONObject.NULL sentinel, not Java null; in that case the method
        // returns null instead of a map.
        if (obj != JSONObject.NULL) {
            hashMap = new HashMap<String,Object>();
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    // A JSON null value comes back as the non-null JSONObject.NULL sentinel, so it
                    // is stored as is rather than being dropped by the null check below.
                    Object value = obj.get(key);
                    if (value instanceof JSONArray) {
                        value = jsonToList((JSONArray)value);
                    }else if (value instanceof JSONObject) {
                        value = jsonToHashMap((JSONObject)value);
                    }
                    if (value != null) {
                        hashMap.put(key, value);
                    }
                } catch (Throwable e) {
                    Log.e("JsonUtil", "jsonToHashMap, Throwable: " + e.toString());
                }
            }
        }
        return hashMap;
    }

    /**
     * Mirrors jsonToHashMap for arrays: keeps element order, converts nested containers
     * recursively and skips elements that throw.
     */
    public static List<Object> jsonToList(JSONArray array) {
        List<Object> list = null;
        if (array != JSONObject.NULL) {
            list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    Object value = array.get(i);
                    if (value instanceof JSONArray) {
                        value = jsonToList((JSONArray) value);
                    } else if (value instanceof JSONObject) {
                        value = jsonToHashMap((JSONObject) value);
                    }
                    if (value != null) {
                        list.add(value);
                    }
                } catch (Throwable e) {
                    Log.e("JsonUtil", "jsonToList, Throwable: " + e.toString());
                }
            }
        }
        return list;
    }

    
    /**
     * A null or empty map yields the empty string; a failure on one entry drops only that key.
     */
    public static String MapToJson(HashMap<String, String> map) {
        String returnStr = "";
        try {
            if(map == null || map.isEmpty()) return returnStr;
            JSONObject json = new JSONObject();
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                try {
                    String key = String.valueOf(iterator.next());
                    String temp = String.valueOf(map.get(key));
                    // Every value except the one under key "rank" is URL-encoded before it is
                    // stored.
                    if (!key.contentEquals("rank")){
                    	temp = URLEncoder.encode(temp);
                    	if(temp != null) {
                    		//URL encodes a "space" as +, we want %20 instead.
                    		temp = temp.replace("+", "%20");
                    	}
                    }
                    json.put(key, temp);
                } catch (Throwable e) {
                    Log.e("JsonUtil", "MapToJson, JSONString  Throwable: " + e.toString());
                }
            }
            returnStr = json.toString();
        } catch (Throwable e) {
            Log.e("JsonUtil", "MapToJson, Throwable: " + e.toString());
        }
        returnStr = returnStr != null ? returnStr : "";
        return returnStr;
    }
}
