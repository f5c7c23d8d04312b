/*
 * Static helper that builds the field-update meta for multi-select fields. Display names are
 * resolved through SDPAPIUtil on every call.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of workflow rules.
 */
public class WorkFlowRuleUtil {

	private WorkFlowRuleUtil() {
	}

	/**
	 * Meta of how a field-update action may change a multi-select field (append, replace, remove).
	 */
	public static JSONObject getMultiSelectUpdateConfigMeta() {
		// {"update_types": [{"name", "display_name"}...], "default_value": "replace"}: replace sets the chosen values,
		// append adds them to the stored ones, remove takes them out.
		JSONArray types = new JSONArray();
		// Entries appear as replace, append, remove, each with its display name read from the key
		// "sdp.workflow.field_update.<type>". The default names the first entry.
		for (String type : new String[] { "replace", "append", "remove" }) {
			types.put(new JSONObject().put("name", type).put("display_name", SDPAPIUtil.getI18NString("sdp.workflow.field_update." + type)));
		}
		return new JSONObject().put("update_types", types).put("default_value", "replace");
	}
}
