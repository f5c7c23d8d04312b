package com.calvodex.servicedesk.approval;

// Multi-level approval handling of one module; registered in MultiLevelApprovalUtil.allInstances.
public abstract class MLAModuleHandler {

	// Name of the column holding the stage of the module's approvals, null when the module has no stages.
	public abstract String getStageColumn();
}
