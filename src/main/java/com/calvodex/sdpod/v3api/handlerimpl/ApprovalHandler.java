/*
 * Customizes the generic handler for approvals at three points that share one per-request flag. A
 * top-level list sets FOR_ALL_APPROVALS, which makes the generic query also join each level's
 * request cost (isSubFieldFetched) and keeps only approvals whose APPROVER is the calling user
 * (applyScopingRulesForSelectQuery); under a parent path the flag is absent and neither applies.
 * getFilterCriteria turns filter_by into a status-id condition. fetchAlways is shared with the
 * other approval handlers to force fields into a list's fields_required.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;

/**
 * Approvals of approval levels. Listed at top level (no parent navigation) they are the "all
 * approvals" view: the signed-in user's approvals of every module; filter_by names an approval
 * status ("pending_clarification") or "all"; a request's total cost shows as the ServiceCatalog
 * setting SERVICE_COST_VIEWABLE allows ("Approvers" or "None").
 */
public class ApprovalHandler extends DefaultEntityHandler {

	public ApprovalHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityOrRelationshipResponse listRecords(APIRequest req) throws Exception {
		if (req.navigationInfo == null || req.navigationInfo.getParentEntity() == null) {
			// Set before super.listRecords, because buildQuery, the scoping hook and findBean all
			// run inside it and read the flag from the request.
			req.setTransientValue("FOR_ALL_APPROVALS", Boolean.TRUE);
			// The transformer reads these on every row; who may see a request's service cost is a setting.
			fetchAlways(req, "approval_level", "status");
			req.setTransientValue("service_cost_viewable", GlobalConfigUtil.getInstance().getGlobalConfigValue("ServiceCatalog", "SERVICE_COST_VIEWABLE"));
		}
		return super.listRecords(req);
	}

	// Adds the fields to a list's fields_required (when it names any), so that they are fetched for the transformer.
	static void fetchAlways(APIRequest req, String... names) {
		// Only an explicit fields_required is extended; without one every field is fetched anyway,
		// and without list_info there is nothing to change.
		JSONArray required = req.inputData.getListInfo() == null ? null : req.inputData.getListInfo().getListInfo().optJSONArray("fields_required");
		for (int i = 0; required != null && i < names.length; i++) {
			// Names the caller already asked for are skipped, so no entry is duplicated.
			if (!required.toList().contains(names[i])) {
				required.put(names[i]);
			}
		}
	}

	// The request's cost reaches an approval's level only in the all-approvals list, where the transformer's rule decides whether it shows.
	@Override
	protected boolean isSubFieldFetched(Field f, String subName) {
		APIRequest req = APIContext.getAPIRequest();
		// Reads the flag from the context request because buildQuery is given no request; with no
		// current request nothing extra is joined.
		return req != null && req.getTransientValue("FOR_ALL_APPROVALS") != null;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		if (apiRequest != null && apiRequest.getTransientValue("FOR_ALL_APPROVALS") != null) {
			// Merged into the existing criteria, so the all-approvals list holds only rows whose
			// APPROVER is the requesting user's id.
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("Approval", "APPROVER"), apiRequest.userId, QueryConstants.EQUAL)));
		}
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo parent) throws SDPAPIException {
		Criteria criteria = super.getFilterCriteria(sq, input, parent);
		String filter = input == null ? null : input.getFilterName();
		// No filter_by, or "all" in any case, keeps the base criteria unchanged.
		if (filter == null || "all".equalsIgnoreCase(filter)) {
			return criteria;
		}
		DataObject status;
		try {
			// Underscores become spaces and the match ignores case, so "pending_clarification"
			// finds the status named "pending clarification" in any casing.
			status = DataAccessUtil.getInstance().get("ApprovalStatus", new Criteria(Column.getColumn("ApprovalStatus", "STATUSNAME"), filter.replace('_', ' '), QueryConstants.EQUAL, false));
		} catch (Exception e) {
			// A failed lookup is reported against filter_by with code 4000.
			throw new SDPAPIException(e.getMessage(), 4000, "filter_by");
		}
		// A name that matches no status is rejected with 4001.
		if (!status.containsTable("ApprovalStatus")) {
			throw new SDPAPIException("Unknown filter " + filter, 4001, "filter_by");
		}
		// When several statuses match, the first row's id is used.
		Object statusId = status.getFirstRow("ApprovalStatus").get("STATUSID");
		return SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Approval", "STATUSID"), statusId, QueryConstants.EQUAL));
	}
}
