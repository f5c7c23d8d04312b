package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.EntityOperation;

// Permission checks of custom modules.
public class CustomPermissionUtil {

	private CustomPermissionUtil() {
	}

	public static boolean isUserAllowed(String entityName, EntityOperation operation, Long createdBy, Long userId) throws Exception {
		throw new UnsupportedOperationException("CustomPermissionUtil.isUserAllowed");
	}
}
