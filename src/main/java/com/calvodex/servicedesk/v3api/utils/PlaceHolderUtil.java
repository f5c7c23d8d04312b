/*
 * Turns a field's default value text into a live value when a record is written: the two
 * placeholder constants become the requesting user's id or the current time, and
 * hasValueForOperation decides whether any default applies at all.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;

// Placeholders in default field values.
public class PlaceHolderUtil {

	private PlaceHolderUtil() {
	}

	public static final String LOGGED_IN_USER = "$(logged_in_user)";

	public static final String CURRENT_TIME = "$(current_time)";

	// Value of the placeholder now: the user the request runs as, or the time in epoch milliseconds;
	// any other text is a literal default and is returned as it is.
	public static Object autoFill(String placeHolder, Field field, EntityOperation operation) throws Exception {
		// The constant is the receiver of equals, so a null placeholder matches neither case and
		// autoFill returns null.
		if (LOGGED_IN_USER.equals(placeHolder)) {
			return APIContext.getLoggedInUserId();
		}
		if (CURRENT_TIME.equals(placeHolder)) {
			return System.currentTimeMillis();
		}
		return placeHolder;
	}

	// Defaults are filled when a record is written (add or update), never on read or delete.
	public static boolean hasValueForOperation(String placeHolder, EntityOperation operation) {
		return placeHolder != null && (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE);
	}
}
