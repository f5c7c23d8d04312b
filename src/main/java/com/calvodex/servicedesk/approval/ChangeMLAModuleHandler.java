/*
 * Returns the fixed ApprovalLevel column STAGEID as the change stage column.
 */
package com.calvodex.servicedesk.approval;

// Multi-level approval of changes: each level belongs to a stage of the change (ApprovalLevel.STAGEID).
public class ChangeMLAModuleHandler extends MLAModuleHandler {

	@Override
	public String getStageColumn() {
		return "STAGEID";
	}
}
