/*
 * Resolves which account (customer organization) the signed-in user belongs to by reading the
 * user's RequesterAccountMapping row; callers reach the single shared instance through getInstance
 * or MSPFactory.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

// Account (customer organization) helpers of the multi-account edition.
public class AccountUtil {

	private static final AccountUtil INSTANCE = new AccountUtil();

	private AccountUtil() {
	}

	public static AccountUtil getInstance() {
		return INSTANCE;
	}

	// Account id of the current request's account context: the signed-in user's account (RequesterAccountMapping);
	// null when the user belongs to none.
	public Long getMSPOrganization() throws Exception {
		Credential credential = AuthUtil.getUserCredential();
		// With no credential on this thread, or a credential without a user id, the method returns
		// before any query runs.
		if (credential == null || credential.getUserId() == null) {
			return null;
		}
		Row row = DataAccessUtil.getInstance().get("RequesterAccountMapping",
				new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), credential.getUserId(), QueryConstants.EQUAL)).getRow("RequesterAccountMapping");
		// getRow yields null when the user has no mapping row, which gives the null account.
		return row == null ? null : row.getLong("ACCOUNTID");
	}
}
