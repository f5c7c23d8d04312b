package com.calvodex.mdh;

import com.adventnet.persistence.DataObject;

public class MDHUsers {

	private static final MDHUsers INSTANCE = new MDHUsers();

	private MDHUsers() {
	}

	public static MDHUsers getInstance() {
		return INSTANCE;
	}

	public void updateUserDynamicRoles(DataObject dObj) {
		throw new UnsupportedOperationException("MDHUsers.updateUserDynamicRoles");
	}

	public void removeUserRolesFromLRU(Long accountId, Long helpdeskId) {
		throw new UnsupportedOperationException("MDHUsers.removeUserRolesFromLRU");
	}
}
