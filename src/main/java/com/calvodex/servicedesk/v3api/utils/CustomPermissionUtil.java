/*
 * Decides per user whether an operation on a custom module is permitted. It queries role grants
 * joined through to the user's login and then applies the own-records restriction in code.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Iterator;

// Permission checks of custom modules.
public class CustomPermissionUtil {

	private CustomPermissionUtil() {
	}

	// A role of the user is granted the operation on the module (CustomModulePermission); a grant limited to own
	// records covers adding and the records the user created.
	public static boolean isUserAllowed(String entityName, EntityOperation operation, Long createdBy, Long userId) throws Exception {
		Long entityId = CustomModuleUtil.getEntityID(entityName);
		// An unknown module, a null user or a null operation denies access without running a
		// query.
		if (entityId == null || userId == null || operation == null) {
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomModulePermission"));
		query.addSelectColumn(Column.getColumn("CustomModulePermission", "*"));
		// The joins run from permission to role assignment, then account, then login, so only
		// grants for roles the user holds are returned.
		query.addJoin(new Join("CustomModulePermission", "AaaAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		// OPERATION is compared with the enum constant's name, for example "ADD".
		query.setCriteria(new Criteria(Column.getColumn("CustomModulePermission", "ENTITY_ID"), entityId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("CustomModulePermission", "OPERATION"), operation.name(), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		for (Iterator<Row> it = dobj.getRows("CustomModulePermission"); it != null && it.hasNext();) {
			Row grant = it.next();
			// One qualifying grant is enough. For a restricted grant with createdBy 7 and userId
			// 8, ADD passes but other operations fail; a null createdBy never matches.
			if (!Boolean.TRUE.equals(grant.get("OWN_RECORDS_ONLY")) || operation == EntityOperation.ADD || userId.equals(createdBy)) {
				return true;
			}
		}
		return false;
	}
}
