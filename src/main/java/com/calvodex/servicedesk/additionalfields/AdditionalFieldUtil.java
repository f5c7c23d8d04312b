package com.calvodex.servicedesk.additionalfields;

import java.util.Map;

// Helpers for additional-field (UDF) categories.
public class AdditionalFieldUtil {

	private AdditionalFieldUtil() {
	}

	public static AdditionalFieldAgent getCategoryInstance(String category) throws Exception {
		throw new UnsupportedOperationException("AdditionalFieldUtil.getCategoryInstance");
	}

	public static String getCategoryName(Long fieldId) throws Exception {
		throw new UnsupportedOperationException("AdditionalFieldUtil.getCategoryName");
	}

	public static Object getConfig(String category, String key) {
		throw new UnsupportedOperationException("AdditionalFieldUtil.getConfig");
	}

	public static Map<String, String> getUDFTableVsTemplateTableMap(String category, String entityName) throws Exception {
		throw new UnsupportedOperationException("AdditionalFieldUtil.getUDFTableVsTemplateTableMap");
	}
}
