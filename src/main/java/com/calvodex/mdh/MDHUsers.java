/*
 * Singleton cache of role names per account and help desk that only evicts. Written
 * SDAuthorizedRole rows drop their account's entry for that help desk, so the roles are read
 * again.
 */
package com.calvodex.mdh;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MDHUsers {

	private static final MDHUsers INSTANCE = new MDHUsers();

	// Cached roles: account id -> helpdesk id -> role names.
	private final Map<Long, Map<Long, Set<String>>> rolesCache = new ConcurrentHashMap<>();

	private MDHUsers() {
	}

	public static MDHUsers getInstance() {
		return INSTANCE;
	}

	// Roles of the written SDAuthorizedRole rows' accounts are dropped from the cache of their helpdesk, to be read again.
	public void updateUserDynamicRoles(DataObject dObj) {
		for (ActionInfo action : dObj.getOperations()) {
			Row row = action.getValue();
			// Rows of other tables in the data object are skipped.
			if ("SDAuthorizedRole".equals(row.getOriginalTableName())) {
				removeUserRolesFromLRU(row.getLong("ACCOUNT_ID"), row.getLong("HELPDESKID"));
			}
		}
	}

	// helpdeskId null: the account's roles in every helpdesk.
	public void removeUserRolesFromLRU(Long accountId, Long helpdeskId) {
		if (accountId == null) {
			return;
		}
		if (helpdeskId == null) {
			rolesCache.remove(accountId);
		} else {
			// Returning null drops the account once its last help desk is gone: account 5 cached
			// for help desks 1 and 2 keeps only 1 after 2 is removed, and disappears after 1 is
			// removed.
			rolesCache.computeIfPresent(accountId, (k, roles) -> {
				roles.remove(helpdeskId);
				return roles.isEmpty() ? null : roles;
			});
		}
	}
}
