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

	public Long getCIIDForDepartment(Long departmentId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getCIIDForDepartment");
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
		throw new UnsupportedOperationException("CMDBUtil.getClientTime");
	}

	public Long getConfigurationItemID(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.getConfigurationItemID");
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
		throw new UnsupportedOperationException("CMDBUtil.getResourceID");
	}

	// Writes a CI history entry; operation 2 = changed relation, values = [new id, previous id]. Callers pass
	// null for the Object arguments.
	public void handleAddDeleteCIhistory(Object addedData, Object deletedData, Long ciId, String referenceTable,
			int operation, Object relationData, ArrayList values, Object extraData) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.handleAddDeleteCIhistory");
	}

	public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.isUserAllowedForCI");
	}

	// siteId may be null.
	public void updateSiteForSoftware(Long siteId, Long resourceId) throws Exception {
		throw new UnsupportedOperationException("CMDBUtil.updateSiteForSoftware");
	}
}
