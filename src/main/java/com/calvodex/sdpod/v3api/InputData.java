/*
 * Carries one parsed request through the handlers. The input JSON and the entity are fixed at
 * construction. The current id, the id array, the current bean, the params and the context param
 * are mutable and change only through their setters. The list_info wrapper and the
 * include-inactive flag are derived once, in the constructor, from the input's list_info object.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Parsed input of an API request: the input_data JSON, the entity, the record id(s) it applies
 * to, the request parameters, the list_info of a list request and the bean of the record
 * currently processed.
 */
public class InputData {

	private final JSONObject inputJSON;

	private final Entity entity;

	private Long currentEntityID;

	private Long[] entityIDs;

	private EntityBeanObject currentBeanObject;

	private Map<String, String[]> params;

	private String contextParam;

	public ListInfo listInfoObj;

	public boolean includeInactiveValue;

	public InputData(JSONObject input, Entity entity, Long entityId) {
		this.inputJSON = input;
		this.entity = entity;
		this.currentEntityID = entityId;
		// A single id becomes a one-element array, so 7 gives [7] and getEntityIDs agrees with
		// getCurrentEntityID. A null id leaves the array null, not empty.
		this.entityIDs = entityId != null ? new Long[] { entityId } : null;
		// A null input, or an input without a list_info object, leaves listInfoObj null, so
		// callers of getListInfo must check for null.
		JSONObject listInfoJSON = input != null ? input.optJSONObject("list_info") : null;
		this.listInfoObj = listInfoJSON != null ? new ListInfo(listInfoJSON) : null;
		// include_inactive is read only inside list_info, not at the top level of the input. It is
		// false when list_info or the key is absent.
		this.includeInactiveValue = listInfoJSON != null && listInfoJSON.optBoolean("include_inactive");
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public Entity getEntity() {
		return entity;
	}

	public Long getCurrentEntityID() {
		return currentEntityID;
	}

	public void setCurrentEntityID(Long currentEntityID) {
		this.currentEntityID = currentEntityID;
	}

	public Long[] getEntityIDs() {
		return entityIDs;
	}

	public void setEntityIDs(Long[] entityIDs) {
		this.entityIDs = entityIDs;
	}

	public EntityBeanObject getCurrentBeanObject() {
		return currentBeanObject;
	}

	public void setCurrentBeanObject(EntityBeanObject currentBeanObject) {
		this.currentBeanObject = currentBeanObject;
	}

	public Map<String, String[]> getParams() {
		return params;
	}

	public void setParams(Map<String, String[]> params) {
		this.params = params;
	}

	public String getContextParam() {
		return contextParam;
	}

	public void setContextParam(String contextParam) {
		this.contextParam = contextParam;
	}

	public ListInfo getListInfo() {
		return listInfoObj;
	}
}
