package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.entity.Entity;

// Helpers for custom modules.
public class CustomModuleUtil {

	private CustomModuleUtil() {
	}

	public static SDModuleDetail getModuleDetails(String moduleName) {
		throw new UnsupportedOperationException("CustomModuleUtil.getModuleDetails");
	}

	public static SDModuleDetail getModuleDetailByApiPluralName(String apiPluralName) {
		throw new UnsupportedOperationException("CustomModuleUtil.getModuleDetailByApiPluralName");
	}

	public static Entity getDynamicEntityByModule(SDModuleDetail module) {
		throw new UnsupportedOperationException("CustomModuleUtil.getDynamicEntityByModule");
	}

	public static Long getEntityID(String entityName) {
		throw new UnsupportedOperationException("CustomModuleUtil.getEntityID");
	}

	public static JSONObject getDefaultLayout(Entity moduleEntity, Long entityId) throws Exception {
		throw new UnsupportedOperationException("CustomModuleUtil.getDefaultLayout");
	}

	public static boolean isCustomModuleRuleConfigEnabled(String moduleName, String workflowType) {
		throw new UnsupportedOperationException("CustomModuleUtil.isCustomModuleRuleConfigEnabled");
	}
}
