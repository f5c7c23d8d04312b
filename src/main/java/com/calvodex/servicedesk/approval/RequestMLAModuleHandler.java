/*
 * Returning null marks requests as having no stage column.
 */
package com.calvodex.servicedesk.approval;

// Multi-level approval of requests: their levels have no stages.
public class RequestMLAModuleHandler extends MLAModuleHandler {

	@Override
	public String getStageColumn() {
		return null;
	}
}
