/*
 * Wraps the JSON of one child module, which CustomModuleUtil builds with "id" and "name". The
 * object is kept as given, without a copy.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

// An entity attached to a custom module; its JSON carries the entity id as "id".
public class SubEntity {

	private final JSONObject subEntityObj;

	public SubEntity(JSONObject subEntityObj) {
		this.subEntityObj = subEntityObj;
	}

	public JSONObject getSubEntityObj() {
		return subEntityObj;
	}
}
