/*
 * Builds one named block of a response. The data is set as given, list_info is optional, and
 * message blocks are appended in order. getResultJSON puts together only the data and the
 * list_info. Messages stay in the list that getMessages returns, for callers to read.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// One named block of a response: its data and its message blocks.
public class EntityOrRelationshipResponse {

	private final String name;
	private Object data;
	private final List<EntityMessages> messages = new ArrayList<>();
	private JSONObject listInfo;

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	// multipleEntities: a list answer; the data given to setData (an array) already says so.
	public EntityOrRelationshipResponse(String name, boolean multipleEntities) {
		this(name);
	}

	public Object getData() {
		return data;
	}

	// JSONObject, JSONArray or a Java array of JSONObject; kept as given.
	public void setData(Object data) {
		this.data = data;
	}

	// list_info of a list answer (has_more_rows ...), written next to the data.
	public void setListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
	}

	public List<EntityMessages> getMessages() {
		return messages;
	}

	public void addMessages(EntityMessages entityMessages) {
		messages.add(entityMessages);
	}

	// {<name>: data, "list_info": ..}, with the data object itself (not converted); no data key when there is no data.
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject result = new JSONObject();
		if (data != null) {
			result.put(name, data);
		}
		// Example: name "sites", data an array and listInfo {"has_more_rows":false} give
		// {"sites":[...],"list_info":{"has_more_rows":false}}. With neither set, the result is {}.
		if (listInfo != null) {
			result.put("list_info", listInfo);
		}
		return result;
	}
}
