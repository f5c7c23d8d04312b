/*
 * An immutable holder of a module's ALLOWED_USERS text, which CustomModuleUtil.find builds only
 * when that column is set.
 */
package com.calvodex.servicedesk.utils;

// Module-level permission setting of a custom module.
public class CustomPermission {

	// Who may see the module's records; "Associated" = only the records the user created.
	private final String allowedUsers;

	public CustomPermission(String allowedUsers) {
		this.allowedUsers = allowedUsers;
	}

	public String getAllowedUsers() {
		return allowedUsers;
	}
}
