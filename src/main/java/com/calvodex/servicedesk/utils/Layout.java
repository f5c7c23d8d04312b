package com.calvodex.servicedesk.utils;

import java.util.List;

import org.json.JSONObject;

// Form layout of a module: the fields placed on it.
public class Layout {

	private final List<String> fieldNames;

	private Layout(List<String> fieldNames) {
		this.fieldNames = List.copyOf(fieldNames);
	}

	public static Layout parse(JSONObject layoutJSON) throws Exception {
		throw new UnsupportedOperationException("Layout.parse");
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}
}
