package com.calvodex.sdpod.v3api.workflow.util;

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
		throw new UnsupportedOperationException("WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta");
	}
}
