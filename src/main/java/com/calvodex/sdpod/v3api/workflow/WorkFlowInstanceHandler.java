/*
 * Contract that an entity's workflow handler fulfils. It says which extended modules may run a
 * rule type, where a record lives in the API, which base module owns the family, and how history
 * descriptions become diff entries; that last part has a shared default.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of an entity whose records run workflows (business rules, custom triggers, webhooks).
 */
public interface WorkFlowInstanceHandler {

	enum ENTITY_OPERATION_TYPE {
		ADD,
		UPDATE,
		DELETE,
		GET,
		METAINFO
	}

	/**
	 * Names of the modules under the base module whose rule configuration enables the rule's
	 * workflow type.
	 */
	List<String> getAllowedExtendedModulesList(RuleConfig ruleConf) throws Exception;

	/**
	 * API URL of the record for the operation; null when the operation has no record URL.
	 */
	String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean);

	/**
	 * Name of the base module of the handled module family.
	 */
	String getBaseEntityName();

	/**
	 * Turns the JSON description of a WORKFLOW_ history entry into diff entries appended to diff.
	 */
	default void populateWorkFlowHistory(String operation, JSONObject descJson, JSONArray diff) throws Exception {
		// One entry per key, in key order, shaped as the history diff: {"field": {"name"}, "previous_value", "current_value"}.
		// A value {"previous_value"?, "current_value"?} is a change the workflow made; any other value (the rule, the
		// webhook, the recipients ...) is what the workflow ran with, shown as the current value.
		for (String key : new java.util.TreeSet<>(descJson.keySet())) {
			// Keys go through a TreeSet, so the output is alphabetical whatever the JSON object's
			// own key order. For example, {"status": {"previous_value": "Open", "current_value":
			// "Closed"}, "rule": "R1"} yields a "rule" entry with current_value "R1", then a
			// "status" entry with both values.
			Object value = descJson.get(key);
			JSONObject entry = new JSONObject().put("field", new JSONObject().put("name", key));
			JSONObject change = value instanceof JSONObject ? (JSONObject) value : null;
			if (change != null && (change.has("previous_value") || change.has("current_value"))) {
				// putOpt skips nulls, so a change that has only current_value yields no
				// previous_value key.
				entry.putOpt("previous_value", change.opt("previous_value")).putOpt("current_value", change.opt("current_value"));
			} else {
				entry.put("current_value", value);
			}
			diff.put(entry);
		}
	}
}
