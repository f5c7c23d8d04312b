/*
 * Answers permission checks for the signed-in user by looking for a role of that name granted to
 * the user's login account, joining AaaAccount, AaaAuthorizedRole and AaaRole; the shared instance
 * holds no state.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import javax.servlet.http.HttpServletRequest;

public class SDAuthorizationUtil {

	private static final SDAuthorizationUtil INSTANCE = new SDAuthorizationUtil();

	private SDAuthorizationUtil() {
	}

	public static SDAuthorizationUtil getInstance() {
		return INSTANCE;
	}

	// Does the logged-in user of the request hold the named permission (e.g. "ModifyInventoryWS").
	public boolean isUserPermitted(HttpServletRequest request, String permission) throws Exception {
		// When nobody is signed in, the answer is not permitted and no query runs.
		Credential credential = AuthUtil.getUserCredential();
		if (credential == null) {
			return false;
		}
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaAccount"));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaRole", "*"));
		// The permission is matched against the role NAME, so it is granted exactly when a role of
		// that name is linked to an account of the login.
		sq.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), credential.getLoginId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), permission, QueryConstants.EQUAL)));
		// Any returned row grants the permission.
		return !DataAccessUtil.getInstance().get(sq).isEmpty();
	}
}
