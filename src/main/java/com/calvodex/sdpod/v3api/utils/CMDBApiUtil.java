/*
 * Builds the JSON key of a CI attribute by choosing a kind from the source field, the storage type
 * and the field type, checked in that order.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Helpers of the CMDB (configuration item) part of the v3 API.
 */
public class CMDBApiUtil {

	private static final CMDBApiUtil INSTANCE = new CMDBApiUtil();

	private CMDBApiUtil() {
	}

	public static CMDBApiUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The v3 JSON key of a CI attribute of the given data type and field type: "udf_<kind>_<attribute id>", the form
	 * AssetApiUtil.getSearchDetails parses back. A source field makes a reference ("pickref"); otherwise the storage
	 * type gives numbers ("long") and dates ("date"), and the field type text kinds ("mline", "pick", else "sline").
	 */
	public String getAPIKeyName(String dataType, String fieldType, Long attributeId, Object sourceFieldId) {
		String kind;
		// Checked first, so a reference wins over any data type. For example, ("BIGINT", "Pick
		// List", 12, 7) gives "udf_pickref_12", while ("VARCHAR", "Pick List", 12, null) gives
		// "udf_pick_12".
		if (sourceFieldId != null) {
			kind = "pickref";
		} else if ("BIGINT".equals(dataType) || "INTEGER".equals(dataType) || "DOUBLE".equals(dataType)) {
			kind = "long";
		} else if ("DATETIME".equals(dataType)) {
			kind = "date";
		} else if (fieldType.startsWith("Multi Line")) {
			kind = "mline";
		} else if (fieldType.startsWith("Pick List")) {
			kind = "pick";
		} else {
			kind = "sline";
		}
		return "udf_" + kind + "_" + attributeId;
	}
}
