/*
 * Wraps a list_info JSON object and reads the filter name and the required fields from it. It
 * keeps the caller's object itself, not a copy, so anything written through getListInfo lands in
 * that same object.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info object of a list request (row_count, start_index, sort, filter_by,
 * fields_required, search_fields / search_criteria). The list flow writes has_more_rows back into
 * the same JSON object.
 */
public class ListInfo {

	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		// A null argument becomes an empty object, so the readers below can query it without null
		// checks.
		this.listInfo = listInfo != null ? listInfo : new JSONObject();
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	/**
	 * filter_by given as {"name": ...} or as a plain name; null when there is none.
	 */
	public String getFilterName() {
		Object filterBy = listInfo.opt("filter_by");
		if (filterBy instanceof JSONObject) {
			Object name = ((JSONObject) filterBy).opt("name");
			return name instanceof String ? (String) name : null;
		}
		// Example: {"name":"open"} and "open" both give "open". A number, or an object whose name
		// is missing or not a string, gives null.
		return filterBy instanceof String ? (String) filterBy : null;
	}

	/**
	 * fields_required as a list of field names; null when the request asks for all fields.
	 */
	public List<String> getRequiredFields() {
		JSONArray fields = listInfo.optJSONArray("fields_required");
		if (fields == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (int i = 0; i < fields.length(); i++) {
			// getString throws JSONException for a non-string entry. An empty array yields an
			// empty list, which is not the same as null.
			names.add(fields.getString(i));
		}
		return names;
	}
}
