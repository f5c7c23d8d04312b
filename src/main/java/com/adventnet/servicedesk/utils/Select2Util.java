/*
 * Turns an id-to-name map into the JSON that Select2 expects, either as a full array or as the
 * single preselected item.
 */
package com.adventnet.servicedesk.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Builds the data strings the Select2 drop-downs of the pages take ({"id": .., "text": ..}).
public class Select2Util {

	private static final Select2Util INSTANCE = new Select2Util();

	public Select2Util() {
	}

	public static Select2Util getInstance() {
		return INSTANCE;
	}

	// selectedOnly: the first entry alone, as the one preselected item; otherwise an array of every entry.
	public String constructJSONData(Map<?, ?> idToName, boolean selectedOnly) {
		JSONArray items = new JSONArray();
		if (idToName != null) {
			for (Map.Entry<?, ?> entry : idToName.entrySet()) {
				JSONObject item = new JSONObject();
				item.put("id", entry.getKey());
				// A null name becomes an empty text rather than a JSON null.
				item.put("text", entry.getValue() == null ? "" : entry.getValue().toString());
				items.put(item);
			}
		}
		if (selectedOnly) {
			// Entries follow the map's iteration order, so {1: A, 2: B} gives id 1 with text A. An
			// empty or null map gives an empty string, not an object.
			return items.length() == 0 ? "" : items.getJSONObject(0).toString();
		}
		return items.toString();
	}
}
