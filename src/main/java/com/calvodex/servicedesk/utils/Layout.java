/*
 * Reads the field names out of a layout JSON into an immutable list kept in section order.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Form layout of a module: the fields placed on it.
public class Layout {

	private final List<String> fieldNames;

	private Layout(List<String> fieldNames) {
		// List.copyOf makes the list unmodifiable and rejects null names.
		this.fieldNames = List.copyOf(fieldNames);
	}

	// {"sections": [{"fields": ["title", {"name": "parent"}, ...]}, ...]}: the fields in section order.
	public static Layout parse(JSONObject layoutJSON) throws Exception {
		List<String> names = new ArrayList<>();
		JSONArray sections = layoutJSON.optJSONArray("sections");
		for (int i = 0; sections != null && i < sections.length(); i++) {
			JSONArray fields = sections.getJSONObject(i).optJSONArray("fields");
			for (int j = 0; fields != null && j < fields.length(); j++) {
				Object field = fields.get(j);
				// A field is either a bare name or an object with "name": ["title", {"name":
				// "parent"}] gives title, parent. An object without "name" makes getString throw.
				names.add(field instanceof JSONObject ? ((JSONObject) field).getString("name") : field.toString());
			}
		}
		return new Layout(names);
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}
}
