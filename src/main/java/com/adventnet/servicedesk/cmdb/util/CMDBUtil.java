package com.adventnet.servicedesk.cmdb.util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Vector;

// Configuration items (CI): CI <-> resource mapping, CI types and attributes, CI history.
public class CMDBUtil {

	private static final CMDBUtil INSTANCE = new CMDBUtil();

	private CMDBUtil() {
	}

	public static CMDBUtil getInstance() {
		return INSTANCE;
	}

	// Database column behind a CI attribute.
	public String getAttributeColumnName(Long attributeId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getAttributeColumnName");
	}

	// The CI type and its descendant type ids; callers pass null for childIds.
	public static Vector getChildCITypeIds(Long ciTypeId, Vector childIds) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getChildCITypeIds");
	}

	// CI representing the department (CI.DEPTID); null when it has none.
	public Long getCIIDForDepartment(Long departmentId) throws Exception {
		return ciLink("DEPTID", departmentId, "CIID");
	}

	// One column of the CI row whose keyColumn equals key; null when there is no such row.
	private static Long ciLink(String keyColumn, Long key, String column) throws Exception {
		if (key == null) {
			return null;
		}
		com.adventnet.persistence.DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CI",
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CI", keyColumn), key, 0));
		return dObj.containsTable("CI") ? (Long) dObj.getFirstValue("CI", column) : null;
	}

	public static Long getCITypeIdForComponentTypeID(Long componentTypeId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getCITypeIdForComponentTypeID");
	}

	// Product type the CI type is mapped to, or null.
	public Long getCITypeMapToId(Long ciTypeId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getCITypeMapToId");
	}

	// Dependency counts for the delete confirmation; holds int "ci".
	public JSONObject getCITypePopUpJSON(Long ciTypeId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getCITypePopUpJSON");
	}

	public static String getCITypeTableName(Long ciTypeId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getCITypeTableName");
	}

	// millis formatted with pattern in the user's time zone; defaultText when there is no time.
	public static String getClientTime(Long userId, Long millis, String defaultText, String pattern) throws Exception {
		if (millis == null || millis.longValue() <= 0) {
			return defaultText;
		}
		// No per-user time zone or language is stored: the server's zone and locale apply to every user.
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern,
				com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getLocale(userId));
		format.setTimeZone(java.util.TimeZone.getDefault());
		return format.format(new java.util.Date(millis.longValue()));
	}

	// CI representing the resource (CI.RESOURCEID); null when it has none.
	public Long getConfigurationItemID(Long resourceId) throws Exception {
		return ciLink("RESOURCEID", resourceId, "CIID");
	}

	public String getDataType(Integer dataTypeId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getDataType");
	}

	// The CI type and its ancestor type ids (Long); callers pass null for parentIds.
	public Vector getParentCITypeIds(Long ciTypeId, Vector parentIds) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getParentCITypeIds");
	}

	// Resource behind a CI, may be null.
	public Long getResourceID(Long ciId) throws Exception {
		return ciLink("CIID", ciId, "RESOURCEID");
	}

	// Writes a CI history entry; operation 2 = changed relation, values = [new id, previous id]. Callers pass
	// null for the Object arguments.
	public void handleAddDeleteCIhistory(Object addedData, Object deletedData, Long ciId, String referenceTable,
			int operation, Object relationData, ArrayList values, Object extraData) throws Exception {
		if (ciId == null) {
			return; // a resource without a CI has no CI history
		}
		Long userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
		String userName = userId == null ? "-" : com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserName(userId);
		com.adventnet.persistence.DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		com.adventnet.persistence.Row history = new com.adventnet.persistence.Row("CIHistory");
		history.set("CIID", ciId);
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("EDITMODE", "sdp.cmdb.history.relationship");
		history.set("USERID", userId == null ? Long.valueOf(0) : userId);
		history.set("USERNAME", userName);
		dObj.addRow(history);
		com.adventnet.persistence.Row detail = new com.adventnet.persistence.Row("CIHistoryDetails");
		detail.set("HISTORYID", history.get("HISTORYID"));
		detail.set("TABLENAME", referenceTable);
		detail.set("ATTRIBUTE", referenceTable);
		detail.set("OPERATION", Long.valueOf(operation));
		// values = [new id, previous id]; only the previous one when no new value was chosen
		Object newValue = values != null && values.size() > 1 ? values.get(0) : null;
		Object oldValue = values == null || values.isEmpty() ? null : values.get(values.size() - 1);
		detail.set("NEWVALUE", newValue == null ? null : newValue.toString());
		detail.set("OLDVALUE", oldValue == null ? null : oldValue.toString());
		dObj.addRow(detail);
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(dObj);
	}

	// Same rule as the asset API: under site restriction the CI's site must be one of the user's sites.
	public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception {
		return com.calvodex.sdpod.v3api.utils.AssetApiUtil.getInstance().isUserAllowedForCI(userId, ciId);
	}

	// siteId may be null.
	public void updateSiteForSoftware(Long siteId, Long resourceId) throws Exception {
		com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CI"));
		sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CI", "*"));
		sq.addJoin(new com.adventnet.ds.query.Join("CI", "SoftwareInfo", new String[] { "CIID" }, new String[] { "CIID" }, 2));
		sq.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SoftwareInfo", "WORKSTATIONID"), resourceId, 0));
		com.adventnet.persistence.DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		if (dObj.containsTable("CI")) {
			dObj.set("CI", "SITEID", siteId);
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObj);
		}
	}
}
