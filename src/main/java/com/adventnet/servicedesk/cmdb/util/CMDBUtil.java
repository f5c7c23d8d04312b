/*
 * Singleton and static helpers over the CI, CIType, Attributes and CIHistory tables, each
 * answering with a fresh DataAccessUtil query. The private value and ciLink helpers fetch one
 * column of the first matching row, and most getters are thin wrappers around them.
 * getChildCITypeIds and getParentCITypeIds walk the PARENTCITYPEID tree recursively, and the
 * delete pop-up counts CIs over the whole subtree. addCI and updateCI only stage rows in the
 * caller's DataObject, which the caller must then write. addCIType and handleAddDeleteCIhistory
 * write their own rows at once.
 */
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

	// Adds into dObj the CI of a resource (keyColumn RESOURCEID) or department (DEPTID): its name, CI type and site.
	public void addCI(com.adventnet.persistence.DataObject dObj, String keyColumn, Long key, String name, Long ciTypeId, Long siteId) throws Exception {
		com.adventnet.persistence.Row ci = new com.adventnet.persistence.Row("CI");
		// keyColumn decides whether the CI belongs to a resource or a department, and the other
		// link column is left unset.
		ci.set(keyColumn, key);
		ci.set("DESCRIPTION", name);
		ci.set("CITYPEID", ciTypeId);
		ci.set("SITEID", siteId);
		dObj.addRow(ci);
	}

	// The CIs of the resources (keyColumn RESOURCEID) or departments (DEPTID) of keys (an id or an array) take the
	// values (column, value, ...); the changed rows go into dObj. Records without a CI are left alone.
	public void updateCI(com.adventnet.persistence.DataObject dObj, String keyColumn, Object keys, Object... colVals) throws Exception {
		// Reads every CI row whose keyColumn matches keys, so a key that has no CI contributes no
		// row.
		com.adventnet.persistence.DataObject cis = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CI",
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CI", keyColumn), keys, com.adventnet.ds.query.QueryConstants.EQUAL));
		// colVals holds column/value pairs, e.g. ("SITEID", 4L, "DESCRIPTION", "PC-7"): indexes 0
		// and 2 are column names and 1 and 3 are their values. An odd count throws
		// ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < colVals.length; i += 2) {
			cis.set("CI", (String) colVals[i], colVals[i + 1]);
		}
		// Merging hands the changed CI rows to dObj, so they are saved together with whatever else
		// the caller writes through it.
		dObj.merge(cis);
	}

	// Adds the CI type of a new product type: named as it, under the base CI type (the one without parent), its
	// attributes in the base type's table.
	public void addCIType(Long componentTypeId, String name) throws Exception {
		// A null value in an EQUAL criteria picks the CIType rows without a parent, and the first
		// one is taken as the base. A database without such a row ends in a NullPointerException
		// at base.get.
		com.adventnet.persistence.DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CIType",
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CIType", "PARENTCITYPEID"), null, com.adventnet.ds.query.QueryConstants.EQUAL));
		com.adventnet.persistence.Row base = dObj.getFirstRow("CIType");
		com.adventnet.persistence.Row type = new com.adventnet.persistence.Row("CIType");
		type.set("TYPENAME", name);
		// The new type hangs under the base and reuses its TABLENAME, so its attribute columns
		// live in the base type's table.
		type.set("PARENTCITYPEID", base.get("CITYPEID"));
		type.set("TABLENAME", base.get("TABLENAME"));
		type.set("COMPONENTTYPEID", componentTypeId);
		// A fresh DataObject holds only the new row, so the base rows read above are not written
		// again.
		dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		dObj.addRow(type);
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(dObj);
	}

	// Database column behind a CI attribute.
	public String getAttributeColumnName(Long attributeId) throws Exception {
		return (String) value("Attributes", "ATTRIBUTEID", attributeId, "COLUMNNAME");
	}

	// One column of the first row of table whose keyColumn equals key; null when there is no such row.
	private static Object value(String table, String keyColumn, Object key, String column) throws Exception {
		// A null key returns null without querying, so callers can pass ids through unchecked.
		if (key == null) {
			return null;
		}
		com.adventnet.persistence.DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(table,
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(table, keyColumn), key, com.adventnet.ds.query.QueryConstants.EQUAL));
		// With several matches, only the first row's column is returned.
		return dObj.containsTable(table) ? dObj.getFirstValue(table, column) : null;
	}

	// The CI type and its descendant type ids (Long, depth first); callers pass null for childIds. Unknown type: none.
	public static Vector getChildCITypeIds(Long ciTypeId, Vector childIds) throws Exception {
		// The same Vector is passed down the recursion, so every level appends to one list.
		Vector ids = childIds != null ? childIds : new Vector();
		// A null or unknown id adds nothing and ends that branch of the walk.
		if (value("CIType", "CITYPEID", ciTypeId, "CITYPEID") == null) {
			return ids;
		}
		// The type is added before its children, giving pre-order. With 5 having children 7 and 9,
		// and 7 having child 8, the result is [5, 7, 8, 9] when the rows come back in that order.
		ids.add(ciTypeId);
		java.util.Iterator<com.adventnet.persistence.Row> children = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CIType",
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CIType", "PARENTCITYPEID"), ciTypeId, com.adventnet.ds.query.QueryConstants.EQUAL)).getRows("CIType");
		while (children.hasNext()) {
			getChildCITypeIds((Long) children.next().get("CITYPEID"), ids);
		}
		return ids;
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
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CI", keyColumn), key, com.adventnet.ds.query.QueryConstants.EQUAL));
		// The column is cast to Long, so only id columns such as CIID or RESOURCEID can be asked
		// for.
		return dObj.containsTable("CI") ? (Long) dObj.getFirstValue("CI", column) : null;
	}

	// CI type of the resources of a product: the one mapped to the product's type, or null.
	public static Long getCITypeIdForComponentID(Long componentId) throws Exception {
		// This takes two lookups: product to COMPONENTTYPEID, then type to CI type. A product
		// without a type gives a null key, which value turns into null without querying.
		return getCITypeIdForComponentTypeID((Long) value("ComponentDefinition", "COMPONENTID", componentId, "COMPONENTTYPEID"));
	}

	// CI type mapped to the product type, or null.
	public static Long getCITypeIdForComponentTypeID(Long componentTypeId) throws Exception {
		return (Long) value("CIType", "COMPONENTTYPEID", componentTypeId, "CITYPEID");
	}

	// Product type the CI type is mapped to, or null.
	public Long getCITypeMapToId(Long ciTypeId) throws Exception {
		return (Long) value("CIType", "CITYPEID", ciTypeId, "COMPONENTTYPEID");
	}

	// Dependency counts for the delete confirmation; holds int "ci": the CIs of the type and of its descendant types
	// (deleting a type deletes its subtypes).
	public JSONObject getCITypePopUpJSON(Long ciTypeId) throws Exception {
		com.adventnet.persistence.DataObject cis = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CI",
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CI", "CITYPEID"), getChildCITypeIds(ciTypeId, null).toArray(), com.adventnet.ds.query.QueryConstants.IN));
		// Math.max keeps the count at zero or above, even if size reports a negative value.
		return new JSONObject().put("ci", Math.max(cis.size("CI"), 0));
	}

	// Table holding the CI type's own attribute columns, or null.
	public static String getCITypeTableName(Long ciTypeId) throws Exception {
		return (String) value("CIType", "CITYPEID", ciTypeId, "TABLENAME");
	}

	// millis formatted with pattern in the user's time zone; defaultText when there is no time.
	public static String getClientTime(Long userId, Long millis, String defaultText, String pattern) throws Exception {
		// Null, zero and negative times all count as no time.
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

	// Storage data type name (DataType) of a CI attribute, or null.
	public String getDataType(Integer dataTypeId) throws Exception {
		return (String) value("DataType", "DATATYPEID", dataTypeId, "DATATYPENAME");
	}

	// The CI type and its ancestor type ids (Long), nearest first; callers pass null for parentIds. Unknown type: none.
	public Vector getParentCITypeIds(Long ciTypeId, Vector parentIds) throws Exception {
		Vector ids = parentIds != null ? parentIds : new Vector();
		if (value("CIType", "CITYPEID", ciTypeId, "CITYPEID") == null) {
			return ids;
		}
		ids.add(ciTypeId);
		// Recurses on the parent id. For 8 under 7 under base 5 the result is [8, 7, 5]; the
		// base's null PARENTCITYPEID makes value return null, which ends the walk.
		return getParentCITypeIds((Long) value("CIType", "CITYPEID", ciTypeId, "PARENTCITYPEID"), ids);
	}

	// Resource behind a CI, may be null.
	public Long getResourceID(Long ciId) throws Exception {
		return ciLink("CIID", ciId, "RESOURCEID");
	}

	// Writes a CI history entry; operation 2 = changed relation, values = [new id, previous id]. Callers pass
	// null for the Object arguments.
	public void handleAddDeleteCIhistory(Object addedData, Object deletedData, Long ciId, String referenceTable,
			int operation, Object relationData, ArrayList values, Object extraData) throws Exception {
		// values = [new id, previous id]; only the previous one when no new value was chosen
		Object newValue = values != null && values.size() > 1 ? values.get(0) : null;
		// Worked cases: [12, 7] gives new 12 and old 7, [7] gives new null and old 7, and null or
		// empty gives both null.
		Object oldValue = values == null || values.isEmpty() ? null : values.get(values.size() - 1);
		// Two nulls also count as equal, so a null or empty values list writes no entry.
		if (ciId == null || java.util.Objects.equals(newValue, oldValue)) {
			return; // a resource without a CI has no CI history; an unchanged relation is no change
		}
		// Without a signed-in user, the entry records user id 0 and the name "-".
		Long userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
		String userName = userId == null ? "-" : com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserName(userId);
		com.adventnet.persistence.DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		com.adventnet.persistence.Row history = new com.adventnet.persistence.Row("CIHistory");
		history.set("CIID", ciId);
		history.set("OPERATIONTIME", System.currentTimeMillis());
		// Every entry written here is marked as a relationship edit, whatever the operation
		// number.
		history.set("EDITMODE", "sdp.cmdb.history.relationship");
		history.set("USERID", userId == null ? Long.valueOf(0) : userId);
		history.set("USERNAME", userName);
		dObj.addRow(history);
		com.adventnet.persistence.Row detail = new com.adventnet.persistence.Row("CIHistoryDetails");
		// The detail is tied to its entry by copying the HISTORYID held in the history row.
		detail.set("HISTORYID", history.get("HISTORYID"));
		detail.set("TABLENAME", referenceTable);
		// The reference table name fills both TABLENAME and ATTRIBUTE.
		detail.set("ATTRIBUTE", referenceTable);
		detail.set("OPERATION", Long.valueOf(operation));
		// Ids are stored as their toString text, so 12L becomes "12".
		detail.set("NEWVALUE", newValue == null ? null : newValue.toString());
		detail.set("OLDVALUE", oldValue == null ? null : oldValue.toString());
		dObj.addRow(detail);
		// The history row and its detail go to the database in one add call.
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
		// The inner join on CIID keeps only CIs that have a SoftwareInfo row, and the criteria
		// narrows them to software found on the given workstation.
		sq.addJoin(new com.adventnet.ds.query.Join("CI", "SoftwareInfo", new String[] { "CIID" }, new String[] { "CIID" }, com.adventnet.ds.query.Join.INNER_JOIN));
		sq.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SoftwareInfo", "WORKSTATIONID"), resourceId, com.adventnet.ds.query.QueryConstants.EQUAL));
		com.adventnet.persistence.DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		// When the workstation has no software CI, no update call is made.
		if (dObj.containsTable("CI")) {
			// Every fetched CI row gets the new SITEID; a null siteId writes null.
			dObj.set("CI", "SITEID", siteId);
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObj);
		}
	}
}
