/*
 * Tests whether a string is a JSON object by parsing it with org.json and discarding the result.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	private JSONUtil() {
	}

	// True when s is the text of a JSON object.
	public static boolean isJSONObjectString(String s) {
		if (s == null) {
			return false;
		}
		try {
			// The parse itself is the test, so text such as "[1]" gives false.
			new JSONObject(s);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
