/*
 * Wraps a handler's response; the servlet builds its JSON from it and reads its messages through
 * er.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class APIResult {

	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse response) {
		this.er = response;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return er.getResultJSON(operation);
	}
}
