/*
 * Reads a map entry as a String or an int, returning "" or 0 when the map is null, the key is
 * missing, or the value fails to convert.
 */
package com.weltara.sdk.tools;

import android.util.Log;

import java.util.Map;

public class MapUtil {

	public static String getStringValue(Map<String, Object> map, String key) {
		String value = "";
		try {
			if (map != null) {
				Object obj = map.get(key);
				value = obj.toString();
			}
		} catch (Throwable e) {
			Log.w("MapUtil", "getStringValue, Throwable: " + e.toString());
			// pass
		}
		value = value != null ? value : "";
		return value;
	}

	public static int getIntValue(Map<String, Object> map, String key) {
		int value = 0;
		try {
			if (map != null) {
				Object obj = map.get(key);
				// A missing key throws on toString and a non-numeric value such as "12a" fails
				// parseInt; both are caught and 0 is returned.
				value = Integer.parseInt(obj.toString());
			}
		} catch (Throwable e) {
			Log.w("MapUtil", "getIntValue, Throwable: " + e.toString());
			// pass
		}
		return value;
	}

}
