/*
 * Serves approval history only under a module that has multi-level approvals, and adds each row's
 * stage. handleOperation rejects other paths and records the module name as a transient value of
 * the request. listRecords keeps approval_level in the fetched fields. readBeans then uses the
 * module's MLAModuleHandler to pick the stage column, reads the stages with the same query and
 * leaves them in LEVEL_STAGE_MAP before the rows are built.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Approval history: one row per approval action on a level, reached under its module
 * (/requests/{id}/approval_history, /changes/{id}/approval_history). When the module's approvals
 * have stages, each row shows the stage of its level.
 */
public class ApprovalHistoryHandler extends DefaultEntityHandler {

	public ApprovalHistoryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		Entity parent = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentEntity();
		// The parent entity's name must be a key of MultiLevelApprovalUtil.allInstances; a
		// top-level call or any other parent gets 4007.
		if (parent == null || MultiLevelApprovalUtil.allInstances.get(parent.getName()) == null) {
			throw new SDPAPIException("Approval history is listed under its request or change", 4007);
		}
		// readBeans is not always given the request (findBean passes null), so the module name
		// travels as a transient value.
		apiRequest.setTransientValue("approval_module", parent.getName());
		return super.handleOperation(apiRequest);
	}

	@Override
	protected EntityOrRelationshipResponse listRecords(APIRequest req) throws Exception {
		// Keeps approval_level in an explicit fields_required, so the level reference and its
		// joined rows are part of the query that readBeans extends.
		ApprovalHandler.fetchAlways(req, "approval_level");
		return super.listRecords(req);
	}

	// Before the rows are built, LEVEL_STAGE_MAP (level id -> {"id": stage}) from the same query, through the module's stage column.
	@Override
	protected List<EntityBeanObject> readBeans(SelectQuery sq, List<Field> fields, ListInfo listInfo, APIRequest req) throws Exception {
		// Uses the context request, which handleOperation has made this request, because the req
		// argument is null when called from findBean.
		APIRequest current = APIContext.getAPIRequest();
		MLAModuleHandler handler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get((String) current.getTransientValue("approval_module")).get("approval_handler");
		String stageColumn = handler.getStageColumn();
		// A module without a stage column gets no map.
		if (stageColumn != null) {
			sq.addSelectColumn(Column.getColumn("ApprovalLevel", stageColumn));
			// The query runs here with the extra column, and super.readBeans runs it again to
			// build the rows.
			DataObject dobj = ApiInterfaceUtil.getApiInterfaceImpl().getReadOnlyPersistence().get(sq);
			HashMap<Long, JSONObject> levelStages = new HashMap<>();
			for (Iterator<Row> it = dobj.containsTable("ApprovalLevel") ? dobj.getRows("ApprovalLevel") : null; it != null && it.hasNext();) {
				Row level = it.next();
				Object stage = level.get(stageColumn);
				// Keyed by level id; a level with no stage maps to null, any other to {"id":
				// stage}.
				levelStages.put(level.getLong("APPROVAL_LEVELID"), stage == null ? null : new JSONObject().put("id", stage));
			}
			current.setTransientValue("LEVEL_STAGE_MAP", levelStages);
		}
		return super.readBeans(sq, fields, listInfo, req);
	}
}
