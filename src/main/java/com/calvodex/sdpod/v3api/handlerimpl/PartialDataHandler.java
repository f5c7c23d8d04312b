/*
 * Wraps the default add and update of lookup records with a CI side effect that only the
 * DepartmentDefinition table gets. After the default handler has saved the record, the department
 * row is read back and a CI keyed by DEPTID is created or updated with the department's name and
 * site. Records of every other table pass straight through with the default behaviour.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of lookup-style entities (departments, sites, ...) whose records are mostly offered
 * as partial data (allowed values of other entities' fields). A department is a CI (CI.DEPTID):
 * its add makes the CI, whose name and site follow the department's (the site rules of the
 * asset API read the CI's site).
 */
public class PartialDataHandler extends DefaultEntityHandler {

	public PartialDataHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityOrRelationshipResponse addRecord(APIRequest req) throws Exception {
		EntityOrRelationshipResponse er = super.addRecord(req);
		if ("DepartmentDefinition".equals(entity.getTableName())) {
			// The row is read back after super.addRecord so that the CI takes the values as stored
			// rather than the request input.
			Row dept = fetchRows(req.entityId).getFirstRow("DepartmentDefinition");
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			// addCI only fills the fresh data object. The add call below is what persists the CI.
			CMDBUtil.getInstance().addCI(dObj, "DEPTID", req.entityId, (String) dept.get("DEPTNAME"), null, (Long) dept.get("SITEID"));
			DataAccessUtil.getInstance().add(dObj);
		}
		return er;
	}

	@Override
	protected EntityOrRelationshipResponse updateRecord(APIRequest req) throws Exception {
		EntityOrRelationshipResponse er = super.updateRecord(req);
		if ("DepartmentDefinition".equals(entity.getTableName())) {
			Row dept = fetchRows(req.entityId).getFirstRow("DepartmentDefinition");
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			// On update the CI's DESCRIPTION takes the department name and its SITEID is copied
			// again, so that both a rename and a site move reach the CI.
			CMDBUtil.getInstance().updateCI(dObj, "DEPTID", req.entityId, "DESCRIPTION", dept.get("DEPTNAME"), "SITEID", dept.get("SITEID"));
			DataAccessUtil.getInstance().update(dObj);
		}
		return er;
	}
}
