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
	 * The v3 JSON key of a CI attribute of the given data type and field type.
	 */
	public String getAPIKeyName(String dataType, String fieldType, Long attributeId, Object sourceFieldId) {
		throw new UnsupportedOperationException("CMDBApiUtil.getAPIKeyName");
	}
}
