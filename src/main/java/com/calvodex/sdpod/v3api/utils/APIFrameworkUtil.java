/*
 * Non-instantiable holder of one lookup, which finds an entity's inactive-marker field by the
 * fixed name "is_deleted".
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Helpers of the v3 API framework.
 */
public class APIFrameworkUtil {

	private static final String INACTIVE_FIELD_NAME = "is_deleted";

	private APIFrameworkUtil() {
	}

	/**
	 * The field that marks records of the entity inactive (is_deleted); null when it has none.
	 */
	public static Field getInactiveField(Entity entity) {
		// A null entity throws NullPointerException.
		return entity.getFieldByName(INACTIVE_FIELD_NAME);
	}
}
