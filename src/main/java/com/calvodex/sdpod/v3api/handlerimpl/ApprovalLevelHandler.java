/*
 * Approval-level handler that differs from the generic one only in listing, where it forces the
 * request and change references into an explicit fields_required.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Approval levels of requests and changes. The list always fetches the module references: the
 * transformer finds the module record, and so the current level, through them.
 */
public class ApprovalLevelHandler extends DefaultEntityHandler {

	public ApprovalLevelHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityOrRelationshipResponse listRecords(APIRequest req) throws Exception {
		// Only an explicit fields_required is extended; see ApprovalHandler.fetchAlways.
		ApprovalHandler.fetchAlways(req, "request", "change");
		return super.listRecords(req);
	}
}
