/*
 * Turns a stored column value into the value the API shows for a field of that type: DATE and
 * DATETIME format epoch values through SDPAPIUtil, PASSWORD hides every value, and the other
 * constants use the shared default, which only maps null to JSON null.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public enum FieldType {
	DATE {
		@Override
		public Object getValueToDisplay(Object storedValue, Field field) throws Exception {
			// A null, JSON null or 0 stored value shows as JSON null, so an unset time never
			// becomes a date.
			return isUnsetTime(storedValue) ? JSONObject.NULL : SDPAPIUtil.getDateOrDateTimeObject(storedValue, field);
		}
	},
	DATETIME {
		@Override
		public Object getValueToDisplay(Object storedValue, Field field) throws Exception {
			return isUnsetTime(storedValue) ? JSONObject.NULL : SDPAPIUtil.getDateTimeObject(storedValue);
		}
	},
	COLOR,
	HTML,
	PASSWORD {
		@Override
		public Object getValueToDisplay(Object storedValue, Field field) throws Exception {
			// Passwords are never shown.
			return JSONObject.NULL;
		}
	};

	// Stored column value as the API shows it; a missing value is JSON null.
	public Object getValueToDisplay(Object storedValue, Field field) throws Exception {
		return storedValue == null ? JSONObject.NULL : storedValue;
	}

	// Time columns store epoch milliseconds; null or 0 means no time set.
	private static boolean isUnsetTime(Object storedValue) {
		// Java null and JSONObject.NULL both count as unset; any Number counts by its long value,
		// so 0.0 is unset too.
		return storedValue == null || JSONObject.NULL.equals(storedValue)
				|| (storedValue instanceof Number && ((Number) storedValue).longValue() == 0L);
	}
}
