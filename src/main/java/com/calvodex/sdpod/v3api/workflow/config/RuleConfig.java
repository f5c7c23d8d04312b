/*
 * Immutable holder: the workflow type is fixed in the constructor, stored as given even when null,
 * and only read afterwards.
 */
package com.calvodex.sdpod.v3api.workflow.config;

/**
 * Configuration of a workflow rule; its workflow type (business rule, custom trigger, ...) is the
 * key module rule configurations are checked against.
 */
public class RuleConfig {

	private final String workFlowType;

	public RuleConfig(String workFlowType) {
		this.workFlowType = workFlowType;
	}

	public String getWorkFlowType() {
		return workFlowType;
	}
}
